/*
 * View callbacks for an updated comment with its MoodsCommentResponse, and for saving a pending
 * comment by post id and comment id.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsCommentResponse;

public interface MoodsUpdateCommentContract {

    interface View {

        void onCommentUpdated(String content, MoodsCommentResponse response);

        void savePendingComment(String postId, String content, String commentId);
    }
}
