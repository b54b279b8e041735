package ph.privivex.nce.moods.event;

import ph.privivex.nce.moods.model.MoodsActivityModel;

/**
 * A post was changed somewhere. publisher tells which screen sent it (0 news feed, 1 view post,
 * 2 user wall, 3 none, 4 group wall) and state what happened (0 reload, 1 edited, 2 deleted,
 * 3 commented, 4 remove failed, 5 gone from the server).
 */
public class MoodsPostEvent {

    public final int publisher;
    public final int state;
    public final int postPosition;
    public final String postId;
    public final MoodsActivityModel oldMoodsActivityModel;
    public final MoodsActivityModel moodsActivityModel;

    public MoodsPostEvent(int publisher, int state, int postPosition, String postId,
                          MoodsActivityModel oldMoodsActivityModel, MoodsActivityModel moodsActivityModel) {
        this.publisher = publisher;
        this.state = state;
        this.postPosition = postPosition;
        this.postId = postId;
        this.oldMoodsActivityModel = oldMoodsActivityModel;
        this.moodsActivityModel = moodsActivityModel;
    }
}
