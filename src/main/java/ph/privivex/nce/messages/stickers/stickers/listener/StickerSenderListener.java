package ph.privivex.nce.messages.stickers.stickers.listener;

/**
 * What a sticker sender reports to its presenter. Each presenter overrides the calls it handles
 * (the sticker presenter onSenderPosition and onSenderReset, the search presenter sendSticker and
 * onStickersCleared); the others do nothing.
 */
public interface StickerSenderListener {

    /** The sticker was handed over for sending. */
    default void onDone() {
        onSenderReset();
        onStickersCleared();
    }

    default void onError(int message) {
        showMessage(message);
    }

    default void onSendStarted() {
    }

    default void showMessage(int message) {
        onSenderPosition(message);
        sendSticker(message);
    }

    default void onSenderPosition(int message) {
    }

    default void onSenderReset() {
    }

    default void sendSticker(int message) {
    }

    default void onStickersCleared() {
    }
}
