/*
 * Asks a wall screen to fill itself again. It names the wall by kind and id, plus the owner, post
 * id and activity model involved; every field is final and set only here.
 */
package ph.privivex.nce.moods.event;

import ph.privivex.nce.moods.model.MoodsActivityModel;

/**
 * A wall has to be filled again after its pending posts were dropped.
 */
public class MoodsRepopulateEvent {

    public static final int OWN_WALL = 0;
    public static final int OTHER_WALL = 1;

    /**
     * Meant to hold OWN_WALL or OTHER_WALL; the constructor takes any int.
     */
    public final int wall;
    public final String wallId;
    public final String ownerId;
    public final String postId;
    public final MoodsActivityModel activityModel;

    public MoodsRepopulateEvent(int wall, String wallId, String ownerId, String postId, MoodsActivityModel activityModel) {
        this.wall = wall;
        this.wallId = wallId;
        this.ownerId = ownerId;
        this.postId = postId;
        this.activityModel = activityModel;
    }
}
