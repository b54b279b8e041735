/*
 * Holds one notification entry as Gson reads it. It carries ids for the notification, its source,
 * post and group, plus the group title, description and photo URL, an alert text, read values, a
 * count under others, a creation timestamp, three member records and a preview object. Each field
 * maps to a snake_case key through SerializedName, so Java names can change without changing the
 * wire format, but the annotation strings cannot. Missing keys leave numbers at 0 and strings and
 * objects null. Gson builds the nested MoodsGroupMember and MoodsNotificationPreviewModel values
 * from the same JSON tree.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsNotificationInfoModel {

    @SerializedName("notif_id")
    private String notifId;
    @SerializedName("source_id")
    private String sourceId;
    @SerializedName("source_type")
    private String sourceType;
    /**
     * Unlike the fields around it, this field keeps the snake_case name of its key, and its
     * accessors follow that name as getParent_type and setParent_type.
     */
    @SerializedName("parent_type")
    private String parent_type;
    @SerializedName("post_id")
    private String postId;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_title")
    private String groupTitle;
    @SerializedName("group_description")
    private String groupDescription;
    @SerializedName("group_photo_url")
    private String groupPhotoUrl;
    @SerializedName("alert")
    private String alert;
    /**
     * read_notif is kept as text and read_status as a number; they come from separate keys and
     * nothing here keeps them in step.
     */
    @SerializedName("read_notif")
    private String readNotif;
    @SerializedName("read_status")
    private int readStatus;
    @SerializedName("others")
    private int others;
    /**
     * A long holds values beyond 2147483647, the int limit, without overflow.
     */
    @SerializedName("created_ts")
    private long createdTs;
    /**
     * first, second and post_owner are each a full member record, and each is null when its key is
     * absent.
     */
    @SerializedName("first")
    private MoodsGroupMember first;
    @SerializedName("second")
    private MoodsGroupMember second;
    @SerializedName("post_owner")
    private MoodsGroupMember post_owner;
    /**
     * The preview is parsed into its own model, which has its own nested data object.
     */
    @SerializedName("preview")
    private MoodsNotificationPreviewModel preview;

    public String getNotifId() {
        return notifId;
    }

    public void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getParent_type() {
        return parent_type;
    }

    public void setParent_type(String parent_type) {
        this.parent_type = parent_type;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public String getGroupPhotoUrl() {
        return groupPhotoUrl;
    }

    public void setGroupPhotoUrl(String groupPhotoUrl) {
        this.groupPhotoUrl = groupPhotoUrl;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getReadNotif() {
        return readNotif;
    }

    public void setReadNotif(String readNotif) {
        this.readNotif = readNotif;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getOthers() {
        return others;
    }

    public void setOthers(int others) {
        this.others = others;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public MoodsGroupMember getFirst() {
        return first;
    }

    public void setFirst(MoodsGroupMember first) {
        this.first = first;
    }

    public MoodsGroupMember getSecond() {
        return second;
    }

    public void setSecond(MoodsGroupMember second) {
        this.second = second;
    }

    public MoodsGroupMember getPost_owner() {
        return post_owner;
    }

    public void setPost_owner(MoodsGroupMember post_owner) {
        this.post_owner = post_owner;
    }

    public MoodsNotificationPreviewModel getPreview() {
        return preview;
    }

    public void setPreview(MoodsNotificationPreviewModel preview) {
        this.preview = preview;
    }

    @Override
    public String toString() {
        // Serializes through the field annotations, so the printed keys match the incoming JSON
        // keys and null fields are dropped.
        return new Gson().toJson(this);
    }
}
