/*
 * Reads the reply to a group creation: an int status, error text and the new group's id.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsCreateGroupResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    /**
     * The field and its accessors keep the underscore name group_id, so callers must use
     * getGroup_id and setGroup_id.
     */
    @SerializedName("group_id")
    private String group_id;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
