/*
 * Runs image searches for a sticker page and acts on the result the user picks. The constructor
 * builds the remote data source from settings, using https when the SSL setting is on and http
 * otherwise. search runs the request on the io scheduler and handles the answer on the main
 * thread: it stores the list in results and tells the view to show the images or its empty state,
 * while errors go to SearchErrorConsumer. load looks a code up only in the last stored results, so
 * it can only match codes from the most recent successful search.
 */
package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ehorizon.com.data.data.remote.StickerSearchRemoteDataSource;
import ehorizon.com.data.database.entity.response.StickerSearchEntity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import ehorizon.ph.base.presentation.BasePresenterLifeCycle;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.NCEImageSearchView;
import ph.privivex.nce.messages.stickers.stickers.impl.StickerSearchInstance;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.sip.SettingsProvider;

public class StickerSearchPresenter
    extends BasePresenterLifeCycle<StickerSearchView, StickerSearchRouter.Contract>
    implements StickerSenderListener {
  private static String httpsPrefix = "https://";
  /**
   * The static block below replaces this value before any instance exists, so the constructor's
   * http branch uses the settings host and port.
   */
  private static String fallbackSearchUrl = "http://192.168.63.54:8080/imagesearch/search";
  private static String httpPrefix = "http://";

  static {
    // the search service of this build, over http, at the host and port the settings name
    fallbackSearchUrl = httpPrefix + SettingsProvider.IMAGE_SEARCH_WS_HOST + ":" +
        SettingsProvider.IMAGE_SEARCH_WS_PORT + "/";
  }
  StickerSearchRemoteDataSource remoteDataSource;
  StickerSearchInstance searchInstance;
  private List<StickerSearchEntity> results = new ArrayList<>();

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

  /** Searches the words; the page shows the images found, or its empty state. */
  public final void search(String words) {
    // Added to disposables together with the presenter's other subscriptions.
    disposables.add(remoteDataSource.search(words)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<List<StickerSearchEntity>>() {
          @Override
          public void accept(List<StickerSearchEntity> found) {
            // Stored before the view check, so load can still use results that arrived while no
            // view was attached.
            results = found;
            if (view == null) {
              return;
            }
            if (found.isEmpty()) {
              view.showEmptyState();
            } else {
              view.showResults(found);
            }
          }
        }, new SearchErrorConsumer(this)));
  }

  /**
   * Sends the found image with this code; hosted by the online search of Add, the image becomes
   * one of the user's stickers instead.
   */
  public final void load(Context context, String code) {
    for (StickerSearchEntity result : results) {
      // When the context is an NCEImageSearchView, the first result with a matching code goes to
      // addSticker and is not sent. A null code never matches, and with no match nothing happens.
      if (result.code != null && result.code.equals(code) && context instanceof NCEImageSearchView) {
        ((NCEImageSearchView) context).addSticker(result);
        return;
      }
      if (result.code != null && result.code.equals(code)) {
        // The presenter is passed as the listener for this instance.
        searchInstance = new StickerSearchInstance(context, result.imageUrl, this);
        searchInstance.send();
        return;
      }
    }
  }

  @Override
  final public void sendSticker(int pos) {
    view.showMessage(pos);
  }

  @Override
  final public void onStickersCleared() {
    if (view != null) {
      view.dismissParentDialog();
    }
  }

  // Compiled from: StickerSearchPresenter.java
  static class SearchErrorConsumer implements Consumer {
    final StickerSearchPresenter presenter;

    SearchErrorConsumer(StickerSearchPresenter presenter) {
      this.presenter = presenter;
    }

    @Override
    public void accept(Object throwable) throws Exception {
      // On failure the view, if attached, shows its empty state, and a snackbar with a fixed
      // string resource appears in the content frame of the activity that getInstance returns.
      Throwable error = ((Throwable) throwable);
      if (this.presenter.view != null) {
        ((StickerSearchView) this.presenter.view).showEmptyState();
      }

      error.toString();

      ph.privivex.nce.managers.SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
          2131624865);

    }
  }
}
