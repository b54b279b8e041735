/*
 * Connects three views of the sticker search fragment's layout to its fields and clears them again
 * later. The constructor looks each view up by id under the given source view and casts it; a
 * missing view or a wrong type makes findRequiredViewAsType throw with the field name in its
 * message. unbind may run only once, because it drops the target reference before clearing the
 * fields.
 */
package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView;

public class StickerSearchFragment_ViewBinding implements Unbinder {
  private StickerSearchFragment target;

  @UiThread
  public StickerSearchFragment_ViewBinding(StickerSearchFragment target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'mEmptyView'", EmptyView.class);
    target.rvStickers = Utils.findRequiredViewAsType(source, R.id.rvStickers, "field 'rvStickers'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StickerSearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind call hits the check above and throws.
    this.target = null;

    target.mEmptyView = null;
    target.rvStickers = null;
    target.mProgressBar = null;
  }
}
