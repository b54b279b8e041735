package ph.privivex.nce.moods.presenter;

import rx.Subscriber;

/**
 * Told by the file uploader about each stored file and about the end of the upload.
 */
public interface MoodsUploadResultCallback {

    /**
     * A file is stored under fid. The original of a video, stored under fid + "_1", is not told.
     */
    void onFileUploaded(String mimeType, String fid, boolean isThumb);

    void onUploadCompleted(Subscriber<?> subscriber);

    void onUploadFailed();
}
