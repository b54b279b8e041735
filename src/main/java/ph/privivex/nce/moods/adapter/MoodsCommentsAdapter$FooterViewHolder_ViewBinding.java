/*
 * Connects FooterViewHolder's seeAllComments field to the btn_see_all_comments Button in the
 * footer view, and unbind later clears that field and drops the holder reference. A second unbind
 * throws IllegalStateException.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsCommentsAdapter$FooterViewHolder_ViewBinding implements Unbinder {
  private MoodsCommentsAdapter.FooterViewHolder target;

  @UiThread
  public MoodsCommentsAdapter$FooterViewHolder_ViewBinding(
      MoodsCommentsAdapter.FooterViewHolder target, View source) {
    this.target = target;

    target.seeAllComments = Utils.findRequiredViewAsType(source, R.id.btn_see_all_comments, "field 'seeAllComments'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsCommentsAdapter.FooterViewHolder target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly instead of quietly
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seeAllComments = null;
  }
}
