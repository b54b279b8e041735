package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import io.reactivex.functions.Consumer;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.managers.SnackBarManager;

// Compiled from: StickerSearchPresenter.java
class StickerSearchPresenter$2 implements Consumer {
  final StickerSearchPresenter presenter;

  StickerSearchPresenter$2(StickerSearchPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void accept(Object throwable) throws Exception {
    // The argument is cast to Throwable, so this consumer only fits an error stream; any other
    // type throws ClassCastException.
    Throwable error = ((Throwable) throwable);
    if (this.presenter.view != null) {
      ((StickerSearchView) this.presenter.view).showEmptyState();
    }

    error.toString();

    // Needs the activity singleton and its contentFrame to exist when the error arrives.
    ph.privivex.nce.managers.SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
        2131624865);

  }
}
