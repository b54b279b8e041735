/*
 * Reads a JSON reply holding a count, a file id under the key fid and two addresses, url and
 * publicUrl. Keys missing from the reply leave count at 0 and the strings null.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsAssignmentModel {

    @SerializedName("count")
    private int count;
    /**
     * The Java name fileId differs from the JSON key fid, so code that reads the raw JSON must
     * look for fid.
     */
    @SerializedName("fid")
    private String fileId;
    @SerializedName("url")
    private String url;
    @SerializedName("publicUrl")
    private String publicUrl;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
