/*
 * Removes one of the user's posts or comments. Each public method checks that the service can
 * send; if it cannot, the method reports the failure to the view and returns null. Otherwise it
 * passes the matching API call to remove. remove shows the removing dialog, runs the call on the
 * io scheduler, and reports success or failure to the view on the main thread.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsRemoveContract;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Removes a post or a comment of the user.
 */
public class MoodsRemovePresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsRemoveContract.View view;

    public MoodsRemovePresenter(MoodsRemoveContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Returns null without showing the dialog when the service cannot send, so callers must check
     * for null.
     */
    public final Subscription removePost(String postId) {
        if (!moodsService.canSend()) {
            view.onRemoveFailed();
            return null;
        }
        return remove(moodsService.moodsApi.removePost(moodsService.authToken, postId));
    }

    public final Subscription removeComment(String commentId) {
        if (!moodsService.canSend()) {
            view.onRemoveFailed();
            return null;
        }
        return remove(moodsService.moodsApi.removeComment(moodsService.authToken, commentId));
    }

    /**
     * The dialog is shown only when a call actually goes ahead; the early failure path in the
     * public methods shows none.
     */
    private Subscription remove(Observable<?> call) {
        view.showRemovingDialog();
        // The call runs on the io scheduler, and its outcome is delivered on the main thread so
        // the view can be updated directly.
        return call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.onRemoveFailed();
                    }

                    @Override
                    public void onNext(Object response) {
                        // The response is passed as an untyped Object, since post and comment
                        // removal can return different types.
                        view.onRemoveSuccess(response);
                    }
                });
    }
}
