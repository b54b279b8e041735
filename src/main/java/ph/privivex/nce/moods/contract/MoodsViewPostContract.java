/*
 * View callbacks for a single post. showPost and showComments both carry the post model, its
 * comments, the comment count, a position, the post id and the MoodsActivityModel. Comment results
 * arrive separately, as added, updated or failed.
 */
package ph.privivex.nce.moods.contract;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsPostModel;

public interface MoodsViewPostContract {

    interface View {

        void closeView();

        void showPost(String groupName, MoodsPostModel post, List<MoodsCommentListModel> comments, int commentCount,
                      int position, String postId, MoodsActivityModel activityModel);

        void showPostError(String error);

        void showTooManyAttempts();

        /**
         * rowId is a long, the same type of local row id that
         * MoodsDatabaseVariable.setCommentFailed takes and that insertPendingComment emits.
         */
        void onCommentFailed(String postId, long rowId, MoodsCommentResponse commentResponse);

        void onCommentAdded(String commentData, String commentId);

        void onCommentUpdated(String commentData, String commentId);

        void reloadPost();

        void showComments(List<MoodsCommentListModel> comments, MoodsPostModel post, MoodsActivityModel activityModel,
                          String postId, int position, int commentCount);
    }
}
