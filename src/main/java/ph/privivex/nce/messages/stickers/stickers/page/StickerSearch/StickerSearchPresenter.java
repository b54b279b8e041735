package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import ehorizon.com.data.data.remote.StickerSearchRemoteDataSource;
import ehorizon.ph.base.presentation.BasePresenterLifeCycle;

import ph.privivex.nce.messages.stickers.stickers.impl.StickerSearchInstance;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.sip.SettingsProvider;

/**
 * Builds the remote search source once at construction, so later changes to the SettingsProvider
 * values do not reach an existing presenter.
 */
public class StickerSearchPresenter
    extends BasePresenterLifeCycle<StickerSearchView, StickerSearchRouter.Contract>
    implements StickerSenderListener {
  private static String httpsPrefix = "https://";
  private static String fallbackSearchUrl = "http://192.168.63.54:8080/imagesearch/search";
  StickerSearchRemoteDataSource remoteDataSource;
  StickerSearchInstance searchInstance;

  public StickerSearchPresenter() {
    String searchUrl;
    if (SettingsProvider.IMAGE_SEARCH_WS_SSL) {
      searchUrl = httpsPrefix + SettingsProvider.IMAGE_SEARCH_WS_HOST + ":" +
          SettingsProvider.IMAGE_SEARCH_WS_PORT + "/";
    } else {
      searchUrl = fallbackSearchUrl;
    }
    remoteDataSource = new StickerSearchRemoteDataSource(searchUrl);
  }

  @Override
  final public void sendSticker(int pos) {
    view.showMessage(pos);
  }

  @Override
  final public void onStickersCleared() {
    // Skips the dismiss when no view is attached.
    if (view != null) {
      view.dismissParentDialog();
    }
  }
}
