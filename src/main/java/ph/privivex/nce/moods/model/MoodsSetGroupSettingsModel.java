/*
 * Holds two group settings as ints under the upper-case keys ALLOW_MEMBERS_TO_POST and
 * SILENCE_GROUP, and can build a reduced JSON object that carries only SILENCE_GROUP. It
 * implements Serializable, so it can be put whole into a Bundle or Intent.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MoodsSetGroupSettingsModel implements Serializable {

    @SerializedName("ALLOW_MEMBERS_TO_POST")
    private int ALLOW_MEMBERS_TO_POST;
    @SerializedName("SILENCE_GROUP")
    private int SILENCE_GROUP;

    /**
     * The settings a member who is not an admin may change: only the own silencing.
     */
    public JsonObject toUnfollowGroup() {
        // Builds a fresh JsonObject on each call; with SILENCE_GROUP at 1 the result is
        // {"SILENCE_GROUP":1}, and ALLOW_MEMBERS_TO_POST is left out.
        JsonObject settings = new JsonObject();
        settings.addProperty("SILENCE_GROUP", SILENCE_GROUP);
        return settings;
    }

    public int getALLOW_MEMBERS_TO_POST() {
        return ALLOW_MEMBERS_TO_POST;
    }

    public void setALLOW_MEMBERS_TO_POST(int ALLOW_MEMBERS_TO_POST) {
        this.ALLOW_MEMBERS_TO_POST = ALLOW_MEMBERS_TO_POST;
    }

    public int getSILENCE_GROUP() {
        return SILENCE_GROUP;
    }

    public void setSILENCE_GROUP(int SILENCE_GROUP) {
        this.SILENCE_GROUP = SILENCE_GROUP;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
