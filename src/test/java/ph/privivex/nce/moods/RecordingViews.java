package ph.privivex.nce.moods;

import java.util.List;

import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsPostContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;

/**
 * Views of the Moods contracts that keep what their presenters tell them, in place of the screens,
 * for the presenter rules that no screen shows: a picture upload the file store refused, a comment
 * on a post removed meanwhile, a missing post.
 */
final class RecordingViews {

    private RecordingViews() {
    }

    static final class Post implements MoodsPostContract.View {
        int failed;

        @Override
        public void submitPost(MoodsContentModel data) {
        }

        @Override
        public void onMediaRemoved(int position) {
        }

        @Override
        public void showSuccessCreatePost() {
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
        long failedRow = -1;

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
        }

        @Override
        public void onEmoteError(int position, MoodsEmoteResponse emoteResponse) {
        }

        @Override
        public void onEmoteRemoved(int position, MoodsEmoteResponse emoteResponse) {
        }
    }
}
