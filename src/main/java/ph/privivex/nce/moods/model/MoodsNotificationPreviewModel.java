/*
 * Holds a notification preview as Gson reads it: a user string, a first and last name, a member
 * count and a nested content object under data.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsNotificationPreviewModel {

    @SerializedName("user")
    private String user;
    /**
     * These fields keep the snake_case key names, and their accessors carry the underscores too.
     */
    @SerializedName("first_name")
    private String first_name;
    @SerializedName("last_name")
    private String last_name;
    /**
     * member_count is stored as a String, so any arithmetic needs parsing first and must handle
     * null.
     */
    @SerializedName("member_count")
    private String member_count;
    @SerializedName("data")
    private MoodsDataModel data;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getMember_count() {
        return member_count;
    }

    public void setMember_count(String member_count) {
        this.member_count = member_count;
    }

    public MoodsDataModel getData() {
        return data;
    }

    public void setData(MoodsDataModel data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
