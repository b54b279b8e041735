/*
 * Wraps a post body under the JSON key body, the same shape MoodsDataModel reads, so one body fits
 * both types.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsContentModel {

    @SerializedName("body")
    private MoodsBodyModel body;

    public MoodsBodyModel getBody() {
        return body;
    }

    public void setBody(MoodsBodyModel body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
