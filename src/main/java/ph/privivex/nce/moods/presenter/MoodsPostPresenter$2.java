package ph.privivex.nce.moods.presenter;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;

import rx.Subscriber;
import rx.Subscription;

/**
 * The files of an edited post are stored: the edit is sent with their file ids in place of the
 * local media.
 */
public class MoodsPostPresenter$2 implements MoodsUploadResultCallback {

    final MoodsPostPresenter this$0;
    final int val$listCount;
    final List<MoodsMediaModel> val$newMedia;
    final long val$dbPostId;
    final String val$groupId;
    final String val$txt;
    final MoodsSourceContentModel val$sourceContent;
    final String val$postId;
    final String val$mediaJson;
    final List<String> fids = new ArrayList<>();
    boolean failed;

    public MoodsPostPresenter$2(MoodsPostPresenter presenter, int listCount, List<MoodsMediaModel> newMedia,
                                long dbPostId, String groupId, String txt, MoodsSourceContentModel sourceContent,
                                String postId, String mediaJson) {
        this.this$0 = presenter;
        this.val$listCount = listCount;
        this.val$newMedia = newMedia;
        this.val$dbPostId = dbPostId;
        this.val$groupId = groupId;
        this.val$txt = txt;
        this.val$sourceContent = sourceContent;
        this.val$postId = postId;
        this.val$mediaJson = mediaJson;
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
        MoodsPostPresenter.release(val$dbPostId);
        List<MoodsMediaModel> media = MoodsPostPresenter.withUploadedFids(val$mediaJson, fids);
        Subscription subscription = this$0.updatePost(val$dbPostId, val$groupId, val$txt, val$sourceContent, media,
                String.valueOf(media), val$postId);
        MoodsPostPresenter.keep(val$dbPostId, subscription);
    }

    @Override
    public void onUploadFailed() {
        if (!failed) {
            failed = true;
            this$0.onPostFailed(val$dbPostId);
        }
    }
}
