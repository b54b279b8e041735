/*
 * View callbacks that pass on a comment event with its post id, text and MoodsCommentResponse, or
 * that deliver a MoodsPostResponse or a post error.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsPostResponse;

public interface MoodsRetryCommentContract {

    interface View {

        void postCommentEvent(String postId, String comment, MoodsCommentResponse response, boolean isComment);

        void onPostResponse(MoodsPostResponse response);

        void showPostError();
    }
}
