/*
 * Carries the reply to a post call: a status, an error text, a post id, an activity entry and a
 * group record, which Gson reads from their annotated keys.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsPostResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    /**
     * post_id, activity and group each stay null when the reply leaves them out, for example a
     * reply carrying only status and error.
     */
    @SerializedName("post_id")
    private String postId;
    @SerializedName("activity")
    private MoodsActivityModel activity;
    @SerializedName("group")
    private MoodsGroupModel group;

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

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public MoodsActivityModel getActivity() {
        return activity;
    }

    public void setActivity(MoodsActivityModel activity) {
        this.activity = activity;
    }

    public MoodsGroupModel getGroup() {
        return group;
    }

    public void setGroup(MoodsGroupModel group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
