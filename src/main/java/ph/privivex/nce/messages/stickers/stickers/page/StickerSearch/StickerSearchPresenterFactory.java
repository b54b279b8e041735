package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import ehorizon.ph.base.presentation.BasePresenterFactory;

/**
 * Makes the presenter of the sticker search page.
 */
public class StickerSearchPresenterFactory implements BasePresenterFactory<StickerSearchPresenter> {

    @Override
    public StickerSearchPresenter createPresenter() {
        return new StickerSearchPresenter();
    }
}
