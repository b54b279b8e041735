package ph.privivex.nce.messages.adapters;

import android.view.View;

import io.reactivex.functions.Action;

/**
 * The sticker of a row was downloaded: its progress goes and the row is drawn again with it.
 */
class StickerDownloadCompleteAction implements Action {
    private final StickerDownloadClickListener listener;

    StickerDownloadCompleteAction(StickerDownloadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.getHolder().tvDownloading.setVisibility(View.GONE);
        listener.getHolder().llDownloadProgress.setVisibility(View.GONE);
        listener.getAdapter().notifyDataSetChanged();
    }
}
