/*
 * Connects a MoodsUserWallActivity to three views in its inflated layout and later releases them.
 * The constructor looks up each view by id and writes it straight into the activity's fields, and
 * unbind clears those same fields. The binding holds the activity until unbind runs, and it
 * attaches no click listeners.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsUserWallActivity_ViewBinding implements Unbinder {
  private MoodsUserWallActivity target;

  @UiThread
  public MoodsUserWallActivity_ViewBinding(MoodsUserWallActivity target, View source) {
    this.target = target;

    // Every lookup throws if the layout lacks the view or it has another type.
    target.moodsUserWallRecycler = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.moods_user_wall_recycler, "field 'moodsUserWallRecycler'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.noNewsFeed = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.no_news_feed, "field 'noNewsFeed'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsUserWallActivity target = this.target;
    // A second unbind finds the target already cleared and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.moodsUserWallRecycler = null;
    target.mToolbar = null;
    target.noNewsFeed = null;
  }
}
