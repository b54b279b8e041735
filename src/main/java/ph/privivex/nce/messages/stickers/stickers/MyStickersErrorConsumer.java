package ph.privivex.nce.messages.stickers.stickers;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Reading the stickers failed: the page keeps what it shows.
 */
public class MyStickersErrorConsumer implements Consumer<Throwable> {
    final StickerPresenter presenter;

    public MyStickersErrorConsumer(StickerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void accept(Throwable throwable) {
        Log.e("StickerPresenter", "stickers not read", throwable);
    }
}
