/*
 * Presenter that takes its service from the application's moods component during construction and
 * issues two requests, listing groups and leaving one. Each runs on the IO scheduler, with results
 * handled on the main thread. Both check canSend first; when it is false, they report the failure
 * to the view at once and return null instead of a Subscription. Unsubscribing the returned
 * subscription stops the view from receiving the answer.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsGroupListContract;
import ph.privivex.nce.moods.model.MoodsGroupListModel;
import ph.privivex.nce.moods.model.MoodsLeaveGroupResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the user's groups and leaves one of them.
 */
public class MoodsGroupListPresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsGroupListContract.View view;

    public MoodsGroupListPresenter(MoodsGroupListContract.View view) {
        this.view = view;
        // Field injection inside the constructor lets the Dagger modules create this presenter
        // with new and only the view; moodsService is set once the constructor returns.
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Loads up to limit groups after the group lastId, or from the first for "".
     */
    public final Subscription loadGroups(String limit, String lastId) {
        if (!moodsService.canSend()) {
            view.onLoadError();
            return null;
        }
        // A null lastId is sent as the empty string; limit is passed through unchanged as a
        // string.
        return moodsService.moodsApi.getGroups(moodsService.authToken, limit, lastId != null ? lastId : "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsGroupListModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the request, in the network or in parsing, ends the
                        // stream here as a load error.
                        e.printStackTrace();
                        view.onLoadError();
                    }

                    @Override
                    public void onNext(MoodsGroupListModel model) {
                        view.onGroupListResult(model);
                    }
                });
    }

    /**
     * Leaves the group shown at position.
     */
    public final Subscription leaveGroup(String groupId, final int position) {
        if (!moodsService.canSend()) {
            view.showErrorSnackbar();
            return null;
        }
        // The loading snackbar goes up before the request; onError and onNext each dismiss it
        // before showing their own result.
        view.showLoadingSnackbar();
        return moodsService.moodsApi.leaveGroup(moodsService.authToken, groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsLeaveGroupResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.dismissSnackbar();
                        view.showErrorSnackbar();
                    }

                    @Override
                    public void onNext(MoodsLeaveGroupResponse response) {
                        view.dismissSnackbar();
                        // A successful call is still checked by the status in its body. Only 200
                        // lets the view drop the row at the captured position; any other value,
                        // for example 403, shows the error snackbar.
                        if (response.getStatus() == 200) {
                            view.onGroupLeft(position);
                        } else {
                            view.showErrorSnackbar();
                        }
                    }
                });
    }
}
