/*
 * Holds the state of one opened post (its ids, post and activity models, comments and counts) and
 * keeps that state in step with the server. parseArguments fills the state from the screen's
 * Bundle. init must run before requests so that there is a live CompositeSubscription and an
 * EventBus registration, and detach tears both down. Loads, new comments and emotes go through
 * moodsService, update the fields, then tell the view. Changes that other lists must show are
 * posted as sticky MoodsPostEvents carrying both the first-seen and the current activity model.
 */
package ph.privivex.nce.moods.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsCommentEvent;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * One post with its comments: loads it, adds comments and emotes, and tells the lists showing the
 * post what changed.
 */
public class MoodsViewPostPresenter implements MoodsExpressionContract.Action {

    /**
     * HTTP status for rate limiting; a getPost reply with it gets its own message on the view.
     */
    static final int TOO_MANY_REQUESTS = 429;

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsViewPostContract.View view;
    final MoodsExpressionContract.View expressionView;
    /**
     * Collects every request this presenter starts so detach can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public String postId;
    public int postType;
    public MoodsActivityModel activityModel;
    /**
     * Snapshot of the activity as first received; each MoodsPostEvent sends it alongside the
     * current activityModel.
     */
    public MoodsActivityModel oldActivityModel;
    /**
     * Starts as an empty model, so the counts read in parseArguments do not depend on a post being
     * passed in.
     */
    public MoodsPostModel postModel = new MoodsPostModel();
    public List<MoodsCommentListModel> comments = new ArrayList<>();
    public int commentCount;
    public int broadcast;
    public int viewMode;
    public boolean autoOpenKeyboard;
    public String groupId;
    public String groupName;
    public String groupDesc;
    public String groupImg;
    public String notificationId;
    public String sourceId;
    public String sourceType;

