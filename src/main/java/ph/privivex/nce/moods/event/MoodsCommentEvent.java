/*
 * Carries one comment change from the screen that made it to any listener as a fixed message,
 * since every field is public final and set once here. It holds the post model from before the
 * change and after it, with the comment list, so a receiver has both states together.
 */
package ph.privivex.nce.moods.event;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;

/**
 * A comment was changed. publisher is the screen (0 main, 1 view post, 2 user wall) and state
 * what happened (1 added or edited, 2 removed).
 */
public class MoodsCommentEvent {

    public final int publisher;
    public final int state;
    public final int postPosition;
    public final int commentPosition;
    public final String postId;
    public final MoodsActivityModel oldMoodsActivityModel;
    public final MoodsActivityModel moodsActivityModel;
    /**
     * The list reference is stored as passed, not copied, so any later change to it by the sender
     * is seen by every receiver holding this event.
     */
    public final List<MoodsCommentListModel> comments;

    public MoodsCommentEvent(int publisher, int state, int postPosition, int commentPosition, String postId,
                             MoodsActivityModel oldMoodsActivityModel, MoodsActivityModel moodsActivityModel,
                             List<MoodsCommentListModel> comments) {
        this.publisher = publisher;
        this.state = state;
        this.postPosition = postPosition;
        this.commentPosition = commentPosition;
        this.postId = postId;
        this.oldMoodsActivityModel = oldMoodsActivityModel;
        this.moodsActivityModel = moodsActivityModel;
        this.comments = comments;
    }
}
