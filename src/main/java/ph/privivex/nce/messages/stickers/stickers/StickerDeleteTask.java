package ph.privivex.nce.messages.stickers.stickers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.messages.stickers.stickers.page.MyStickerFragment;

/**
 * Deletes the stickers picked on the My page, then, on the main thread, closes the progress,
 * leaves selection mode and reloads the page.
 */
class StickerDeleteTask implements Runnable {
    private final StickerDialog dialog;
    private final MyStickerFragment fragment;

    StickerDeleteTask(StickerDialog dialog, MyStickerFragment fragment) {
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        MyStickerTable.deleteStickers(new ArrayList<>(fragment.adapter.selectedStickers));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog.getProgressDialog() != null) {
                    dialog.getProgressDialog().dismiss();
                }
                fragment.adapter.selectedStickers.clear();
                dialog.setTitleMode(false);
                fragment.loadStickers();
            }
        });
    }
}
