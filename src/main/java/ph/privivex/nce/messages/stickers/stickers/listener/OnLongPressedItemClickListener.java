package ph.privivex.nce.messages.stickers.stickers.listener;

/**
 * A long press on an item of a sticker grid.
 */
public interface OnLongPressedItemClickListener<T> {

    void onItemLongPressed(T item);
}
