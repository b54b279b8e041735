package ph.privivex.nce.moods.event;

import ph.privivex.nce.moods.model.MoodsCommentResponse;

/**
 * Something has to be sent again: a deleted pending post, an edited comment or a new comment.
 */
public class MoodsRetryEvent {

    public static final int DELETE = 0;
    public static final int UPDATE_COMMENT = 1;
    public static final int TYPE_COMMENT = 2;

    public final int type;
    public final String id;
    public final String itemId;
    public final String content;
    public final MoodsCommentResponse response;

    public MoodsRetryEvent(int type, String id, String itemId, String content, MoodsCommentResponse response) {
        this.type = type;
        this.id = id;
        this.itemId = itemId;
        this.content = content;
        this.response = response;
    }
}
