/*
 * Groups notifications as Gson reads them: a list of entries under list and four single entries
 * under the keys post, comment, emote and request. All five use MoodsNotificationInfoModel, so
 * each single slot has the same shape as a list item. Any slot whose key is absent stays null, and
 * an empty JSON array gives an empty list rather than null.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoodsNotificationModel {

    @SerializedName("list")
    private List<MoodsNotificationInfoModel> list;
    /**
     * The four single-entry fields have longer Java names than their keys, and their accessors use
     * the Java names.
     */
    @SerializedName("post")
    private MoodsNotificationInfoModel moodsPostNotificationModel;
    @SerializedName("comment")
    private MoodsNotificationInfoModel moodsCommentNotificationModel;
    @SerializedName("emote")
    private MoodsNotificationInfoModel moodsEmoteNotificationModel;
    @SerializedName("request")
    private MoodsNotificationInfoModel moodsRequestNotificationModel;

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public List<MoodsNotificationInfoModel> getList() {
        return list;
    }

    public void setList(List<MoodsNotificationInfoModel> list) {
        this.list = list;
    }

    public MoodsNotificationInfoModel getMoodsPostNotificationModel() {
        return moodsPostNotificationModel;
    }

    public void setMoodsPostNotificationModel(MoodsNotificationInfoModel moodsPostNotificationModel) {
        this.moodsPostNotificationModel = moodsPostNotificationModel;
    }

    public MoodsNotificationInfoModel getMoodsCommentNotificationModel() {
        return moodsCommentNotificationModel;
    }

    public void setMoodsCommentNotificationModel(MoodsNotificationInfoModel moodsCommentNotificationModel) {
        this.moodsCommentNotificationModel = moodsCommentNotificationModel;
    }

    public MoodsNotificationInfoModel getMoodsEmoteNotificationModel() {
        return moodsEmoteNotificationModel;
    }

    public void setMoodsEmoteNotificationModel(MoodsNotificationInfoModel moodsEmoteNotificationModel) {
        this.moodsEmoteNotificationModel = moodsEmoteNotificationModel;
    }

    public MoodsNotificationInfoModel getMoodsRequestNotificationModel() {
        return moodsRequestNotificationModel;
    }

    public void setMoodsRequestNotificationModel(MoodsNotificationInfoModel moodsRequestNotificationModel) {
        this.moodsRequestNotificationModel = moodsRequestNotificationModel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
