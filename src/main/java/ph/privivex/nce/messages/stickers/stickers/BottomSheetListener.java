package ph.privivex.nce.messages.stickers.stickers;

import android.content.DialogInterface;

/**
 * The add-sticker sheet of the sticker dialog closed: Add can be used again.
 */
class BottomSheetListener implements DialogInterface.OnDismissListener {
    private final StickerDialog dialog;

    BottomSheetListener(StickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface sheet) {
        if (dialog.getAddMenuItem() != null) {
            dialog.getAddMenuItem().setEnabled(true);
        }
    }
}
