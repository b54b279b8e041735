/*
 * Binds the user wall fragment's views for Butter Knife. Five required views are looked up by id
 * and assigned to the fragment's fields. The new-posts view also gets a debounced click listener
 * that calls showNewPosts. That view is kept here so unbind can detach its listener after nulling
 * the fields, and a second unbind throws.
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

public class MoodsUserWallFragment_ViewBinding implements Unbinder {
  private MoodsUserWallFragment target;

  private View newPostsView;

  @UiThread
  public MoodsUserWallFragment_ViewBinding(final MoodsUserWallFragment target, View source) {
    this.target = target;

    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.main_background, "field 'parent'", LinearLayout.class);
    // The new-posts view is looked up once and used both as the TextView field and as the click
    // target.
    View view = Utils.findRequiredView(source, R.id.new_posts, "field 'newPosts' and method 'showNewPosts'");
    target.newPosts = Utils.castView(view, R.id.new_posts, "field 'newPosts'", TextView.class);
    newPostsView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so showNewPosts is not triggered
    // twice by one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.showNewPosts();
      }
    });
    target.moodsUserWallRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'moodsUserWallRecycler'", StatefulRecyclerView.class);
    target.noNewsFeedView = Utils.findRequiredViewAsType(source, R.id.no_news_feed_view, "field 'noNewsFeedView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsUserWallFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.parent = null;
    target.newPosts = null;
    target.moodsUserWallRecycler = null;
    target.noNewsFeedView = null;

    // Clearing the listener stops the view from holding a reference to the fragment through the
    // anonymous class.
    newPostsView.setOnClickListener(null);
    newPostsView = null;
  }
}
