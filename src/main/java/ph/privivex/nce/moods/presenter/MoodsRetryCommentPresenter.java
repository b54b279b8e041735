/*
 * Resends a comment that did not reach the server and sets whether a post shows on the user's
 * wall, both through the injected moodsService. Each public method first checks
 * moodsService.canSend(). When that is false, the view gets the same callback a failed request
 * would give, and null is returned instead of a Subscription. Requests run on the io scheduler and
 * reply on the Android main thread, so every view call happens there. The presenter keeps no
 * returned Subscription, so the caller must unsubscribe it.
 */
package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsRetryCommentContract;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.moods.util.MoodsStringUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sends again a comment the server did not take, and shows or hides a post on the user's wall.
 */
public class MoodsRetryCommentPresenter {

    /**
     * Filled by the moods component in the constructor and null before that, so no method may run
     * before construction ends.
     */
    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsRetryCommentContract.View view;

    public MoodsRetryCommentPresenter(MoodsRetryCommentContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * Sends txt again: as the edit of commentId when the comment exists on the server, else as a
     * new comment on postId.
     */
    public final Subscription retryComment(final String txt, final String postId, final boolean isComment,
                                           String commentId) {
        // When offline, the view gets a null response, the same as on a network error, so it
        // handles both cases alike.
        if (!moodsService.canSend()) {
            view.postCommentEvent(postId, txt, null, isComment);
            return null;
        }
        // The text is decoded first, falling back to the raw text, then wrapped by
        // MoodsPostPresenter.buildContent with its other two arguments null.
        String content = MoodsPostPresenter.buildContent(decode(txt), null, null).toString();
        // isComment picks the endpoint: true edits commentId, false adds a new comment to postId
        // and ignores commentId.
        Observable<MoodsCommentResponse> call = isComment
                ? moodsService.moodsApi.updateComment(moodsService.authToken, content, commentId)
                : moodsService.moodsApi.postComment(moodsService.authToken, postId, content);
        return call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsCommentResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The view gets back the original txt, not the decoded content, so it can
                        // keep the text as the user had it.
                        view.postCommentEvent(postId, txt, null, isComment);
                    }

                    @Override
                    public void onNext(MoodsCommentResponse response) {
                        // The response is passed on whatever its status, so the view decides
                        // whether the comment was taken.
                        view.postCommentEvent(postId, txt, response, isComment);
                    }
                });
    }

    /**
     * Shows (1) or hides (0) the post on the user's wall.
     */
    public final Subscription updatePostBroadcast(String data, String postId, int broadcast, int position) {
        if (!moodsService.canSend()) {
            view.showPostError();
            return null;
        }
        return moodsService.moodsApi.updatePostBroadcast(moodsService.authToken, postId, data, broadcast)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsPostResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.showPostError();
                    }

                    @Override
                    public void onNext(MoodsPostResponse response) {
                        // Only status 200 counts as success; any other status shows the error even
                        // though a body arrived.
                        if (response.getStatus() == 200) {
                            view.onPostResponse(response);
                        } else {
                            view.showPostError();
                        }
                    }
                });
    }

    /**
     * Returns txt unchanged when MoodsStringUtil.decode throws IllegalArgumentException, so badly
     * encoded text is still sent rather than failing the retry; other exceptions are not caught.
     */
    static String decode(String txt) {
        try {
            return MoodsStringUtil.decode(txt);
        } catch (IllegalArgumentException e) {
            return txt;
        }
    }
}
