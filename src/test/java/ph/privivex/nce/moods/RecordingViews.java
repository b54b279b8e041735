package ph.privivex.nce.moods;

import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.contract.MoodsNotificationContract;
import ph.privivex.nce.moods.contract.MoodsPostContract;
import ph.privivex.nce.moods.contract.MoodsRemoveContract;
import ph.privivex.nce.moods.contract.MoodsUpdateCommentContract;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.contract.MoodsViewEmoteContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsGroupMember;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.model.MoodsNotificationInqResponse;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;
import ph.privivex.nce.moods.model.MoodsViewEmoteList;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;

import rx.Subscription;

/**
 * Views of the Moods contracts that keep what their presenters tell them, in place of the
 * fragments and dialogs.
 */
final class RecordingViews {

    private RecordingViews() {
    }

    static final class Feed implements MoodsNewsFeedContract.View {
        MoodsNewsFeedResponse response;
        List<MoodsContentModel> uploads;
        int errors;

        @Override
        public void showNewsFeed(MoodsNewsFeedResponse response) {
            this.response = response;
        }

        @Override
        public void setUploadList(List<MoodsContentModel> uploadList) {
            uploads = uploadList;
        }

        @Override
        public void showLoadingItem() {
        }

        @Override
        public void onPostEventResult(int errorId, MoodsPostEventResultModel result) {
        }

        @Override
        public void setFeedSubscription(Subscription subscription) {
            subscription.unsubscribe();
        }

        @Override
        public void showError() {
            errors++;
        }

        List<MoodsActivityModel> merged;
        int added;

        @Override
        public void showUpdatedNewsFeed(List<MoodsActivityModel> feeds, String latest, String last, boolean append, int insertAt) {
            merged = feeds;
            added = append ? insertAt : 0;
        }

        List<String> texts() {
            List<String> texts = new ArrayList<>();
            if (response != null && response.getMoodsActivityModel() != null) {
                for (MoodsActivityModel model : response.getMoodsActivityModel()) {
                    texts.add(model.getPost().getData().getMoodsBodyModel().getTxt());
                }
            }
            return texts;
        }
    }

    static final class Post implements MoodsPostContract.View {
        int sent;
        int failed;
        MoodsContentModel submitted;

        @Override
        public void submitPost(MoodsContentModel data) {
            submitted = data;
        }

        @Override
        public void onMediaRemoved(int position) {
        }

        @Override
        public void showSuccessCreatePost() {
            sent++;
        }

        @Override
        public void showFailedCreatePost() {
            failed++;
        }

        @Override
        public void openStickerGallery() {
        }
    }

    static final class ViewPost implements MoodsViewPostContract.View, MoodsExpressionContract.View {
        MoodsViewPostPresenter presenter;
        MoodsActivityModel shown;
        String error;
        String addedCommentId;
        long failedRow = -1;
        MoodsEmoteResponse emote;
        String emoteId;
        int emoteErrors;

        @Override
        public void closeView() {
        }

        @Override
        public void showPost(String groupName, MoodsPostModel post, List<MoodsCommentListModel> comments, int commentCount,
                             int position, String postId, MoodsActivityModel activityModel) {
            shown = activityModel;
        }

        @Override
        public void showPostError(String error) {
            this.error = error;
        }

        @Override
        public void showTooManyAttempts() {
        }

        @Override
        public void onCommentFailed(String postId, long rowId, MoodsCommentResponse commentResponse) {
            failedRow = rowId;
        }

        @Override
        public void onCommentAdded(String commentData, String commentId) {
            addedCommentId = commentId;
        }

        @Override
        public void onCommentUpdated(String commentData, String commentId) {
        }

        @Override
        public void reloadPost() {
        }

        @Override
        public void showComments(List<MoodsCommentListModel> comments, MoodsPostModel post, MoodsActivityModel activityModel,
                                 String postId, int position, int commentCount) {
        }

        @Override
        public void onEmoteSuccess(int position, MoodsEmoteResponse emoteResponse, String emoteId) {
            emote = emoteResponse;
            this.emoteId = emoteId;
        }

        @Override
        public void onEmoteError(int position, MoodsEmoteResponse emoteResponse) {
            emoteErrors++;
        }

