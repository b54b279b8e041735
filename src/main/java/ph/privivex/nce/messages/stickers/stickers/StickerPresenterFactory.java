/*
 * Builds StickerPresenter instances that all share the repository fetched once from the context at
 * construction, so createPresenter needs no arguments and can be called repeatedly.
 */
package ph.privivex.nce.messages.stickers.stickers;

import android.content.Context;

import ehorizon.com.data.data.repository.StickerRepository;
import ehorizon.ph.base.presentation.BasePresenterFactory;

public class StickerPresenterFactory
  implements BasePresenterFactory<StickerPresenter> {
  private StickerRepository repository;

  @Override
  public final StickerPresenter createPresenter() {
    return new StickerPresenter(repository);
  }

  public StickerPresenterFactory(Context context) {
    repository = StickerRepository.Companion.getInstance(context);
  }
}
