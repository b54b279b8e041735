/*
 * Binds the notification fragment's views for Butter Knife. The constructor looks up four required
 * views in source by id and assigns them to the fragment's fields. Butter Knife throws when a view
 * is missing or has another type. unbind nulls those fields and drops the target, so a second call
 * fails.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

public class MoodsNotificationFragment_ViewBinding implements Unbinder {
  private MoodsNotificationFragment target;

  @UiThread
  public MoodsNotificationFragment_ViewBinding(MoodsNotificationFragment target, View source) {
    this.target = target;

    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.moods_main_area, "field 'parent'", LinearLayout.class);
    target.moodsNotificationRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'moodsNotificationRecycler'", StatefulRecyclerView.class);
    target.noNotificationView = Utils.findRequiredViewAsType(source, R.id.no_notification_view, "field 'noNotificationView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsNotificationFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.parent = null;
    target.moodsNotificationRecycler = null;
    target.noNotificationView = null;
  }
}
