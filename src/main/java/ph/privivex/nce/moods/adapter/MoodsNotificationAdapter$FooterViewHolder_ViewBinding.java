/*
 * Binds the footer holder's loading layout from the row view passed to the constructor, and clears
 * it again in unbind. Each binder instance may be unbound only once.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsNotificationAdapter$FooterViewHolder_ViewBinding implements Unbinder {
  private MoodsNotificationAdapter.FooterViewHolder target;

  @UiThread
  public MoodsNotificationAdapter$FooterViewHolder_ViewBinding(MoodsNotificationAdapter.FooterViewHolder target, View source) {
    this.target = target;

    // Fails at bind time if the row layout has no view with this id, or if that view is not a
    // RelativeLayout.
    target.moodsLoading = Utils.findRequiredViewAsType(source, R.id.moods_loading, "field 'moodsLoading'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsNotificationAdapter.FooterViewHolder target = this.target;
    // A second unbind call lands here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.moodsLoading = null;
  }
}
