package ph.privivex.nce.client.service.impl;

/**
 * Keeps the outcome of the profile photo uploads: the address the photo web service gave the last
 * uploaded photo (published with the presence) and an upload still waiting to be sent.
 */
public class NCEUploadPhotoServiceImpl {

    private static NCEUploadPhotoServiceImpl instance;

    /** Address of the uploaded profile photo, null until one is uploaded. */
    public String photoUrl;
    /** Path of a photo to upload once the service can be reached, null when none waits. */
    public String pendingUpload;

    private NCEUploadPhotoServiceImpl() {
    }

    public static void init() {
        if (instance == null) {
            instance = new NCEUploadPhotoServiceImpl();
        }
    }

    public static NCEUploadPhotoServiceImpl getInstance() {
        init();
        return instance;
    }
}
