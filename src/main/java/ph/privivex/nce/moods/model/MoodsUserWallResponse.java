/*
 * Holds one page of a user-wall reply: a status and error text, two string markers under
 * first_wall and last_wall, and the activity entries under the key wall. Gson fills it by the
 * annotated keys. If wall is missing, the list stays null rather than empty, so callers must check
 * it before iterating.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsUserWallResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    @SerializedName("first_wall")
    private String firstWall;
    @SerializedName("last_wall")
    private String lastWall;
    /**
     * The Java name differs from the JSON key wall, so the field can be renamed freely but the
     * annotation string must keep matching the reply.
     */
    @SerializedName("wall")
    private List<MoodsActivityModel> moodsActivityModel;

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

    public String getFirstWall() {
        return firstWall;
    }

    public void setFirstWall(String firstWall) {
        this.firstWall = firstWall;
    }

    public String getLastWall() {
        return lastWall;
    }

    public void setLastWall(String lastWall) {
        this.lastWall = lastWall;
    }

    public List<MoodsActivityModel> getMoodsActivityModel() {
        return moodsActivityModel;
    }

    public void setMoodsActivityModel(List<MoodsActivityModel> moodsActivityModel) {
        this.moodsActivityModel = moodsActivityModel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
