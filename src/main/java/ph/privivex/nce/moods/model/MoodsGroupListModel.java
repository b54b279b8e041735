/*
 * Reads a list of groups from JSON along with a status, error text and a last_id string.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsGroupListModel {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    /**
     * Kept as the server's text; nothing here parses or compares it.
     */
    @SerializedName("last_id")
    private String lastId;
    /**
     * The singular key group holds the whole array, and a missing key leaves the list null rather
     * than empty.
     */
    @SerializedName("group")
    private List<MoodsGroupModel> group;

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

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public List<MoodsGroupModel> getGroup() {
        return group;
    }

    public void setGroup(List<MoodsGroupModel> group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
