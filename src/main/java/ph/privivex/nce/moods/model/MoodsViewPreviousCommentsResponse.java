/*
 * Gson data object for the answer to a previous-comments request. It holds an int status, an error
 * text, the first_comment and last_comment strings and a list of comment models, each read from
 * the JSON key named in its SerializedName annotation, and has no logic beyond getters, setters
 * and a JSON toString.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsViewPreviousCommentsResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("error")
    private String error;
    @SerializedName("first_comment")
    private String firstComment;
    @SerializedName("last_comment")
    private String lastComment;
    @SerializedName("comment_list")
    private List<MoodsCommentListModel> commentList;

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

    public String getFirstComment() {
        return firstComment;
    }

    public void setFirstComment(String firstComment) {
        this.firstComment = firstComment;
    }

    public String getLastComment() {
        return lastComment;
    }

    public void setLastComment(String lastComment) {
        this.lastComment = lastComment;
    }

    public List<MoodsCommentListModel> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<MoodsCommentListModel> commentList) {
        this.commentList = commentList;
    }

    @Override
    public String toString() {
        // A fresh Gson writes the fields under their SerializedName keys, so the printed form
        // matches the wire format; by Gson's default, null fields are left out.
        return new Gson().toJson(this);
    }
}
