package ph.privivex.nce.messages.stickers.stickers;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Hands the stickers read from the table to the page observing them.
 */
public class RecentStickersConsumer implements Consumer<List<Object>> {
    final StickerPresenter presenter;

    public RecentStickersConsumer(StickerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void accept(List<Object> stickers) {
        presenter.getRecentLiveData().postValue(stickers);
    }
}
