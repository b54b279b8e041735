/*
 * Binds a recent-sticker view holder to its inflated layout. The constructor stores the sticker
 * image view in the holder and attaches a debounced click listener to the item container, which
 * calls the holder's onItemClick. unbind undoes both steps.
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

public class StickerRecentRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StickerRecentRecyclerViewAdapter.ViewHolder target;

  private View onItemClickView;

  @UiThread
  public StickerRecentRecyclerViewAdapter$ViewHolder_ViewBinding(StickerRecentRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Both lookups are required, so a layout that lacks either id makes the constructor throw
    // instead of leaving a null field behind.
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
    StickerRecentRecyclerViewAdapter.ViewHolder target = this.target;
    // A binding can be cleared only once. The target is nulled first, so a second unbind call
    // fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgItemSticker = null;

    // The listener is detached before the view reference is dropped, so the old view no longer
    // calls into a holder that has been cleared.
    onItemClickView.setOnClickListener(null);
    onItemClickView = null;
  }
}
