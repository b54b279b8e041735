package ph.privivex.nce.messages.stickers.stickers.listener;

/**
 * A tap on an item of a sticker grid. Pages override onItemClick or onStickerClick.
 */
public interface OnItemClickListener<T> {

    default void onItemClick(T item) {
        onStickerClick(item);
    }

    default void onStickerClick(Object item) {
    }
}
