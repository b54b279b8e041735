/*
 * Holds one type code telling listeners whether to update or reload the notification list, and
 * collects the string names used to put and read Moods notification data.
 */
package ph.privivex.nce.moods.event;

/**
 * The Moods notification list has to be updated or reloaded. The keys name the extras of a Moods
 * notification intent.
 */
public class MoodsNotificationEvent {

    public static final int TYPE_UPDATE = 0;
    public static final int TYPE_RELOAD = 1;

    /**
     * Each extra must be read back under exactly the name it was put under. Renaming a value here
     * leaves intents already built with the old name unreadable under the new one.
     */
    public static final String INTENT_EXTRA_DATA = "moods_data";
    public static final String INTENT_EXTRA_DIRECTTYPE = "moods_direct_type";
    public static final String INTENT_EXTRA_NAME = "moods_name";
    public static final String INTENT_EXTRA_ACTION = "moods_action";
    public static final String INTENT_EXTRA_GROUP_ID = "moods_group_id";
    public static final String INTENT_EXTRA_TYPE = "moods_type";
    public static final String INTENT_EXTRA_FEED_ID = "moods_feed_id";
    public static final String INTENT_EXTRA_MESSAGE = "moods_message";
    public static final String INTENT_EXTRA_POST_PHONNUMBER = "moods_post_phone_number";
    public static final String INTENT_EXTRA_POST_NAME = "moods_post_name";

    /**
     * These values are unprefixed camelCase names, unlike the moods_ intent extras above, so no
     * name from one set equals a name from the other.
     */
    public static final String KEY_POST_ID = "postId";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_NAME = "groupName";
    public static final String KEY_GROUP_DESC = "groupDesc";
    public static final String KEY_GROUP_IMAGE = "groupImg";
    public static final String KEY_NOTIF_ID = "notifId";
    public static final String KEY_READ_NOTIF = "readNotif";
    public static final String KEY_NOTIF_TEXT = "notifText";
    public static final String KEY_SOURCE_TYPE = "sourceType";
    public static final String KEY_SOURCE_ID = "sourceId";

    /**
     * Meant to be TYPE_UPDATE or TYPE_RELOAD, though the constructor accepts any int.
     */
    public final int type;

    public MoodsNotificationEvent(int type) {
        this.type = type;
    }
}
