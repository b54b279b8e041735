/*
 * Bundles the output of a scaling step: a File, an OkHttp RequestBody, an assignment record and an
 * orig flag. It has no Gson annotations or toString override and is not Parcelable.
 */
package ph.privivex.nce.moods.model;

import okhttp3.RequestBody;

import java.io.File;

public class MoodsScalingResultModel {

    private File file;
    private RequestBody requestFile;
    private MoodsAssignmentModel assignment;
    /**
     * A plain boolean that is false until setOrig is called.
     */
    private boolean orig;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public RequestBody getRequestFile() {
        return requestFile;
    }

    public void setRequestFile(RequestBody requestFile) {
        this.requestFile = requestFile;
    }

    public MoodsAssignmentModel getAssignment() {
        return assignment;
    }

    public void setAssignment(MoodsAssignmentModel assignment) {
        this.assignment = assignment;
    }

    public boolean isOrig() {
        return orig;
    }

    public void setOrig(boolean orig) {
        this.orig = orig;
    }
}
