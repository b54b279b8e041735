/*
 * Connects a MoodsGroupListFragment to six views of its layout by resource id and later clears
 * them. No listeners are attached, so unbind only nulls the fields and the target.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

public class MoodsGroupListFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, so a second unbind throws.
   */
  private MoodsGroupListFragment target;

  @UiThread
  public MoodsGroupListFragment_ViewBinding(MoodsGroupListFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the quoted field if the id is absent or the view has
    // another type, so the layout must provide all six views.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.voopee_swipe_container, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.moodGroupList = Utils.findRequiredViewAsType(source, R.id.group_list, "field 'moodGroupList'", StatefulRecyclerView.class);
    target.btnNewsFeed = Utils.findRequiredViewAsType(source, R.id.btnNewsFeed, "field 'btnNewsFeed'", Button.class);
    target.btnGroup = Utils.findRequiredViewAsType(source, R.id.btnGroup, "field 'btnGroup'", Button.class);
    target.noGroupView = Utils.findRequiredViewAsType(source, R.id.no_group_view, "field 'noGroupView'", LinearLayout.class);
    target.txtNoGroup = Utils.findRequiredViewAsType(source, R.id.txt_no_group, "field 'txtNoGroup'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads and clears target before touching any field, so a repeated call is rejected rather
    // than run twice.
    MoodsGroupListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.moodGroupList = null;
    target.btnNewsFeed = null;
    target.btnGroup = null;
    target.noGroupView = null;
    target.txtNoGroup = null;
  }
}
