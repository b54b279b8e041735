/*
 * Holds a group-settings reply as Gson reads it. It carries a numeric status, an error text and
 * two settings objects, one under the JSON key global and one under user. Gson fills each field by
 * its SerializedName key, so a key missing from the JSON leaves status at 0 and the other fields
 * null.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsGroupSettingsResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    @SerializedName("global")
    private MoodsSetGroupSettingsModel global;
    @SerializedName("user")
    private MoodsSetGroupSettingsModel user;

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

    public MoodsSetGroupSettingsModel getGlobal() {
        return global;
    }

    public void setGlobal(MoodsSetGroupSettingsModel global) {
        this.global = global;
    }

    public MoodsSetGroupSettingsModel getUser() {
        return user;
    }

    public void setUser(MoodsSetGroupSettingsModel user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Gson leaves out null fields by default, so a reply with no error prints without the
        // error key.
        return new Gson().toJson(this);
    }
}
