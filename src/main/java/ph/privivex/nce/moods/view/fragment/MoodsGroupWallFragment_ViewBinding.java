/*
 * Connects a MoodsGroupWallFragment to its refresh layout, wall list, empty-state view, parent
 * layout and new-posts label, and clears them on unbind. Only the new-posts label gets a listener,
 * a debounced click that calls the fragment's showNewPosts.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

public class MoodsGroupWallFragment_ViewBinding implements Unbinder {
  private MoodsGroupWallFragment target;

  /**
   * Kept so unbind can remove the click listener after target.newPosts has been cleared.
   */
  private View newPostsView;

  @UiThread
  public MoodsGroupWallFragment_ViewBinding(final MoodsGroupWallFragment target, View source) {
    this.target = target;

    View view;
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.voopee_swipe_container, "field 'refreshLayout'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.group_wall_new_posts, "field 'newPosts' and method 'showNewPosts'");
    target.newPosts = Utils.castView(view, R.id.group_wall_new_posts, "field 'newPosts'", TextView.class);
    newPostsView = view;
    // DebouncingOnClickListener drops clicks that arrive right after one it just handled, so a
    // quick double tap calls showNewPosts once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showNewPosts();
      }
    });
    target.moodsGroupWallRecycler = Utils.findRequiredViewAsType(source, R.id.voopee_group_wall_list, "field 'moodsGroupWallRecycler'", StatefulRecyclerView.class);
    target.noGroupWallView = Utils.findRequiredViewAsType(source, R.id.no_group_wall_view, "field 'noGroupWallView'", LinearLayout.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.swipe_parent, "field 'parent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsGroupWallFragment target = this.target;
    // Rejects a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.newPosts = null;
    target.moodsGroupWallRecycler = null;
    target.noGroupWallView = null;
    target.parent = null;

    // Removing the listener drops the label's reference back to the fragment.
    newPostsView.setOnClickListener(null);
    newPostsView = null;
  }
}
