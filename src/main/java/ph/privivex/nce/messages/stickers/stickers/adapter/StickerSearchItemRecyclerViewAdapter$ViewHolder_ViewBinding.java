/*
 * Binds a search-result view holder to its layout. The constructor puts the sticker image view
 * into the holder and installs a debounced click listener on the item container that forwards to
 * onItemClick. unbind clears the field and the listener again.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class StickerSearchItemRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StickerSearchItemRecyclerViewAdapter.ViewHolder target;

  private View onItemClickView;

  @UiThread
  public StickerSearchItemRecyclerViewAdapter$ViewHolder_ViewBinding(StickerSearchItemRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Both ids must exist in the inflated view. If either is missing, the lookup throws and the
    // holder is never half-bound.
    target.mImgItemSticker = Utils.findRequiredViewAsType(source, R.id.img_item_sticker, "field 'mImgItemSticker'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.img_item, "method 'onItemClick'");
    onItemClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onItemClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StickerSearchItemRecyclerViewAdapter.ViewHolder target = this.target;
    // Clearing is one-shot: target is set to null first, so calling unbind again throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgItemSticker = null;

    // The listener is detached from the view before the reference is dropped, so later taps on a
    // recycled view reach nothing.
    onItemClickView.setOnClickListener(null);
    onItemClickView = null;
  }
}
