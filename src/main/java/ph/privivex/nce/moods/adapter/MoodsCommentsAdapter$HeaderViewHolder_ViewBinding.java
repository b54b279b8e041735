/*
 * Connects HeaderViewHolder's viewPrevComments field to the viewPrevComment Button in the header
 * view, and unbind later clears that field and drops the holder reference. A second unbind throws
 * IllegalStateException.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsCommentsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private MoodsCommentsAdapter.HeaderViewHolder target;

  @UiThread
  public MoodsCommentsAdapter$HeaderViewHolder_ViewBinding(
      MoodsCommentsAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    target.viewPrevComments = Utils.findRequiredViewAsType(source, R.id.viewPrevComment, "field 'viewPrevComments'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsCommentsAdapter.HeaderViewHolder target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly instead of quietly
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPrevComments = null;
  }
}
