package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.presenter.MoodsUpdateCommentPresenter;
import ph.privivex.nce.moods.util.MoodsStringUtil;

import rx.Observer;

/**
 * Answer to an edited comment; a comment the server did not take is kept for a later retry.
 */
public class MoodsServiceImpl$10 implements Observer<MoodsCommentResponse> {

    final MoodsServiceImpl this$0;
    final MoodsUpdateCommentPresenter val$presenter;
    final MoodsContentModel val$contentModel;
    final String val$postId;
    final String val$commentId;

    public MoodsServiceImpl$10(MoodsServiceImpl service, MoodsUpdateCommentPresenter presenter,
                               MoodsContentModel contentModel, String postId, String commentId) {
        this.this$0 = service;
        this.val$presenter = presenter;
        this.val$contentModel = contentModel;
        this.val$postId = postId;
        this.val$commentId = commentId;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        val$presenter.onUpdateCommentFailed(text(), val$postId, val$commentId, -1);
    }

    @Override
    public void onNext(MoodsCommentResponse response) {
        if (response.getStatus() == 200) {
            val$presenter.onCommentUpdated(val$contentModel.toString(), response);
        } else {
            val$presenter.onUpdateCommentFailed(text(), val$postId, val$commentId, response.getStatus());
        }
    }

    private String text() {
        String txt = val$contentModel.getBody() != null ? val$contentModel.getBody().getTxt() : "";
        try {
            return MoodsStringUtil.decode(txt);
        } catch (IllegalArgumentException e) {
            return txt;
        }
    }
}