        @Override
        public void onEmoteRemoved(int position, MoodsEmoteResponse emoteResponse) {
            emote = emoteResponse;
            emoteId = "0";
        }

        List<String> comments() {
            List<String> texts = new ArrayList<>();
            if (shown != null && shown.getCommentList() != null) {
                for (MoodsCommentListModel comment : shown.getCommentList()) {
                    texts.add(comment.getData().getMoodsBodyModel().getTxt());
                }
            }
            return texts;
        }
    }

    static final class Emotes implements MoodsViewEmoteContract.View {
        List<MoodsViewEmoteList> all;
        List<MoodsViewEmoteList> laugh;

        @Override
        public void showEmoteLists(List<MoodsViewEmoteList> allEmotes, List<MoodsViewEmoteList> heartOnly,
                                   List<MoodsViewEmoteList> smileOnly, List<MoodsViewEmoteList> laughOnly,
                                   List<MoodsViewEmoteList> sadOnly, List<MoodsViewEmoteList> wowOnly) {
            all = allEmotes;
            laugh = laughOnly;
        }

        @Override
        public void showError() {
        }
    }

    static final class UpdateComment implements MoodsUpdateCommentContract.View {
        MoodsCommentResponse updated;
        String pending;

        @Override
        public void onCommentUpdated(String content, MoodsCommentResponse response) {
            updated = response;
        }

        @Override
        public void savePendingComment(String postId, String content, String commentId) {
            pending = content;
        }
    }

    static final class Remove implements MoodsRemoveContract.View {
        Object removed;
        int failed;

        @Override
        public void onRemoveSuccess(Object removeResponse) {
            removed = removeResponse;
        }

        @Override
        public void showRemovingDialog() {
        }

        @Override
        public void onRemoveFailed() {
            failed++;
        }
    }

    static final class UserWall implements MoodsUserWallContract.View {
        MoodsUserWallResponse wall;
        int failed;

        @Override
        public void showWall(MoodsUserWallResponse response) {
            wall = response;
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void onLoadFailed() {
            failed++;
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void showContents(List<MoodsContentModel> contents) {
        }

        @Override
        public void onPostSaved() {
        }

        @Override
        public void onPostDeleted() {
        }

        @Override
        public void showActivities(List<MoodsActivityModel> activities, String template, String message) {
        }

        @Override
        public void showPostEventResult(int position, MoodsPostEventResultModel result) {
        }

        @Override
        public void onPostShared() {
        }
    }

    static final class Notifications implements MoodsNotificationContract.View {
        MoodsNotificationInqResponse response;
        int errors;

        @Override
        public void handleResponse(MoodsNotificationInqResponse response) {
            this.response = response;
        }

        @Override
        public void showError() {
            errors++;
        }

        @Override
        public void showEmptyState() {
        }

        @Override
        public void showNotifications(List<MoodsNotificationInfoModel> notifications) {
        }

        @Override
        public void loadNextPage() {
        }
    }

    static final class GroupInfo implements MoodsGroupInfoContract.View {
        MoodsCreateGroupResponse created;
        MoodsUpdateGroupResponse updated;
        boolean left;
        String error;

        @Override
        public void showGroupMember(MoodsGroupMember member, List<String> memberNumbers, RelativeLayout memberLayout,
                                    boolean isAdminList, boolean insertInAdminList) {
        }

        @Override
        public void showCreatedGroup(MoodsCreateGroupResponse response, String name, String desc, String img) {
            created = response;
        }

        @Override
        public void createOrUpdateGroup(String groupImgPath) {
        }

        @Override
        public void removeMemberView(MoodsGroupMember member, String tag, boolean isLeave) {
        }

        @Override
        public void demoteAdmin(MoodsGroupMember member, String tag) {
        }

        @Override
        public void initAdminView(boolean isAdmin) {
        }

        @Override
        public void showUpdatedGroup(MoodsUpdateGroupResponse response) {
            updated = response;
        }

        @Override
        public void showError(String tag) {
            error = tag;
        }

        @Override
        public void showSnackError() {
        }

        @Override
        public void showGroupSettings(MoodsGroupSettingsResponse response) {
        }

        @Override
        public void submitGroupSettings() {
        }

        @Override
        public void showCreateError() {
            error = "general";
        }

        @Override
        public void showLeftGroup() {
            left = true;
        }
    }
}
