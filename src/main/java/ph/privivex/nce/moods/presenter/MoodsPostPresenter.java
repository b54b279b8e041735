/*
 * Sends new and edited posts, first storing any local media in the file store through the file
 * uploader. uploadPost sends at once when there are no files. Otherwise an upload callback
 * collects the stored file ids, swaps them into the media parsed from mediaJson and sends through
 * createPost; EditedPostUploadCallback does the same for edits through updatePost. While a step
 * runs, keep tracks its subscription in static fields under the local row id, and release drops it
 * when the step succeeds, fails or hands over to the next step. On success the local upload row is
 * deleted; on failure it is marked cancelled. In both cases an upload event goes out on the event
 * bus, and the EventBus handlers pass media and sticker events on to the view.
 */
package ph.privivex.nce.moods.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.adapter.OpenStickerEvent;
import ph.privivex.nce.moods.adapter.RemoveImageEvent;
import ph.privivex.nce.moods.adapter.RemoveStickerEvent;
import ph.privivex.nce.moods.contract.MoodsPostContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsMediaRemovedEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.service.MoodsFileUploadServiceImpl;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.sip.SettingsProvider;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Sends a new or edited post, first storing its media in the file store. The work outlives the
 * writing screen, so the running uploads are kept in static fields under their local row id.
 */
public class MoodsPostPresenter {

    static final String tag = MoodsPostPresenter.class.getSimpleName();

    /**
     * Maps a local row id to the subscription of the step now running for that row, whether the
     * file upload or the post call. It is static so that tracking does not depend on a presenter
     * instance.
     */
    public static final Map<Long, Subscription> pendingSubscriptions = new ConcurrentHashMap<>();
    /**
     * Holds the same subscriptions as pendingSubscriptions so that all of them can be unsubscribed
     * together.
     */
    public static final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Inject
    public MoodsServiceImpl moodsService;
    public final MoodsFileUploadServiceImpl fileUploader = new MoodsFileUploadServiceImpl();
    public final EventBus eventBus = EventBus.getDefault();
    final MoodsPostContract.View view;

