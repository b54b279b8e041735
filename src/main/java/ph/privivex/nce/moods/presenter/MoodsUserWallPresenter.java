/*
 * Fetches one page of a user's wall posts at a time and drives the view's loading indicator around
 * each request. The caller pages by passing the id of the last post it holds.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the posts of one user's wall, page by page.
 */
public class MoodsUserWallPresenter {

    /**
     * Sent as the limit query parameter of every wall request.
     */
    static final int PAGE_SIZE = 10;

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsUserWallContract.View view;

    public MoodsUserWallPresenter(MoodsUserWallContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Loads the page of user's posts after lastWall; "0" or "" is the newest page.
     */
    public final Subscription loadUserWall(String lastWall, String user) {
        // When offline the request is skipped before showLoading, so there is no indicator to
        // hide.
        if (!moodsService.canSend()) {
            view.onLoadFailed();
            return null;
        }
        view.showLoading();
        // null and "0" both become "", which asks for the newest page; any other id is sent as the
        // cursor.
        String last = lastWall == null || "0".equals(lastWall) ? "" : lastWall;
        return moodsService.moodsApi.getUserWall(moodsService.authToken, user, last, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsUserWallResponse>() {
                    @Override
                    public void onCompleted() {
                        // RxJava ends a stream with either onCompleted or onError, and both hide
                        // the indicator, so it never stays shown.
                        view.hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.hideLoading();
                        view.onLoadFailed();
                    }

                    @Override
                    public void onNext(MoodsUserWallResponse response) {
                        view.showWall(response);
                    }
                });
    }
}
