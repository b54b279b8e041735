/*
 * Holds a name and a size read by Gson from the keys name and size; size is a long, so values
 * beyond the int limit fit.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsUploadedFileModel {

    @SerializedName("name")
    private String name;
    @SerializedName("size")
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
