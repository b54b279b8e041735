/*
 * Maps one Moods post together with its comments, its emote counts, the followees who emoted, and
 * the viewer's own comment and emote. Gson fills the private fields straight from the keys named
 * in SerializedName. A Java field can be renamed freely, but changing an annotation string stops
 * that key from being read.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsActivityModel {

    @SerializedName("post")
    private MoodsPostModel post;
    @SerializedName("comment_list")
    private List<MoodsCommentListModel> commentList;
    @SerializedName("emote_list")
    private MoodsEmoteListModel emoteList;
    /**
     * Despite the singular name this is a list, so the JSON under followee_emote must be an array.
     */
    @SerializedName("followee_emote")
    private List<MoodsFolloweeEmoteModel> moodsFolloweeEmoteModel;
    @SerializedName("my_comment")
    private String myComment;
    @SerializedName("my_emote")
    private String myEmote;

    public MoodsPostModel getPost() {
        return post;
    }

    public void setPost(MoodsPostModel post) {
        this.post = post;
    }

    public List<MoodsCommentListModel> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<MoodsCommentListModel> commentList) {
        this.commentList = commentList;
    }

    public MoodsEmoteListModel getEmoteList() {
        return emoteList;
    }

    public void setEmoteList(MoodsEmoteListModel emoteList) {
        this.emoteList = emoteList;
    }

    public List<MoodsFolloweeEmoteModel> getMoodsFolloweeEmoteModel() {
        return moodsFolloweeEmoteModel;
    }

    public void setMoodsFolloweeEmoteModel(List<MoodsFolloweeEmoteModel> moodsFolloweeEmoteModel) {
        this.moodsFolloweeEmoteModel = moodsFolloweeEmoteModel;
    }

    public String getMyComment() {
        return myComment;
    }

    public void setMyComment(String myComment) {
        this.myComment = myComment;
    }

    public String getMyEmote() {
        return myEmote;
    }

    public void setMyEmote(String myEmote) {
        this.myEmote = myEmote;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and writes the SerializedName keys, not the Java field
        // names. Null fields are left out of the text, as is Gson's default.
        return new Gson().toJson(this);
    }
}