    public MoodsPostPresenter(MoodsPostContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so the view can be called
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsMediaRemovedEvent event) {
        view.onMediaRemoved(event.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RemoveImageEvent event) {
        view.onMediaRemoved(event.position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RemoveStickerEvent event) {
        // A sticker removal always reports position 0, whatever the event carries.
        view.onMediaRemoved(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OpenStickerEvent event) {
        view.openStickerGallery();
    }

    /**
     * Sends a post whose media are all stored already. dbPostId is its local row, or -1.
     */
    public final Subscription createPost(final long dbPostId, String groupId, String txt,
                                         MoodsSourceContentModel sourceContent, List<MoodsMediaModel> media, String mediaJson) {
        // Runs the failure path at once, which marks a local row cancelled, and returns null. keep
        // skips null, so nothing is tracked for this attempt.
        if (!moodsService.canSend()) {
            onPostFailed(dbPostId);
            return null;
        }
        // The text is URL-encoded inside buildContent, and the content is sent in its toString
        // form.
        MoodsContentModel content = buildContent(txt, sourceContent, media);
        return moodsService.moodsApi.createPost(moodsService.authToken, content.toString(), groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsPostResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onPostFailed(dbPostId);
                    }

                    @Override
                    public void onNext(MoodsPostResponse response) {
                        // Only status 200 in the body counts as sent. Any other status takes the
                        // same failure path as a transport error.
                        if (response.getStatus() == 200) {
                            onPostSent(dbPostId);
                        } else {
                            onPostFailed(dbPostId);
                        }
                    }
                });
    }

    /**
     * Stores the files of a new post, then sends the post with their file ids in place of the
     * local media.
     */
    public final Subscription uploadPost(Context context, final String groupId, int listCount, final String txt,
                                         final MoodsSourceContentModel sourceContent, List<MoodsMediaModel> newMedia,
                                         final String mediaJson, List<MoodsFileToUploadModel> files, final long dbPostId) {
        // With no files to store, the post is sent at once, using the media parsed from mediaJson.
        // An empty or null mediaJson therefore sends no media.
        if (files == null || files.isEmpty()) {
            return createPost(dbPostId, groupId, txt, sourceContent, parseMedia(mediaJson), mediaJson);
        }
        Subscription subscription = fileUploader.uploadFiles(context, SettingsProvider.DFS_URL, files, dbPostId,
                new PostUploadCallback(dbPostId) {
                    @Override
                    void onAllUploaded(List<String> fids) {
                        // Release comes before the post call, so the finished upload leaves the
                        // map and the post call's subscription can take the same row id.
                        release(dbPostId);
                        List<MoodsMediaModel> media = withUploadedFids(mediaJson, fids);
                        Subscription post = createPost(dbPostId, groupId, txt, sourceContent, media, String.valueOf(media));
                        // keep ignores a null result, so when createPost fails on the spot only
                        // its failure path runs.
                        keep(dbPostId, post);
                    }

                    @Override
                    void onFailed() {
                        onPostFailed(dbPostId);
                    }
                });
        // The upload's subscription is tracked under the row, so release or an unsubscribe of the
        // composite can cancel it.
        keep(dbPostId, subscription);
        return subscription;
    }

    /**
     * Sends the edit of postId with media that are all stored already.
     */
    public final Subscription updatePost(final long dbPostId, String groupId, String txt,
                                         MoodsSourceContentModel sourceContent, List<MoodsMediaModel> media,
                                         String mediaJson, String postId) {
        // Same early failure as createPost: the row is marked cancelled and null is returned.
        if (!moodsService.canSend()) {
            onPostFailed(dbPostId);
            return null;
        }
        final MoodsContentModel content = buildContent(txt, sourceContent, media);
        return moodsService.moodsApi.updatePost(moodsService.authToken, postId, content.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsPostResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onPostFailed(dbPostId);
                    }

                    @Override
                    public void onNext(MoodsPostResponse response) {
                        if (response.getStatus() == 200) {
                            // Only a successful edit hands the sent content to the view, before
                            // the row is cleaned up. A new post does not.
                            view.submitPost(content);
                            onPostSent(dbPostId);
                        } else {
                            onPostFailed(dbPostId);
                        }
                    }
                });
    }

    /**
     * A dbPostId of -1 means there is no local row: nothing is deleted, but the event "2" and the
     * success view still follow. release runs first, so the tracked call is dropped even when it
     * is the one calling here.
     */
    final void onPostSent(long dbPostId) {
        release(dbPostId);
        if (dbPostId >= 0) {
            MoodsDatabaseVariable.deleteUpload(dbPostId);
        }
        eventBus.post(new MoodsUploadEvent("2"));
        view.showSuccessCreatePost();
    }

    /**
     * The row is marked cancelled, and an event naming it is posted, only when a row exists. The
     * view's failure message is shown in every case.
     */
    final void onPostFailed(long dbPostId) {
        release(dbPostId);
        if (dbPostId >= 0) {
            MoodsDatabaseVariable.markUploadCancelled(dbPostId);
            eventBus.post(new MoodsUploadEvent(dbPostId, "1"));
        }
        view.showFailedCreatePost();
    }

    /**
     * Null subscriptions and negative ids are skipped, so a post without a local row is never
     * tracked.
     */
    static void keep(long dbPostId, Subscription subscription) {
        if (subscription != null && dbPostId >= 0) {
            pendingSubscriptions.put(dbPostId, subscription);
            compositeSubscription.add(subscription);
        }
    }

    /**
     * In RxJava 1, removing a subscription from a CompositeSubscription also unsubscribes it, so
     * release cancels whatever step is still tracked for the row.
     */
    static void release(long dbPostId) {
        Subscription subscription = pendingSubscriptions.remove(dbPostId);
        if (subscription != null) {
            compositeSubscription.remove(subscription);
        }
    }

    /**
     * The content sent for a post or a comment: text URL-encoded, link preview and media.
     */
    public static MoodsContentModel buildContent(String txt, MoodsSourceContentModel sourceContent,
                                                 List<MoodsMediaModel> media) {
        MoodsBodyModel body = new MoodsBodyModel();
        body.setTxt(MoodsStringUtil.encode(txt != null ? txt : ""));
        body.setMoodsSourceContentModel(sourceContent);
        if (media != null && media.size() > 0) {
            body.setMoodsMediaModel(media);
        }
        MoodsContentModel content = new MoodsContentModel();
        content.setBody(body);
        return content;
    }

    static List<MoodsMediaModel> parseMedia(String mediaJson) {
        // An empty or null string gives an empty list. Gson can return null, for example for a
        // JSON null, so the result is checked before it is returned.
        if (TextUtils.isEmpty(mediaJson)) {
            return new ArrayList<>();
        }
        List<MoodsMediaModel> media = new Gson().fromJson(mediaJson, new TypeToken<List<MoodsMediaModel>>() {
        }.getType());
        return media != null ? media : new ArrayList<MoodsMediaModel>();
    }

    /**
     * The media of mediaJson with the local ones, in their order, replaced by the stored file ids.
     */
    static List<MoodsMediaModel> withUploadedFids(String mediaJson, List<String> fids) {
        List<MoodsMediaModel> media = parseMedia(mediaJson);
        int next = 0;
        for (MoodsMediaModel item : media) {
            if (next < fids.size() && isLocal(item)) {
                item.setFid(fids.get(next++));
                item.setTfid(null);
            }
        }
        return media;
    }

    static boolean isLocal(MoodsMediaModel media) {
        String fid = !TextUtils.isEmpty(media.getFid()) ? media.getFid() : media.getTfid();
        return !TextUtils.isEmpty(fid) && !Character.isDigit(fid.charAt(0)) && !fid.startsWith("http://")
                && !fid.startsWith("https://");
    }

    /**
     * Collects the file ids of one upload in order.
     */
    abstract static class PostUploadCallback implements MoodsUploadResultCallback {

        final long dbPostId;
        final List<String> fids = new ArrayList<>();
        boolean failed;

        PostUploadCallback(long dbPostId) {
            this.dbPostId = dbPostId;
        }

        abstract void onAllUploaded(List<String> fids);

        void onFailed() {
        }

        @Override
        public void onFileUploaded(String mimeType, String fid, boolean isThumb) {
            fids.add(fid);
        }

        @Override
        public void onUploadCompleted(Subscriber<?> subscriber) {
            if (!failed) {
                onAllUploaded(fids);
            }
        }

        @Override
        public void onUploadFailed() {
            if (!failed) {
                failed = true;
                onFailed();
            }
        }
    }

    /**
     * The files of an edited post are stored: the edit is sent with their file ids in place of the
     * local media.
     */
    public static class EditedPostUploadCallback implements MoodsUploadResultCallback {

        final MoodsPostPresenter presenter;
        final int listCount;
        final List<MoodsMediaModel> newMedia;
        final long dbPostId;
        final String groupId;
        final String txt;
        final MoodsSourceContentModel sourceContent;
        final String postId;
        final String mediaJson;
        final List<String> fids = new ArrayList<>();
        /**
         * Set on the first failure, so the failure is reported only once and a later completion is
         * ignored.
         */
        boolean failed;

        public EditedPostUploadCallback(MoodsPostPresenter presenter, int listCount, List<MoodsMediaModel> newMedia,
                                    long dbPostId, String groupId, String txt, MoodsSourceContentModel sourceContent,
                                    String postId, String mediaJson) {
            this.presenter = presenter;
            this.listCount = listCount;
            this.newMedia = newMedia;
            this.dbPostId = dbPostId;
            this.groupId = groupId;
            this.txt = txt;
            this.sourceContent = sourceContent;
            this.postId = postId;
            this.mediaJson = mediaJson;
        }

        @Override
        public void onFileUploaded(String mimeType, String fid, boolean isThumb) {
            fids.add(fid);
        }

        @Override
        public void onUploadCompleted(Subscriber<?> subscriber) {
            if (failed) {
                return;
            }
            // Releasing first lets the subscription of updatePost take the row's slot. The media
            // are rebuilt from mediaJson, not taken from newMedia.
            MoodsPostPresenter.release(dbPostId);
            List<MoodsMediaModel> media = MoodsPostPresenter.withUploadedFids(mediaJson, fids);
            Subscription subscription = presenter.updatePost(dbPostId, groupId, txt, sourceContent, media,
                    String.valueOf(media), postId);
            MoodsPostPresenter.keep(dbPostId, subscription);
        }

        @Override
        public void onUploadFailed() {
            // Only the first failure reaches the presenter, which marks the row cancelled and
            // tells the view.
            if (!failed) {
                failed = true;
                presenter.onPostFailed(dbPostId);
            }
        }
    }
}
