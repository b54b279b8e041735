package ph.privivex.nce.messages.stickers.stickers;

import android.database.Cursor;

import java.util.List;

import io.reactivex.functions.Function;

/**
 * Turns the sticker table's rows into the stickers a page shows.
 */
public class RecentStickersCursorFunction implements Function<Cursor, List<Object>> {
    final StickerPresenter presenter;

    public RecentStickersCursorFunction(StickerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public List<Object> apply(Cursor cursor) {
        return presenter.parseStickerCursor(cursor);
    }
}
