/*
 * Bundles what an upload step produces: a MoodsUploadedFileModel with a name and size, an
 * assignment record, the path of the source file, a temporary File, a MIME type, a finalNewFid
 * string and two flags, orig and thumb. None of its fields has a Gson annotation. It has no
 * constructor besides the default, so it is filled through its setters.
 */
package ph.privivex.nce.moods.model;

import java.io.File;

public class MoodsUploadResultModel {

    private MoodsUploadedFileModel uploadedFileModel;
    private MoodsAssignmentModel assignment;
    private String originalFilePath;
    private File tempFile;
    private String mimeType;
    private String finalNewFid;
    /**
     * orig and thumb are separate booleans, both false until set, and nothing here stops both from
     * being true.
     */
    private boolean orig;
    private boolean thumb;

    public MoodsUploadedFileModel getUploadedFileModel() {
        return uploadedFileModel;
    }

    public void setUploadedFileModel(MoodsUploadedFileModel uploadedFileModel) {
        this.uploadedFileModel = uploadedFileModel;
    }

    public MoodsAssignmentModel getAssignment() {
        return assignment;
    }

    public void setAssignment(MoodsAssignmentModel assignment) {
        this.assignment = assignment;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFinalNewFid() {
        return finalNewFid;
    }

    public void setFinalNewFid(String finalNewFid) {
        this.finalNewFid = finalNewFid;
    }

    public boolean isOrig() {
        return orig;
    }

    public void setOrig(boolean orig) {
        this.orig = orig;
    }

    public boolean isThumb() {
        return thumb;
    }

    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }
}
