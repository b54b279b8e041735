/*
 * Describes one group change as a type code plus the data for it. Both constructors set state to
 * the same value as type, so the two fields never differ. One constructor carries the group before
 * and after the change, and the other carries a list of numbers and one string; each leaves the
 * other's fields null.
 */
package ph.privivex.nce.moods.event;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsGroupModel;

/**
 * A group changed. The senders' names and the receivers' names of the same change share a value.
 */
public class MoodsGroupEvent {

    public static final int STATE_REFRESH = 0;
    public static final int GROUP_CREATED = 1;
    /**
     * Aliases share values with their senders' names, so two of them can never both be case labels
     * in one switch, because Java rejects duplicate case values.
     */
    public static final int STATE_ADDED = GROUP_CREATED;
    public static final int GROUP_UPDATED = 2;
    public static final int STATE_UPDATED = GROUP_UPDATED;
    public static final int TYPE_GROUP_UPDATED = GROUP_UPDATED;
    public static final int MEMBERS_ADDED = 3;
    public static final int TYPE_MEMBERS_SELECTED = MEMBERS_ADDED;
    public static final int NAME_UPDATED = 4;
    public static final int ACTION_RENAME = NAME_UPDATED;
    public static final int DESCRIPTION_UPDATED = 5;
    public static final int ACTION_EDIT_DESCRIPTION = DESCRIPTION_UPDATED;
    public static final int PHOTO_UPDATED = 6;
    public static final int DELETE_PHOTO = 7;
    public static final int TYPE_SETTINGS_SET = 8;

    public final int type;
    public final int state;
    public MoodsGroupModel targetGroupModel;
    public MoodsGroupModel groupModel;
    public List<String> numbers;
    public String value;
    public String photoPath;

    public MoodsGroupEvent(int type, MoodsGroupModel targetGroupModel, MoodsGroupModel groupModel) {
        this.type = type;
        this.state = type;
        this.targetGroupModel = targetGroupModel;
        this.groupModel = groupModel;
    }

    public MoodsGroupEvent(int type, List<String> numbers, String value) {
        this.type = type;
        this.state = type;
        this.numbers = numbers;
        this.value = value;
        // The one string fills both value and photoPath, so a photo path and a new name or
        // description are read as the same text.
        this.photoPath = value;
    }
}
