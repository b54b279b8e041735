package ph.privivex.nce.moods.presenter;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsUpdateCommentContract;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

/**
 * Answers for an edited comment; the edit itself is sent by the dialog through moodsService.
 */
public class MoodsUpdateCommentPresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsUpdateCommentContract.View view;

    public MoodsUpdateCommentPresenter(MoodsUpdateCommentContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    public final void onCommentUpdated(String content, MoodsCommentResponse response) {
        view.onCommentUpdated(content, response);
    }

    /**
     * The edit did not reach the server (status -1) or was refused: it is kept to be sent again.
     */
    public final void onUpdateCommentFailed(String text, String commentId, String postId, int status) {
        view.savePendingComment(commentId, text, postId);
    }
}
