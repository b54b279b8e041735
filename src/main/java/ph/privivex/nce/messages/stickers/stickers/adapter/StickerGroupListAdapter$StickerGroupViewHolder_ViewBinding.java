/*
 * Connects a StickerGroupListAdapter.StickerGroupViewHolder to its item layout by storing the icon
 * button and badge text view, found by id, in the holder's fields. Both views are required, so a
 * layout missing either id fails during construction. No listeners are set here; the holder
 * attaches its own click listener. unbind nulls both fields and throws IllegalStateException if
 * already cleared.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RobotoLightButton;

public class StickerGroupListAdapter$StickerGroupViewHolder_ViewBinding implements Unbinder {
  private StickerGroupListAdapter.StickerGroupViewHolder target;

  @UiThread
  public StickerGroupListAdapter$StickerGroupViewHolder_ViewBinding(StickerGroupListAdapter.StickerGroupViewHolder target,
      View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.mIcon, "field 'mIcon'", RobotoLightButton.class);
    target.mBadgeView = Utils.findRequiredViewAsType(source, R.id.mBadgeView, "field 'mBadgeView'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StickerGroupListAdapter.StickerGroupViewHolder target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mBadgeView = null;
  }
}