    public MoodsViewPostPresenter(MoodsViewPostContract.View view, MoodsExpressionContract.View expressionView) {
        this.view = view;
        this.expressionView = expressionView;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    public final void init() {
        // An unsubscribed CompositeSubscription cancels anything added to it at once, so after
        // detach a new one is needed before any request can run.
        if (subscriptions.isUnsubscribed()) {
            subscriptions = new CompositeSubscription();
        }
        // Guarded because EventBus throws when the same subscriber registers twice, so init may be
        // called more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Reads the post handed over by the opening screen; from a notification only its ids come.
     */
    public final void parseArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        Gson gson = new Gson();
        postId = arguments.getString("postId");
        // postType comes from the "position" key, -1 when absent, and is passed unchanged to
        // showPost and MoodsPostEvent.
        postType = arguments.getInt("position", -1);
        autoOpenKeyboard = arguments.getBoolean("showKeyboard", false);
        groupId = arguments.getString("groupId");
        groupName = arguments.getString("groupName");
        groupDesc = arguments.getString("groupDesc");
        groupImg = arguments.getString("groupImg");
        notificationId = arguments.getString("notifId");
        sourceId = arguments.getString("sourceId");
        sourceType = arguments.getString("sourceType");
        String activityJson = arguments.getString("moodsActivityModel");
        if (activityJson != null) {
            // The same JSON is parsed twice, so activityModel and oldActivityModel are separate
            // objects and later edits to the current one leave the snapshot as it was.
            activityModel = gson.fromJson(activityJson, MoodsActivityModel.class);
            oldActivityModel = gson.fromJson(activityJson, MoodsActivityModel.class);
        }
        String oldActivityJson = arguments.getString("oldMoodsActivityModel");
        // An explicit old model, when given, replaces the snapshot taken from moodsActivityModel.
        if (oldActivityJson != null) {
            oldActivityModel = gson.fromJson(oldActivityJson, MoodsActivityModel.class);
        }
        String postJson = arguments.getString("moodsPostModel");
        // The post is chosen in this order: an explicit moodsPostModel, then the activity's post,
        // else the empty default.
        if (postJson != null) {
            postModel = gson.fromJson(postJson, MoodsPostModel.class);
        } else if (activityModel != null && activityModel.getPost() != null) {
            postModel = activityModel.getPost();
        }
        if (activityModel != null) {
            // Sets the chosen post back into the activity, so both fields refer to the same post
            // object.
            activityModel.setPost(postModel);
            if (activityModel.getCommentList() != null) {
                comments = activityModel.getCommentList();
            }
        }
        commentCount = postModel.getCommentCount();
        broadcast = postModel.getBroadcast();
        if (TextUtils.isEmpty(postId)) {
            postId = postModel.getId();
        }
    }

    /**
     * Loads the post with up to commentLimit of its newest comments.
     */
    public final Subscription loadPost(int commentLimit) {
        // Without an id there is nothing to ask for; the empty message tells this case apart from
        // "offline".
        if (TextUtils.isEmpty(postId)) {
            view.showPostError("");
            return null;
        }
        if (!moodsService.canSend()) {
            view.showPostError("offline");
            return null;
        }
        // The subscription is both kept for detach and returned to the caller.
        Subscription subscription = moodsService.moodsApi.getPost(moodsService.authToken, postId, commentLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsPostResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.showPostError("");
                    }

                    @Override
                    public void onNext(MoodsPostResponse response) {
                        showPostResponse(response);
                    }
                });
        subscriptions.add(subscription);
        return subscription;
    }

    final void showPostResponse(MoodsPostResponse response) {
        // 429 is checked before the general status test so rate limiting gets its own message.
        if (response.getStatus() == TOO_MANY_REQUESTS) {
            view.showTooManyAttempts();
            return;
        }
        // Anything other than a 200 reply carrying an activity with a post is an error; the
        // server's error text is shown when present, else an empty string.
        if (response.getStatus() != 200 || response.getActivity() == null || response.getActivity().getPost() == null) {
            view.showPostError(response.getError() != null ? response.getError() : "");
            return;
        }
        MoodsGroupModel group = response.getGroup();
        // Group fields are replaced only when the reply has a group; otherwise the values from the
        // arguments stay.
        if (group != null) {
            groupId = group.getId();
            groupName = MoodsStringUtil.formatText(group.getTitle());
            groupDesc = MoodsStringUtil.decode(group.getDescription());
            groupImg = group.getPhotoUrl();
        }
        // Only the first loaded activity becomes the snapshot, as a separate copy; later reloads
        // leave it alone.
        if (oldActivityModel == null) {
            oldActivityModel = new Gson().fromJson(response.getActivity().toString(), MoodsActivityModel.class);
        }
        activityModel = response.getActivity();
        postModel = activityModel.getPost();
        // A null comment list becomes an empty one, so the view never gets null comments.
        comments = activityModel.getCommentList() != null ? activityModel.getCommentList() : new ArrayList<MoodsCommentListModel>();
        commentCount = postModel.getCommentCount();
        view.showPost(groupName, postModel, comments, commentCount, postType, postId, activityModel);
    }

    /**
     * Opened from a notification: marks it read, then loads the post.
     */
    public final void loadPostFromNotification() {
        // The id is cleared before it is used, so a second call does not mark the same
        // notification read again.
        final String notifId = notificationId;
        notificationId = null;
        if (!TextUtils.isEmpty(notifId) && moodsService.canSend()) {
            // The reply is ignored and errors are only logged, and there is no observeOn because
            // nothing touches the view; the request still sits in subscriptions so detach cancels
            // it.
            subscriptions.add(moodsService.moodsApi.readNotification(moodsService.authToken, notifId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object response) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));
        }
        // The post loads with 10 comments whether or not the read request was sent.
        loadPost(10);
    }

    /**
     * Adds a comment; a comment the server does not take is kept on the phone as failed.
     */
    public final Subscription postComment(final String text) {
        if (!moodsService.canSend()) {
            // When offline the comment is stored as pending with a null response.
            onCommentNotSent(text, null);
            return null;
        }
        // content is kept so the view can show exactly what was sent.
        final String content = MoodsPostPresenter.buildContent(text, null, null).toString();
        Subscription subscription = moodsService.moodsApi.postComment(moodsService.authToken, postId, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsCommentResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onCommentNotSent(text, null);
                    }

                    @Override
                    public void onNext(MoodsCommentResponse response) {
                        // On 200 the count rises locally and the post reloads with at least that
                        // many comments. For example, 12 comments become 13 and loadPost(13) runs,
                        // while 3 comments become 4 and loadPost(10) runs.
                        if (response.getStatus() == 200) {
                            view.onCommentAdded(content, response.getCommentId());
                            commentCount++;
                            postModel.setCommentCount(commentCount);
                            loadPost(Math.max(10, commentCount));
                            // State 3 tells the other lists the post gained a comment.
                            notifyPostChanged(3);
                        } else {
                            onCommentNotSent(text, response);
                        }
                    }
                });
        subscriptions.add(subscription);
        return subscription;
    }

    final void onCommentNotSent(String text, final MoodsCommentResponse response) {
        // Stores the text under the shared pending-comment id and passes the returned row id to
        // the view, together with the server response, which is null when offline or on a network
        // error. Database errors are only logged, so the view then hears nothing.
        MoodsDatabaseVariable.insertPendingComment(postId, MoodsConstantsUtil.PENDING_COMMENT_ID, text, "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long rowId) {
                        view.onCommentFailed(postId, rowId, response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Gives the user's emote (0 takes it back); position is handed back to the view.
     */
    public final Subscription sendEmote(int emote, int position) {
        // moodsService replies through the three callbacks below; a null result means no request
        // started, so nothing is added.
        Subscription subscription = moodsService.sendEmote(emote, postId, position, this);
        if (subscription != null) {
            subscriptions.add(subscription);
        }
        return subscription;
    }

    @Override
    public final void onEmoteSent(int position, MoodsEmoteResponse response, String emoteId) {
        // The local models are updated before the view and the event, so both see the new counts.
        applyEmote(response, emoteId);
        expressionView.onEmoteSuccess(position, response, emoteId);
        notifyPostChanged(5);
    }

    @Override
    public final void onEmoteFailed(int position, MoodsEmoteResponse response) {
        expressionView.onEmoteError(position, response);
    }

    @Override
    public final void onEmoteCleared(int position, MoodsEmoteResponse response) {
        // Clearing records "0" as the user's emote.
        applyEmote(response, "0");
        expressionView.onEmoteRemoved(position, response);
        notifyPostChanged(5);
    }

    private void applyEmote(MoodsEmoteResponse response, String emoteId) {
        // postModel is always updated. The activity fields change only once an activity is loaded,
        // and the post is set back into it so events carry the new count.
        postModel.setEmoteCount(response.getEmoteCount());
        if (activityModel != null) {
            activityModel.setEmoteList(response.getEmoteList());
            activityModel.setMyEmote(emoteId);
            activityModel.setPost(postModel);
        }
    }

    /**
     * Tells the lists showing the post that it changed (3 commented, 5 changed in place).
     */
    final void notifyPostChanged(int state) {
        // Without an activity there is nothing to send. The event is sticky, so a list that
        // subscribes later still gets the latest change.
        if (activityModel != null) {
            EventBus.getDefault().postSticky(new MoodsPostEvent(1, state, postType, postId, oldActivityModel, activityModel));
        }
    }

    /**
     * The screen closes through the view.
     */
    public final void onFinish() {
        // Requests and the EventBus registration end before the view closes, so no reply reaches a
        // closing screen.
        detach();
        view.closeView();
    }

    public final void detach() {
        // Guarded so that calling detach again does not unsubscribe twice.
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * A comment was edited or removed from its menu (the edit and delete dialogs): the post is
     * shown again as the service has it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsCommentEvent event) {
        // Runs on the main thread; the event's content is not read, and any comment event reloads
        // the whole post.
        view.reloadPost();
    }
}
