/*
 * Describes one file picked for upload. The path and MIME type go to JSON, while the Android Uri
 * is transient and stays in memory only.
 */
package ph.privivex.nce.moods.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsFileToUploadModel {

    @SerializedName("path")
    private String path;
    @SerializedName("mime_type")
    private String mimeType;
    /**
     * Gson skips transient fields in both directions, so after a JSON round trip uri is null and
     * must be set again.
     */
    private transient Uri uri;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
