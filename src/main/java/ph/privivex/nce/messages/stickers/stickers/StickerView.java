package ph.privivex.nce.messages.stickers.stickers;

/**
 * A sticker page as its presenter drives it. A page closes its dialog through closeDialog or
 * dismissDialog, whichever it overrides.
 */
public interface StickerView {

    void showMessage(int message);

    default void closeDialog() {
    }

    default void dismissDialog() {
        closeDialog();
    }

    /** The sender reports a message to show. */
    default void onSenderPosition(int message) {
        showMessage(message);
    }

    /** The sticker was sent: the dialog closes. */
    default void onSenderReset() {
        dismissDialog();
    }
}
