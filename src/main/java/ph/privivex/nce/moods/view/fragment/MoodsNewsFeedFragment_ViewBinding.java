/*
 * Connects a MoodsNewsFeedFragment to its feed list, refresh layout, buttons, empty-state views
 * and new-feed label, then undoes this on unbind. Two views get debounced click listeners:
 * btnGroup calls launchGroup and the new-feed label calls showNewsFeed. btnNewsFeed is bound as a
 * field only, with no handler here.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

public class MoodsNewsFeedFragment_ViewBinding implements Unbinder {
  private MoodsNewsFeedFragment target;

  /**
   * Both saved views exist only so unbind can remove their click listeners once the target fields
   * are null.
   */
  private View groupButtonView;

  private View newFeedView;

  @UiThread
  public MoodsNewsFeedFragment_ViewBinding(final MoodsNewsFeedFragment target, View source) {
    this.target = target;

    View view;
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.voopee_swipe_container, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.moodNewsFeedList = Utils.findRequiredViewAsType(source, R.id.moods_news_feed_list, "field 'moodNewsFeedList'", StatefulRecyclerView.class);
    target.btnNewsFeed = Utils.findRequiredViewAsType(source, R.id.btnNewsFeed, "field 'btnNewsFeed'", Button.class);
    // Found once as a plain View so the same object serves as the btnGroup field and as the click
    // target.
    view = Utils.findRequiredView(source, R.id.btnGroup, "field 'btnGroup' and method 'launchGroup'");
    target.btnGroup = Utils.castView(view, R.id.btnGroup, "field 'btnGroup'", Button.class);
    groupButtonView = view;
    // Debounced, so rapid repeated taps call launchGroup only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.launchGroup();
      }
    });
    target.noNewsFeedView = Utils.findRequiredViewAsType(source, R.id.no_news_feed_view, "field 'noNewsFeedView'", LinearLayout.class);
    target.listParent = Utils.findRequiredViewAsType(source, R.id.relative_layout_list_parent, "field 'listParent'", FrameLayout.class);
    // Same pattern as btnGroup, with clicks going to showNewsFeed.
    view = Utils.findRequiredView(source, R.id.news_feed_new_feed, "field 'newFeed' and method 'showNewsFeed'");
    target.newFeed = Utils.castView(view, R.id.news_feed_new_feed, "field 'newFeed'", TextView.class);
    newFeedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showNewsFeed();
      }
    });
    // The view must be a RobotoLightTextView; a plain TextView under that id fails the type check
    // at bind time.
    target.tvEmptyState = Utils.findRequiredViewAsType(source, R.id.tvEmptyState, "field 'tvEmptyState'", RobotoLightTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsNewsFeedFragment target = this.target;
    // Throws on a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.moodNewsFeedList = null;
    target.btnNewsFeed = null;
    target.btnGroup = null;
    target.noNewsFeedView = null;
    target.listParent = null;
    target.newFeed = null;
    target.tvEmptyState = null;

    // Listeners are removed last, through the saved views, because the target fields are already
    // null.
    groupButtonView.setOnClickListener(null);
    groupButtonView = null;
    newFeedView.setOnClickListener(null);
    newFeedView = null;
  }
}
