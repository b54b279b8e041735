/*
 * Connects a MyStickerRecyclerViewAdapter.ViewHolder to its item layout. The two image views go
 * into holder fields, and the image_view element gets two listeners: a debounced click listener
 * that calls onItemClick and a long-click listener that calls onItemLongClick. unbind clears the
 * fields and both listeners, and throws if run twice.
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

public class MyStickerRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MyStickerRecyclerViewAdapter.ViewHolder target;

  /**
   * Kept so unbind can remove both listeners, since the holder has no field for this view.
   */
  private View viewImageView;

  @UiThread
  public MyStickerRecyclerViewAdapter$ViewHolder_ViewBinding(MyStickerRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.mImgItemSticker = Utils.findRequiredViewAsType(source, R.id.mImgItemSticker, "field 'mImgItemSticker'", AppCompatImageView.class);
    target.cbx_sticker = Utils.findRequiredViewAsType(source, R.id.cbx_sticker, "field 'cbx_sticker'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.image_view, "method 'onItemClick' and method 'onItemLongClick'");
    viewImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onItemClick();
      }
    });
    // The holder's result is passed straight through. Its onItemLongClick returns true, so the
    // long press is consumed and does not also fire a click.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clickedView) {
        return target.onItemLongClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyStickerRecyclerViewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgItemSticker = null;
    target.cbx_sticker = null;

    // Both listeners must be removed, because the constructor set two on the same view.
    viewImageView.setOnClickListener(null);
    viewImageView.setOnLongClickListener(null);
    viewImageView = null;
  }
}
