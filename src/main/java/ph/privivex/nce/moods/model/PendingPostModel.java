/*
 * Mutable holder with one getter and setter per field and no other logic. It groups an id, a group
 * id, a count, a text, a source-content model, the media both as a model list and as a JSON
 * string, and a list of files to upload.
 */
package ph.privivex.nce.moods.model;

import java.util.List;

public class PendingPostModel {

    /**
     * A primitive long, so a model whose id was never set reads 0, not null.
     */
    private long id;
    private String groupId;
    /**
     * Also primitive: reads 0 when never set.
     */
    private int listCount;
    private String textPost;
    private MoodsSourceContentModel sourceContentModel;
    private List<MoodsMediaModel> newMoodsMediaModelsList;
    /**
     * Nothing in this class keeps this string in step with newMoodsMediaModelsList, so whoever
     * changes one must update the other.
     */
    private String moodsMediaJson;
    private List<MoodsFileToUploadModel> filesToUploadModel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getListCount() {
        return listCount;
    }

    public void setListCount(int listCount) {
        this.listCount = listCount;
    }

    public String getTextPost() {
        return textPost;
    }

    public void setTextPost(String textPost) {
        this.textPost = textPost;
    }

    public MoodsSourceContentModel getSourceContentModel() {
        return sourceContentModel;
    }

    public void setSourceContentModel(MoodsSourceContentModel sourceContentModel) {
        this.sourceContentModel = sourceContentModel;
    }

    public List<MoodsMediaModel> getNewMoodsMediaModelsList() {
        return newMoodsMediaModelsList;
    }

    public void setNewMoodsMediaModelsList(List<MoodsMediaModel> newMoodsMediaModelsList) {
        this.newMoodsMediaModelsList = newMoodsMediaModelsList;
    }

    public String getMoodsMediaJson() {
        return moodsMediaJson;
    }

    public void setMoodsMediaJson(String moodsMediaJson) {
        this.moodsMediaJson = moodsMediaJson;
    }

    public List<MoodsFileToUploadModel> getFilesToUploadModel() {
        // Returns the stored list object itself, so changes made through it are visible in this
        // model.
        return filesToUploadModel;
    }

    public void setFilesToUploadModel(List<MoodsFileToUploadModel> filesToUploadModel) {
        this.filesToUploadModel = filesToUploadModel;
    }
}
