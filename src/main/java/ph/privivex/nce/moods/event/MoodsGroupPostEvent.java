/*
 * Tells screens that a group's latest post changed, with every field public final and fixed when
 * the event is built. It carries the post as it was and the group model as it is now, whose
 * getPost gives the new post; messageKey is only stored.
 */
package ph.privivex.nce.moods.event;

import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.model.MoodsPostModel;

/**
 * The latest post of a group changed. state as in MoodsPostEvent; postPosition is the group's row.
 */
public class MoodsGroupPostEvent {

    public final int publisher;
    public final int state;
    public final int postPosition;
    public final MoodsPostModel oldMoodsPostModel;
    public final MoodsGroupModel moodsGroupModel;
    public final String messageKey;

    public MoodsGroupPostEvent(int publisher, int state, int postPosition, MoodsPostModel oldMoodsPostModel,
                               MoodsGroupModel moodsGroupModel, String messageKey) {
        this.publisher = publisher;
        this.state = state;
        this.postPosition = postPosition;
        this.oldMoodsPostModel = oldMoodsPostModel;
        this.moodsGroupModel = moodsGroupModel;
        this.messageKey = messageKey;
    }
}
