/*
 * Fetches comments of a post through getComments, either the page older than a given comment or
 * the newest page again. Both public methods go through load, which sends the cursor as the before
 * query; an empty cursor asks for the newest comments. Being offline, a network error, a non-200
 * status or a missing list all end in onCommentsStateEmpty.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsViewCommentsContract;
import ph.privivex.nce.moods.model.MoodsViewPreviousCommentsResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads more comments of a post for its comment list.
 */
public class MoodsViewCommentsPresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsViewCommentsContract.View view;

    public MoodsViewCommentsPresenter(MoodsViewCommentsContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Loads up to limit comments older than the comment beforeId.
     */
    public final Subscription loadPreviousComments(String postId, String limit, String beforeId) {
        // null and "0" become "", so "0" fetches the newest page, as loadComments does, but
        // without resetting the view's state.
        return load(postId, limit, beforeId == null || "0".equals(beforeId) ? "" : beforeId);
    }

    /**
     * Loads the newest limit comments again.
     */
    public final Subscription loadComments(String postId, String limit, String lastCommentId) {
        // The view's state is reset before the request, and the cursor is always empty, so the
        // newest limit comments are fetched whatever lastCommentId holds.
        view.onCommentsStateReset();
        return load(postId, limit, "");
    }

    private Subscription load(String postId, String limit, String beforeId) {
        // When offline the view is told the list is empty, the same as for a failed request.
        if (!moodsService.canSend()) {
            view.onCommentsStateEmpty();
            return null;
        }
        return moodsService.moodsApi.getComments(moodsService.authToken, postId, limit, beforeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsViewPreviousCommentsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.onCommentsStateEmpty();
                    }

                    @Override
                    public void onNext(MoodsViewPreviousCommentsResponse response) {
                        // A 200 reply with a null comment list counts as a failure, so
                        // onPreviousCommentsLoaded never gets a response without a list.
                        if (response.getStatus() == 200 && response.getCommentList() != null) {
                            view.onPreviousCommentsLoaded(response);
                        } else {
                            view.onCommentsStateEmpty();
                        }
                    }
                });
    }
}
