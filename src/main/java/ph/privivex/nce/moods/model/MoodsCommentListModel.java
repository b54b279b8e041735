/*
 * Describes one comment as the server sends it: the author's user value and names, a photo, the
 * content under data, and created and updated times, each as a string and a long timestamp. Gson
 * fills every field directly, including data as a nested object. setData is for callers that hold
 * the content as JSON text instead.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsCommentListModel {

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
    /**
     * There is no plain setter for this field. Gson assigns it by reflection, and other code can
     * replace it only through setData with JSON text.
     */
    @SerializedName("data")
    private MoodsDataModel data;
    @SerializedName("created")
    private String created;
    /**
     * A missing created_ts reads as 0 while created may still hold text, because the two keys are
     * read separately.
     */
    @SerializedName("created_ts")
    private long createdTs;
    @SerializedName("updated")
    private String updated;
    @SerializedName("updated_ts")
    private long updatedTs;

    /**
     * Takes the data as the JSON of a content model.
     */
    public void setData(String json) {
        // Parses with a new Gson on each call into MoodsDataModel, whose body key holds the same
        // MoodsBodyModel as MoodsContentModel's body, so JSON in either shape fits. Malformed text
        // throws JsonSyntaxException before the assignment, leaving the old data in place.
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

    public MoodsDataModel getData() {
        return data;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
