/*
 * Carries the reply to a group update: a status number and an error text, read by Gson, with
 * status 0 and error null when the keys are absent.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsUpdateGroupResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;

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

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
