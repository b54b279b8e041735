/*
 * Wraps a post body under the JSON key body. MoodsCommentListModel.setData parses comment content
 * into this type, so that JSON must nest its body object under this key.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsDataModel {

    @SerializedName("body")
    private MoodsBodyModel moodsBodyModel;

    public MoodsBodyModel getMoodsBodyModel() {
        return moodsBodyModel;
    }

    public void setMoodsBodyModel(MoodsBodyModel moodsBodyModel) {
        this.moodsBodyModel = moodsBodyModel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
