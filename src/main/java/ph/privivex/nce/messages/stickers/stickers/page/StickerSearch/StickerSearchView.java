/*
 * Calls the search presenter makes on its page: show a message, show results or the empty state,
 * and close. dismissParentDialog forwards to dismissDialog, which does nothing unless overridden.
 */
package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import java.util.List;

import ehorizon.com.data.database.entity.response.StickerSearchEntity;

/**
 * The sticker search page as its presenter drives it.
 */
public interface StickerSearchView {

    void showMessage(int message);

    void showResults(List<StickerSearchEntity> results);

    void showEmptyState();

    default void dismissDialog() {
    }

    default void dismissParentDialog() {
        dismissDialog();
    }
}
