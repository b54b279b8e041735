package ph.privivex.nce.messages.stickers.stickers;

import ehorizon.ph.base.presentation.BaseRouter;

/**
 * Navigation of the sticker pages. They navigate nowhere of their own: sending and closing go
 * through the presenter and the dialog.
 */
public class StickerRouter {

    public interface Contract extends BaseRouter {
    }

    public static class StickerRouterImpl implements Contract {
    }
}
