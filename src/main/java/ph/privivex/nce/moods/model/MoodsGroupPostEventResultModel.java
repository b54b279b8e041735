/*
 * Pairs an index with a group's post and writes both to JSON under the keys index and post.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsGroupPostEventResultModel {

    @SerializedName("index")
    private int index;
    @SerializedName("post")
    private MoodsPostModel moodsPostModel;

    public MoodsGroupPostEventResultModel(int index, MoodsGroupModel group) {
        this.index = index;
        // Keeps only the post and no reference to the group itself, and a null group gives a null
        // post. For example, new MoodsGroupPostEventResultModel(3, null) holds index 3 and no
        // post.
        this.moodsPostModel = group != null ? group.getPost() : null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MoodsPostModel getMoodsPostModel() {
        return moodsPostModel;
    }

    public void setMoodsPostModel(MoodsPostModel moodsPostModel) {
        this.moodsPostModel = moodsPostModel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
