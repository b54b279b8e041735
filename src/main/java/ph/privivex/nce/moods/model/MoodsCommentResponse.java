/*
 * Reads the server's answer to a comment request: a numeric status and error text, then the
 * comment id and its created and updated times as string and long pairs. Gson sets the fields from
 * the JSON keys, and the setters can change them afterwards.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsCommentResponse {

    /**
     * This status is an int, while MoodsTable keeps status as a String, so the two cannot be
     * compared directly.
     */
    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    @SerializedName("comment_id")
    private String commentId;
    @SerializedName("created")
    private String created;
    /**
     * The timestamps are primitive longs, so a missing one reads as 0 rather than null; check for
     * 0 before treating a value as a real time.
     */
    @SerializedName("created_ts")
    private long createdTs;
    @SerializedName("updated")
    private String updated;
    @SerializedName("updated_ts")
    private long updatedTs;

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

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
