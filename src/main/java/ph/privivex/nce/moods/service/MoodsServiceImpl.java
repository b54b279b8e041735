/*
 * Wraps the Moods REST interface for the presenters. Every request method first calls canSend,
 * which reloads authToken and checks the network and SIP registration. When that check fails, the
 * presenter is told at once and null comes back instead of a Subscription. Otherwise the request
 * runs on an io thread and its answer is delivered on the Android main thread to the presenter's
 * handler. The caller keeps the returned Subscription to cancel the request. The nested observers
 * hold the request's own values, so the presenter gets them back together with the answer.
 */
package ph.privivex.nce.moods.service;

import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsLeaveGroupResponse;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.model.MoodsViewMemberResponse;
import ph.privivex.nce.moods.presenter.MoodsUpdateCommentPresenter;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.utils.Common;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The Moods REST client shared by the presenters: holds the service and the user's token, and runs
 * the calls whose answers go straight back to a presenter.
 */
@Singleton
public class MoodsServiceImpl {

    static final String tag = MoodsServiceImpl.class.getSimpleName();

    public final MoodsService moodsApi;
    public String authToken;

    @Inject
    public MoodsServiceImpl(MoodsService moodsApi) {
        this.moodsApi = moodsApi;
    }

    /**
     * The Moods service knows the user by the token saved for the account, else by the account's
     * number.
     */
    public final void loadAuthToken() {
        String token = Common.getInstance().getAuthToken();
        // TextUtils.isEmpty is true for both null and "", so either falls back to the account
        // number; if that is empty too, authToken is empty and canSend refuses.
        authToken = !TextUtils.isEmpty(token) ? token : Common.getInstance().getMyNumber();
    }

