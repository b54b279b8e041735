/*
 * Serves the rows of a posts list. It passes emote results to the adapter and sends again a post
 * whose earlier upload stopped. retryFileUpload stores the files again, then hands the resulting
 * file ids to uploadPost. uploadPost creates a new post when postId is empty, and otherwise edits
 * postId. The send is tracked per instance in subscriptions and compositeSubscription under the
 * local row id. Success deletes the local row and posts event "2". Failure marks the row
 * cancelled, puts the row's view into its retry state on the main thread, and posts an event
 * naming the row.
 */
package ph.privivex.nce.moods.presenter;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.service.MoodsFileUploadServiceImpl;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.sip.SettingsProvider;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Works for the rows of a posts list: emotes, and sending again a post whose upload stopped.
 */
public class MoodsPostsAdapterPresenter implements MoodsExpressionContract.Action {

    @Inject
    public MoodsServiceImpl expressionInteractor;
    public final MoodsPostsAdapter adapter;
    public final EventBus eventBus = EventBus.getDefault();
    /**
     * Per-instance tracking keyed by local row id. Unlike MoodsPostPresenter, nothing here is
     * static.
     */
    public final Map<Long, Subscription> subscriptions = new ConcurrentHashMap<>();
    public final CompositeSubscription compositeSubscription = new CompositeSubscription();
    final MoodsFileUploadServiceImpl fileUploader = new MoodsFileUploadServiceImpl();

    public MoodsPostsAdapterPresenter(MoodsPostsAdapter adapter) {
        this.adapter = adapter;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * The three emote callbacks only pass the position and response on to the adapter.
     */
    @Override
    public final void onEmoteSent(int position, MoodsEmoteResponse emoteResponse, String emoteId) {
        adapter.onEmoteSuccess(position, emoteResponse, emoteId);
    }

    @Override
    public final void onEmoteFailed(int position, MoodsEmoteResponse emoteResponse) {
        adapter.onEmoteError(position, emoteResponse);
    }

    @Override
    public final void onEmoteCleared(int position, MoodsEmoteResponse emoteResponse) {
        adapter.onEmoteRemoved(position, emoteResponse);
    }

    /**
     * Stores the files again, then sends the post (or the edit of postId) with their file ids.
     */
    public final Subscription retryFileUpload(Context context, List<MoodsFileToUploadModel> files, int size,
                                              List<MoodsMediaModel> mediaList, final long id, final String groupId,
                                              final String text, final MoodsSourceContentModel sourceContent,
                                              final String postId, final MoodsPostsAdapter.PendingViewHolder holder,
                                              final String mediaString) {
        // The upload's own subscription is returned, not stored. Only the send that follows is put
        // in subscriptions.
        return fileUploader.uploadFiles(context, SettingsProvider.DFS_URL, files, id,
                new MoodsPostPresenter.PostUploadCallback(id) {
                    @Override
                    void onAllUploaded(List<String> fids) {
                        // Media are rebuilt from mediaString, with each local item taking the next
                        // stored file id in order.
                        List<MoodsMediaModel> media = MoodsPostPresenter.withUploadedFids(mediaString, fids);
                        Subscription subscription = uploadPost(id, groupId, text, sourceContent, media,
                                String.valueOf(media), postId, holder);
                        // A null result means uploadPost already ran its failure path because the
                        // service could not send.
                        if (subscription != null) {
                            subscriptions.put(id, subscription);
                            compositeSubscription.add(subscription);
                        }
                    }

                    @Override
                    void onFailed() {
                        // PostUploadCallback lets this run at most once per upload.
                        onSendFailed(id, holder);
                    }
                });
    }

    /**
     * Sends the post, or the edit of postId, whose media are all stored.
     */
    public final Subscription uploadPost(final long id, String groupId, String text, MoodsSourceContentModel sourceContent,
                                         List<MoodsMediaModel> mediaList, String mediaString, String postId,
                                         final MoodsPostsAdapter.PendingViewHolder holder) {
        // When the service cannot send, the row is marked cancelled, a retry state is shown, and
        // null is returned.
        if (!expressionInteractor.canSend()) {
            onSendFailed(id, holder);
            return null;
        }
        MoodsContentModel content = MoodsPostPresenter.buildContent(text, sourceContent, mediaList);
        // An empty or null postId creates a new post in groupId; any other value sends an edit of
        // that post, and groupId is then not used.
        Observable<MoodsPostResponse> call = TextUtils.isEmpty(postId)
                ? expressionInteractor.moodsApi.createPost(expressionInteractor.authToken, content.toString(), groupId)
                : expressionInteractor.moodsApi.updatePost(expressionInteractor.authToken, postId, content.toString());
        return call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsPostResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onSendFailed(id, holder);
                    }

                    @Override
                    public void onNext(MoodsPostResponse response) {
                        // Only status 200 counts as sent. On success the tracking entry and the
                        // local upload row are removed, and event "2" is posted without the row
                        // id.
                        if (response.getStatus() == 200) {
                            subscriptions.remove(id);
                            MoodsDatabaseVariable.deleteUpload(id);
                            eventBus.post(new MoodsUploadEvent("2"));
                        } else {
                            onSendFailed(id, holder);
                        }
                    }
                });
    }

    final void onSendFailed(long id, final MoodsPostsAdapter.PendingViewHolder holder) {
        // Runs from both the upload and the send paths, so it clears any tracking entry before
        // marking the row cancelled.
        subscriptions.remove(id);
        MoodsDatabaseVariable.markUploadCancelled(id);
        // With a null holder, the event is still posted, but no row view is updated.
        if (holder != null) {
            // a refused file comes on the upload's thread; the row is touched on the main thread
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.showRetryState(holder);
                }
            });
        }
        eventBus.post(new MoodsUploadEvent(id, "1"));
    }
}
