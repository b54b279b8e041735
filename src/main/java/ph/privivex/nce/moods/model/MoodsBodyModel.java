/*
 * Holds a post body in two roles. The keys post_id, group_id, txt, media and source_content are
 * written and read by Gson. The id and status fields are transient, so they live only in memory
 * and are lost on every trip through JSON. Their types match the id and status columns of
 * MoodsTable.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsBodyModel {

    /**
     * Gson skips transient fields in both directions, so a freshly parsed body has id 0 and status
     * null until they are set by hand.
     */
    private transient long id;
    @SerializedName("post_id")
    private String postId;
    @SerializedName("group_id")
    private String groupId;
    private transient String status;
    @SerializedName("txt")
    private String txt;
    @SerializedName("media")
    private List<MoodsMediaModel> moodsMediaModel;
    @SerializedName("source_content")
    private MoodsSourceContentModel moodsSourceContentModel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public List<MoodsMediaModel> getMoodsMediaModel() {
        return moodsMediaModel;
    }

    public void setMoodsMediaModel(List<MoodsMediaModel> moodsMediaModel) {
        this.moodsMediaModel = moodsMediaModel;
    }

    public MoodsSourceContentModel getMoodsSourceContentModel() {
        return moodsSourceContentModel;
    }

    public void setMoodsSourceContentModel(MoodsSourceContentModel moodsSourceContentModel) {
        this.moodsSourceContentModel = moodsSourceContentModel;
    }

    @Override
    public String toString() {
        // The output leaves out id and status because they are transient, so it can differ from
        // what the getters report.
        return new Gson().toJson(this);
    }
}
