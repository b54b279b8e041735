/*
 * Carries the state of a download as JSON: a progress value, the current and total file sizes and
 * the file name.
 */
package ph.privivex.nce.moods.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MoodsDownloadModel {

    /**
     * Progress is stored as given and is not worked out from the two sizes here, so it can
     * disagree with current divided by total.
     */
    @SerializedName("progress")
    private int progress;
    /**
     * The sizes are ints, so they can hold at most 2,147,483,647 bytes.
     */
    @SerializedName("current_file_size")
    private int currentFileSize;
    @SerializedName("total_file_size")
    private int totalFileSize;
    @SerializedName("file_name")
    private String fileName;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
