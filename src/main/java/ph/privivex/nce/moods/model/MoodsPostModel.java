/*
 * Holds one post as Gson reads it: ids for the post, its user and its group, the author's names
 * and photo URL, a content object under data, a broadcast number, comment and emote counts and two
 * timestamps. Content is the only field without a plain setter. setData takes a JSON string and
 * parses it into a MoodsDataModel, so a value set that way is a freshly built object rather than
 * one handed in.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsPostModel {

    @SerializedName("id")
    private String id;
    @SerializedName("user")
    private String user;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("photo_url")
    private String photoUrl;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("data")
    private MoodsDataModel data;
    /**
     * broadcast is an int, not a boolean, and Gson stores the JSON number as it is.
     */
    @SerializedName("broadcast")
    private int broadcast;
    @SerializedName("comment_count")
    private int commentCount;
    @SerializedName("emote_count")
    private int emoteCount;
    /**
     * Both timestamps are longs, so values beyond the int range fit.
     */
    @SerializedName("created_ts")
    private long createdTs;
    @SerializedName("updated_ts")
    private long updatedTs;

    /**
     * Takes the data as the JSON of a content model, e.g. after an edit.
     */
    public void setData(String json) {
        // Parses with a new Gson. Malformed JSON makes Gson throw JsonSyntaxException before data
        // is assigned, so the old value stays. A null or empty string makes fromJson return null,
        // which sets data to null.
        this.data = new Gson().fromJson(json, MoodsDataModel.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns the parsed object; with no setter that takes a MoodsDataModel, replacing it means
     * passing its JSON to setData.
     */
    public MoodsDataModel getData() {
        return data;
    }

    public int getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(int broadcast) {
        this.broadcast = broadcast;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getEmoteCount() {
        return emoteCount;
    }

    public void setEmoteCount(int emoteCount) {
        this.emoteCount = emoteCount;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    @Override
    public String toString() {
        // Prints data as a nested object under its key, next to the other annotated fields.
        return new Gson().toJson(this);
    }
}
