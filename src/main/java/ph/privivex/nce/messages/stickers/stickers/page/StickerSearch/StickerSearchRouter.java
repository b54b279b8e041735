package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import ehorizon.ph.base.presentation.BaseRouter;

/**
 * Navigation of the sticker search page; it navigates nowhere of its own.
 */
public class StickerSearchRouter {

    public interface Contract extends BaseRouter {
    }

    public static class StickerSearchRouterImpl implements Contract {
    }
}
