/*
 * Holds one page of a news-feed reply: a status and error text, two string markers under
 * first_feed and last_feed, and the activity entries under the key feed. Gson fills it by the
 * annotated keys. If feed is missing, the list stays null rather than empty, so callers must check
 * it before iterating.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsNewsFeedResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    @SerializedName("first_feed")
    private String firstFeed;
    @SerializedName("last_feed")
    private String lastFeed;
    /**
     * The Java name differs from the JSON key feed, so the field can be renamed freely but the
     * annotation string must keep matching the reply.
     */
    @SerializedName("feed")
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

    public String getFirstFeed() {
        return firstFeed;
    }

    public void setFirstFeed(String firstFeed) {
        this.firstFeed = firstFeed;
    }

    public String getLastFeed() {
        return lastFeed;
    }

    public void setLastFeed(String lastFeed) {
        this.lastFeed = lastFeed;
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
