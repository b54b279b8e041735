/*
 * Pairs a picked item's URI, kept as a string, with its MIME type, so the pair can be written out
 * or read back with Gson.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsMediaChooserModel {

    @SerializedName("uri")
    private String uri;
    /**
     * The JSON key is mime_type in snake case while the field is camel case, and the annotation
     * maps one to the other.
     */
    @SerializedName("mime_type")
    private String mimeType;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
