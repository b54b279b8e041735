/*
 * Pairs an index with an activity entry. Both are set at construction, and Gson writes them under
 * the keys index and activity.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsPostEventResultModel {

    @SerializedName("index")
    private int index;
    @SerializedName("activity")
    private MoodsActivityModel moodsActivityModel;

    /**
     * The only constructor takes both values, and the setters can replace either one afterwards.
     */
    public MoodsPostEventResultModel(int index, MoodsActivityModel moodsActivityModel) {
        this.index = index;
        this.moodsActivityModel = moodsActivityModel;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MoodsActivityModel getMoodsActivityModel() {
        return moodsActivityModel;
    }

    public void setMoodsActivityModel(MoodsActivityModel moodsActivityModel) {
        this.moodsActivityModel = moodsActivityModel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
