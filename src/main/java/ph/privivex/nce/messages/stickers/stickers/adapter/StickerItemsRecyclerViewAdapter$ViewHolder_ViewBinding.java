/*
 * Connects a StickerItemsRecyclerViewAdapter.ViewHolder to its item layout. The sticker image view
 * goes into the holder's field, and the image_view element gets a debounced click listener that
 * calls onItemClick. unbind nulls the field and removes the listener, throwing if it has already
 * run.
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

public class StickerItemsRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StickerItemsRecyclerViewAdapter.ViewHolder target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View viewImageView;

  @UiThread
  public StickerItemsRecyclerViewAdapter$ViewHolder_ViewBinding(StickerItemsRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.mImgItemSticker = Utils.findRequiredViewAsType(source, R.id.mImgItemSticker, "field 'mImgItemSticker'", AppCompatImageView.class);
    // Only a method is bound to this id, so the view is looked up untyped instead of being cast to
    // a field type.
    view = Utils.findRequiredView(source, R.id.image_view, "method 'onItemClick'");
    viewImageView = view;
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
    StickerItemsRecyclerViewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgItemSticker = null;

    viewImageView.setOnClickListener(null);
    viewImageView = null;
  }
}
