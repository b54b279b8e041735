/*
 * Fetches one page of the user's notifications and passes the outcome to the view. When the
 * service cannot send, the view's error is shown at once and no call is made. Otherwise the API
 * call runs on the io scheduler, and its response or error reaches the view on the main thread.
 * The returned subscription lets the caller cancel the fetch.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsNotificationContract;
import ph.privivex.nce.moods.model.MoodsNotificationInqResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the user's Moods notifications, page by page from the newest.
 */
public class MoodsNotificationPresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    public final MoodsNotificationContract.View view;

    public MoodsNotificationPresenter(MoodsNotificationContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Returns null when the service cannot send, so callers must check for null before
     * unsubscribing. page and limit go to the API unchanged.
     */
    public final Subscription fetchNotifications(int page, String limit) {
        if (!moodsService.canSend()) {
            view.showError();
            return null;
        }
        // subscribeOn keeps the network call off the main thread, and observeOn brings every
        // callback back to it before the view is touched.
        return moodsService.moodsApi.getNotifications(moodsService.authToken, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsNotificationInqResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed call only logs and shows the error; it is not retried.
                        e.printStackTrace();
                        view.showError();
                    }

                    @Override
                    public void onNext(MoodsNotificationInqResponse response) {
                        view.handleResponse(response);
                    }
                });
    }
}