    /**
     * A call is sent only with a token, a network and a registered SIP account.
     */
    public final boolean canSend() {
        // Runs before the check so that a token saved in Common since the last call is used.
        loadAuthToken();
        // The checks short-circuit in this order, so the network and SIP state are read only when
        // a token exists.
        return !TextUtils.isEmpty(authToken)
                && NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())
                && Utils.isSipRegistered(HalfPriceService.getSipState());
    }

    /**
     * Loads the members, then the settings of the group into the presenter.
     */
    public final Subscription getGroupInfo(String groupId, final MoodsGroupInfoContract.Action presenter) {
        // On refusal the method returns null, so callers must null-check before unsubscribing.
        if (!canSend()) {
            presenter.showOfflineMessage("offline");
            return null;
        }
        // Unsubscribing the composite cancels both requests. Both start at once on io threads, so
        // the presenter may get either answer first, and may get handleGeneralError twice when
        // both fail.
        CompositeSubscription subscriptions = new CompositeSubscription();
        subscriptions.add(moodsApi.getGroupMembers(authToken, groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsViewMemberResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        presenter.handleGeneralError();
                    }

                    @Override
                    public void onNext(MoodsViewMemberResponse response) {
                        // Only a 200 members answer reaches the handler; any other status counts
                        // as a general error.
                        if (response.getStatus() == 200) {
                            presenter.handleViewMemberResponse(response);
                        } else {
                            presenter.handleGeneralError();
                        }
                    }
                }));
        subscriptions.add(moodsApi.getGroupSettings(authToken, groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsGroupSettingsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        presenter.handleGeneralError();
                    }

                    @Override
                    public void onNext(MoodsGroupSettingsResponse response) {
                        // Unlike the members answer, the settings answer goes on with any status,
                        // so the handler sees non-200 responses too.
                        presenter.handleGroupSettingsResponse(response);
                    }
                }));
        return subscriptions;
    }

    /**
     * The user leaves the group; member is the number leaving, null for the user.
     */
    public final Subscription leaveGroup(String groupId, String member, final MoodsGroupInfoContract.Action presenter) {
        if (!canSend()) {
            presenter.showOfflineMessage("offline");
            return null;
        }
        // Only the token and group id are sent.
        return moodsApi.leaveGroup(authToken, groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsLeaveGroupResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        presenter.handleGeneralError();
                    }

                    @Override
                    public void onNext(MoodsLeaveGroupResponse response) {
                        presenter.handleLeaveGroupResponse(response);
                    }
                });
    }

    /**
     * Gives emote 1 to 5 to the post, or takes the user's emote back with 0. position is handed
     * back with the answer.
     */
    public final Subscription sendEmote(final int emote, String postId, final int position,
                                        final MoodsExpressionContract.Action callback) {
        if (!canSend()) {
            callback.onEmoteFailed(position, null);
            return null;
        }
        return moodsApi.sendEmote(authToken, postId, emote)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsEmoteResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onEmoteFailed(position, null);
                    }

                    @Override
                    public void onNext(MoodsEmoteResponse response) {
                        // The status is checked before the emote value, so a refused clear also
                        // goes to onEmoteFailed. For example, emote 3 answered with 200 calls
                        // onEmoteSent(position, response, "3"), and emote 0 answered with 200
                        // calls onEmoteCleared.
                        if (response.getStatus() != 200) {
                            callback.onEmoteFailed(position, response);
                        } else if (emote == 0) {
                            callback.onEmoteCleared(position, response);
                        } else {
                            callback.onEmoteSent(position, response, String.valueOf(emote));
                        }
                    }
                });
    }

    /**
     * Answer to an edited comment; a comment the server did not take is kept for a later retry.
     */
    public static class UpdateCommentObserver implements Observer<MoodsCommentResponse> {

        final MoodsServiceImpl service;
        final MoodsUpdateCommentPresenter presenter;
        final MoodsContentModel contentModel;
        final String postId;
        final String commentId;

        public UpdateCommentObserver(MoodsServiceImpl service, MoodsUpdateCommentPresenter presenter,
                                   MoodsContentModel contentModel, String postId, String commentId) {
            this.service = service;
            this.presenter = presenter;
            this.contentModel = contentModel;
            this.postId = postId;
            this.commentId = commentId;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            presenter.onUpdateCommentFailed(text(), postId, commentId, -1);
        }

        @Override
        public void onNext(MoodsCommentResponse response) {
            if (response.getStatus() == 200) {
                presenter.onCommentUpdated(contentModel.toString(), response);
            } else {
                presenter.onUpdateCommentFailed(text(), postId, commentId, response.getStatus());
            }
        }

        /**
         * The comment's body text is shown decoded, or "" when there is no body. Text that is not
         * valid URL-encoding comes back as is: "100%" makes decode throw, so "100%" is returned,
         * while "a+b" decodes to "a b".
         */
        private String text() {
            String txt = contentModel.getBody() != null ? contentModel.getBody().getTxt() : "";
            try {
                return MoodsStringUtil.decode(txt);
            } catch (IllegalArgumentException e) {
                return txt;
            }
        }
    }

    /**
     * Answer to creating a group.
     */
    public static class CreateGroupObserver implements Observer<MoodsCreateGroupResponse> {

        final MoodsServiceImpl service;
        final MoodsGroupInfoContract.Action presenter;
        final String name;
        final String description;
        final String logo;

        public CreateGroupObserver(MoodsServiceImpl service, MoodsGroupInfoContract.Action presenter, String name,
                                   String description, String logo) {
            this.service = service;
            this.presenter = presenter;
            this.name = name;
            this.description = description;
            this.logo = logo;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // A transport error and a non-200 answer show the same message.
            presenter.showErrorMessage("Error");
        }

        @Override
        public void onNext(MoodsCreateGroupResponse response) {
            if (response.getStatus() == 200) {
                // The name, description and logo used for the request go along with the response
                // to the presenter.
                presenter.handleCreateGroupResponse(response, name, description, logo);
            } else {
                presenter.showErrorMessage("Error");
            }
        }
    }

    /**
     * Answer to changing a group.
     */
    public static class UpdateGroupObserver implements Observer<MoodsUpdateGroupResponse> {

        final MoodsServiceImpl service;
        final MoodsGroupInfoContract.Action presenter;

        public UpdateGroupObserver(MoodsServiceImpl service, MoodsGroupInfoContract.Action presenter) {
            this.service = service;
            this.presenter = presenter;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // As with creation, transport errors and refusals share one message.
            presenter.showErrorMessage("Error");
        }

        @Override
        public void onNext(MoodsUpdateGroupResponse response) {
            if (response.getStatus() == 200) {
                presenter.handleUpdateGroupResponse(response);
            } else {
                presenter.showErrorMessage("Error");
            }
        }
    }
}
