/*
 * Uploads a list of attachments to a distributed file store. For each file it asks a master server
 * for a file id, prepares the file (a scaled image, a compressed video or the raw file, plus a
 * still for videos), and posts each prepared part to the volume server named in the assignment.
 * FileUploadFunc builds that per-file chain from zip and flatMap, and concatMap in buildSequence
 * runs the files in list order. UploadSubscriber reports each result through the callback and
 * counts finished originals. On error it restarts the remaining files against the next master URL
 * from the SIP profile. Dagger injection rewrites the shared uploadService field for every server
 * contacted, and SettingsProvider.DFS_URL holds the master URL currently in use.
 */
package ph.privivex.nce.moods.service;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.moods.component.DaggerMoodsFileUploadComponent;
import ph.privivex.nce.moods.model.MoodsAssignmentModel;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsScalingResultModel;
import ph.privivex.nce.moods.model.MoodsUploadResultModel;
import ph.privivex.nce.moods.model.MoodsUploadedFileModel;
import ph.privivex.nce.moods.module.MoodsDFSNetworkModule;
import ph.privivex.nce.moods.presenter.MoodsUploadResultCallback;
import ph.privivex.nce.moods.util.MoodsBitmapUtil;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.util.RetryWithDelay;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.FFmpegUtils;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.SmsMmsUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MoodsFileUploadServiceImpl {

    final private String logTag = MoodsFileUploadServiceImpl.class.getSimpleName();

    /**
     * Set by Dagger in requestFileAssignment (master URL) and in uploadScaledFile (volume URL);
     * both write this one field, so each call uses whichever server was injected last.
     */
    @Inject MoodsFileUploadService uploadService;

    /**
     * Uploads the given files one after another to the DFS server.
     * @param serverUrl
     *            The DFS server Url
     * @param moodsFilesToUpload
     *            The files to upload.
     */
    public final Subscription uploadFiles(Context context, String serverUrl, List<MoodsFileToUploadModel> moodsFilesToUpload,
                                          final long mmsId, final MoodsUploadResultCallback callback) {
        // Starts at retry count 0, so every master URL in the profile is still available for
        // failover.
        return uploadFilesWithRetry(context, serverUrl, 0, moodsFilesToUpload, mmsId, callback);
    }

    public final Subscription uploadFilesWithRetry(final Context context, String serverUrl, final int retryCount,
                                                   List<MoodsFileToUploadModel> moodsFilesToUpload,
                                                   final long mmsId, final MoodsUploadResultCallback callback) {
        // maxRetries is the number of known master URLs, or 0 when none are known. In onError the
        // count is raised before the check, so with 3 URLs a first error (1<3) and a second (2<3)
        // switch servers and a third (3<3) fails. With 0 URLs the first error fails at once.
        int maxRetries = 0;
        if(SipManager.getInstance()!=null && SipManager.getInstance().getMoodsSipProfile()!=null &&
                SipManager.getInstance().getMoodsSipProfile().getMasterUrls()!=null &&
                SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size()>0){
            maxRetries = SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size();
        }
        String masterUrl;
        // A null serverUrl means a fresh upload: the first master URL from the profile is used, or
        // the fixed default address when the profile has none.
        if(serverUrl == null){
            if(SipManager.getInstance()!=null && SipManager.getInstance().getMoodsSipProfile()!=null &&
                    SipManager.getInstance().getMoodsSipProfile().getMasterUrls()!=null &&
                    SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size()>0){
                masterUrl = SipManager.getInstance().getMoodsSipProfile().getMasterUrls().get(0);
            }else {
                masterUrl = "http://dfs-cdn.example:80";
            }
        }else {
            masterUrl = serverUrl;
        }
        if(!masterUrl.startsWith("http://")){
            masterUrl = "http://" + masterUrl;
        }
        // Published for onError, which falls back to this value when the current URL is the last
        // in the list.
        SettingsProvider.DFS_URL = masterUrl;

        Observable sequence = buildSequence(moodsFilesToUpload, mmsId,
                masterUrl, context, callback);

        // Assignment, preparation and upload all start on the io scheduler, off the caller's
        // thread.
        sequence = sequence.subscribeOn(Schedulers.io());

        // The subscriber's own CompositeSubscription holds this subscription and any retry started
        // from onError, so unsubscribing the returned handle also stops later retries.
        final UploadSubscriber subscriber = new UploadSubscriber(moodsFilesToUpload, masterUrl,
                retryCount, maxRetries, mmsId, callback);
        subscriber.handle.add(sequence.subscribe(subscriber));
        return subscriber.handle;
    }

    /**
     * Each file is mapped to its own upload chain by FileUploadFunc. concatMap subscribes to the
     * next file's chain only after the previous one completes, so files go up one at a time and in
     * list order.
     */
    private Observable buildSequence(
            final List<MoodsFileToUploadModel> moodsFilesToUpload,
            final long mmsId,
            final String serverUrl,
            final Context context,
            final MoodsUploadResultCallback callback) {

        if (moodsFilesToUpload != null) {
            Observable files = Observable.from(moodsFilesToUpload);
            FileUploadFunc uploadFunc = new FileUploadFunc(this, serverUrl, context,
                    mmsId, callback);

            // uploads the files one after another
            return files.concatMap(uploadFunc);
        } else {

            // For a null list this single empty result is ignored by onNext, because it has no
            // uploaded file model; onCompleted then reports completion.
            return Observable.just(new MoodsUploadResultModel());
        }
    }


    /**
     * Re-injects uploadService against serverUrl and asks it for a new file id in a collection
     * chosen by mime type. The returned Observable is zipped with the preparation step, so an
     * error here fails the whole file.
     */
    final Observable<MoodsAssignmentModel> requestFileAssignment(final String serverUrl,
                                                                 final MoodsFileToUploadModel moodsFileToUploadModel) {

        try {

            DaggerMoodsFileUploadComponent.builder()
                    .moodsDFSNetworkModule(new MoodsDFSNetworkModule(serverUrl))
                    .build()
                    .inject(this);

            String mimeType = moodsFileToUploadModel.getMimeType();

            String filePath = moodsFileToUploadModel.getPath();
            if (mimeType != null && mimeType.contains("image")) {

                if (filePath != null) {
                    MoodsBitmapUtil.getImageSize(filePath);
                }

            }

            // Collection 1 is used for images, other types and a null mime type; any mime type
            // containing "video" uses 2. For example, "video/mp4" gives 2 and "image/png" gives 1.
            int collection = 1;

            if (mimeType != null) {

                //videos
                if (mimeType.contains("video")) {

                    collection = 2;

                }

            }
            return this.uploadService.requestFileId(
                    collection).subscribeOn(Schedulers.io());

        } catch (Throwable err) {

            // A failure during injection or setup becomes an error Observable rather than an
            // exception, so it reaches UploadSubscriber.onError and its failover.
            return Observable.error(err);

        }

    }


    /**
     * Builds the value UploadSubscriber.onNext reads: the server response, the assignment, the
     * temp file, the final id and the orig and thumb flags. A null scalingResult reports failure
     * through the callback and yields null, which onNext ignores.
     */
    static MoodsUploadResultModel buildUploadResult(MoodsUploadedFileModel uploadedFileModel,
                                                    MoodsScalingResultModel scalingResult,
                                                    MoodsFileToUploadModel moodsFileToUploadModel,
                                                    MoodsUploadResultCallback callback) {
        MoodsUploadResultModel uploadResult;
        if (scalingResult == null) {
            new MoodsNetworkError(new Throwable("Upload failed!"));
            callback.onUploadFailed();
            uploadResult = null;
        } else {
            File file = scalingResult.getFile();
            RequestBody requestFile = scalingResult.getRequestFile();
            MoodsAssignmentModel assignment = scalingResult.getAssignment();
            boolean orig = scalingResult.isOrig();
            String fileId = assignment.getFileId();
            String mimeType = moodsFileToUploadModel.getMimeType();
            int imageSize;
            // The pixel size is measured only for still images with a path, excluding gif and
            // webp; every other case gets -1. A 320 result marks the part as a thumbnail, while
            // 800 or -1 does not.
            if (mimeType != null && mimeType.contains("image") && moodsFileToUploadModel.getPath() != null
                    && !mimeType.contains("gif") && !mimeType.contains("webp")) {
                imageSize = MoodsBitmapUtil.getImageSize(moodsFileToUploadModel.getPath());
            } else {
                imageSize = -1;
            }
            // small images are flagged as thumbnails
            boolean isThumb = imageSize != -1 && imageSize <= 500 && mimeType.contains("image");
            MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            // The original of a video is stored under the assigned id plus "_1", and its still
            // under the plain id; for example "7,0a1b" becomes "7,0a1b_1". This matches the id
            // uploadScaledFile posted to.
            String finalNewFid = mimeType != null && mimeType.contains("video") && orig ? fileId + "_1" : fileId;
            uploadResult = new MoodsUploadResultModel();
            uploadResult.setUploadedFileModel(uploadedFileModel);
            uploadResult.setAssignment(assignment);
            uploadResult.setOriginalFilePath(moodsFileToUploadModel.getPath());
            uploadResult.setTempFile(file);
            uploadResult.setMimeType(mimeType);
            uploadResult.setFinalNewFid(finalNewFid);
            uploadResult.setOrig(orig);
            uploadResult.setThumb(isThumb);
        }
        return uploadResult;
    }


    /**
     * Prepares the main file of one attachment and always marks it orig. Images are scaled unless
     * they are gif or webp, which are sent from their own path. On API 16 and later, videos are
     * compressed through FFmpeg, with a cache from source path to compressed path. Other types use
     * the file resolved from the URI.
     */
    static Observable buildScalingResult(
            final Context context,
            final MoodsFileToUploadModel moodsFileToUploadModel, final long mmsId) {

        String mimeType = moodsFileToUploadModel.getMimeType();
        Uri fileUri = moodsFileToUploadModel.getUri();
        String imageUrl;

        File file = null;
        MoodsScalingResultModel scalingResult;
        RequestBody requestFile;

        // A null mime type is handled as an image.
        if (mimeType == null || mimeType.contains("image")) {

            // TextUtils.isEmpty covers both null and "". The scaler is told a sticker is present
            // when the mime type contains "sticker".
            if (TextUtils.isEmpty(mimeType) || (!mimeType.contains("gif") && !mimeType.contains("webp"))) {
                imageUrl = FileUtils.getScaledImagePath(context, fileUri, mmsId, false, (mimeType!= null && mimeType.contains("sticker")));
            }else {
                imageUrl = moodsFileToUploadModel.getPath();
            }

            if (imageUrl == null) {

                // A missing scaled path is emitted as a null item rather than an error. The join
                // passes it through, and the upload stage turns it into a failure.
                return Observable.just((MoodsScalingResultModel) null)
                        .subscribeOn(Schedulers.io());
            }

            file = new File(imageUrl);
            requestFile = RequestBody.create(MediaType.parse("image/*"), file);

        } else {

            String filePath = FileUtils.getPath(context, fileUri);
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN &&
                    !TextUtils.isEmpty(mimeType) && mimeType.contains("video")){
                //path to compress video
                String compressedVideoPath = Constants.compressedVideosDir + FileUtils.getFileName(filePath);

                // Looks up a compressed copy made for this source path by an earlier attempt, such
                // as a retry against another master.
                String pathFromCache = MessagesCache.getInstance().compressedVideoPaths.get(filePath);

                new StringBuilder("pathFromCache isExist :: ").append(Utils.fileExists(pathFromCache));
                new StringBuilder("path compressVideo :: ").append(FFmpegUtils.compressVideo(filePath,
                        compressedVideoPath, mmsId));

                //check if compressed file already exist
                if(Utils.fileExists(pathFromCache) || !FFmpegUtils.compressVideo(filePath,
                        compressedVideoPath, mmsId)){

                    // Reached when a cached compressed copy exists, or when compression reported
                    // failure. In either case the cached path is used if its file exists;
                    // otherwise file stays null and the URI path below is used.
                    if(!TextUtils.isEmpty(pathFromCache)){
                        if(Utils.fileExists(pathFromCache)){

                            file = new File(pathFromCache);
                        }
                        // A zero-length cached copy causes the source file at filePath to be
                        // deleted and rescanned in the media store.
                        if(new File(pathFromCache).exists()
                                && new File(pathFromCache).length()<1){

                            //delete original file
                            new File(filePath).delete();
                            SmsMmsUtils.scanMediaFile(new File(filePath));
                        }
                    }

                }else {

                    // After a successful compression the new copy is sent and remembered in the
                    // cache. onNext removes the entry again after the upload.
                    file = new File(compressedVideoPath);
                    MessagesCache.getInstance().compressedVideoPaths.put(filePath, compressedVideoPath);

                }
            } else {

                file = FileUtils.getFile(context, fileUri);

            }

            // Fallback when no file could be resolved: the raw path of the URI.
            if (file == null) {

                file = new File(fileUri.getPath());
            }
            new StringBuilder("fileUri:: ").append(fileUri);
            new StringBuilder("file:: ").append(file);
            // Non-image parts are sent with their own mime type.
            requestFile = RequestBody.create(MediaType.parse(mimeType), file);

        }

        scalingResult = new MoodsScalingResultModel();
        scalingResult.setFile(file);
        scalingResult.setRequestFile(requestFile);
        // orig marks the main part; buildThumbnailResult sets it false. onNext advances its done
        // count only for orig parts.
        scalingResult.setOrig(true);

        return Observable.just(scalingResult).subscribeOn(Schedulers.io());
    }


    /**
     * Returns null after calling onUploadFailed when there is no prepared part or no assignment;
     * ScaledFileUploadFunc turns that null into an error. Otherwise it re-injects uploadService
     * for the volume server named in the assignment and posts the part as multipart form field
     * "file" under the final id.
     */
    static Observable uploadScaledFile(MoodsFileUploadServiceImpl service,
                                       MoodsScalingResultModel scalingResult,
                                       MoodsFileToUploadModel moodsFileToUploadModel,
                                       MoodsUploadResultCallback callback) {
        Observable<MoodsUploadedFileModel> upload = null;
        if (scalingResult == null) {
            new MoodsNetworkError(new Throwable("Upload failed!"));
            callback.onUploadFailed();
        } else {
            MoodsAssignmentModel assignment = scalingResult.getAssignment();
            if (assignment != null && moodsFileToUploadModel != null) {
                String volumeUrl = "http://" + assignment.getUrl();
                assignment.getCount();
                DaggerMoodsFileUploadComponent.builder()
                        .moodsDFSNetworkModule(new MoodsDFSNetworkModule(volumeUrl))
                        .build()
                        .inject(service);
                File file = scalingResult.getFile();
                RequestBody requestFile = scalingResult.getRequestFile();
                boolean orig = scalingResult.isOrig();
                String fileId = assignment.getFileId();
                String mimeType = moodsFileToUploadModel.getMimeType();
                if (mimeType != null && mimeType.contains("image") && moodsFileToUploadModel.getPath() != null) {
                    MoodsBitmapUtil.getImageSize(moodsFileToUploadModel.getPath());
                }
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                String finalNewFid = mimeType != null && mimeType.contains("video") && orig ? fileId + "_1" : fileId;
                // The upload is wrapped in retryWhen with RetryWithDelay(3) before any error
                // reaches the subscriber's server failover.
                upload = service.uploadService.uploadFile(finalNewFid, part).subscribeOn(Schedulers.io()).retryWhen(new RetryWithDelay(3));
            } else {
                new MoodsNetworkError(new Throwable("Upload failed!"));
                callback.onUploadFailed();
            }
        }
        return upload;
    }


    /**
     * Called only for videos by uploadModel. It first makes a still frame from the video's real
     * path, then scales that image with the thumbnail flag set. The result is a second part marked
     * not orig.
     */
    static Observable buildThumbnailResult(final Context context,
                                           final MoodsFileToUploadModel moodsFileToUploadModel,
                                           final long mmsId) {

        String mimeType = moodsFileToUploadModel.getMimeType();
        Uri fileUri = moodsFileToUploadModel.getUri();
        String imageUrl = moodsFileToUploadModel.getPath();

        if (mimeType != null && mimeType.contains("video")) {

            fileUri = FileUtils.getUriForFile(new File(MoodsBitmapUtil.createVideoThumbnail(
                    FileUtils.getRealPath(context, fileUri), "", mmsId)));
        }

        boolean isSticker = mimeType != null && mimeType.contains("sticker");
        imageUrl = FileUtils.getScaledImagePath(context, fileUri, mmsId, true, isSticker);

        MoodsScalingResultModel scalingResult;

        // A failed scale gives a null item; VideoAssignmentJoinFunc then adds a null entry that
        // fails the video.
        if (imageUrl == null) {

            scalingResult = null;

        } else {

            File file = new File(imageUrl);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);

            scalingResult = new MoodsScalingResultModel();
            scalingResult.setFile(file);
            scalingResult.setRequestFile(requestBody);
            scalingResult.setOrig(false);
        }

        return Observable.just(scalingResult).subscribeOn(Schedulers.io());
    }


    /**
     * Receives the results of one upload attempt. It keeps the file list, the master URL in use,
     * the retry counters, and done, the number of files whose original finished.
     */
    class UploadSubscriber extends Subscriber<MoodsUploadResultModel> {

        String subscriberTag = UploadSubscriber.class.getSimpleName();
        List<MoodsFileToUploadModel> files;
        MoodsUploadResultCallback callback;
        long mmsId;
        String masterUrl;
        int retryCount;
        int maxRetries;
        /**
         * Used to resend only unfinished files. For example, with 3 files of which 2 finished, a
         * retry sends files.subList(2, 3).
         */
        int done;
        final CompositeSubscription handle = new CompositeSubscription();

        UploadSubscriber(List<MoodsFileToUploadModel> files, String masterUrl, int retryCount,
                         int maxRetries, long mmsId, MoodsUploadResultCallback callback){
            this.files = files;
            this.masterUrl = masterUrl;
            this.mmsId = mmsId;
            this.callback = callback;
            this.retryCount = retryCount;
            this.maxRetries = maxRetries;
        }

        @Override
        public void onCompleted() {
            // The subscriber itself is handed to the callback. The retry count is reset for any
            // later use.
            callback.onUploadCompleted(this);
            retryCount = 0;
        }

        @Override
        public void onError(Throwable error) {
            MoodsNetworkError responseFail = new MoodsNetworkError(error);
            new StringBuilder("error: ").append(responseFail.getAppErrorMessage());
            new StringBuilder("error: ").append(responseFail.getMessage());
            new StringBuilder("retryCount: ").append(retryCount);
            new StringBuilder("maxRetries: ").append(maxRetries);
            if(error!=null)
                error.printStackTrace();
            // Raised before the comparison, so the number of server switches is one less than the
            // number of master URLs.
            retryCount = retryCount + 1;
            if(retryCount<maxRetries){

                String masterServerUrl = null;
                if(SipManager.getInstance()!=null && SipManager.getInstance().getMoodsSipProfile()!=null &&
                    SipManager.getInstance().getMoodsSipProfile().getMasterUrls()!=null &&
                        SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size()>0){
                    for (int i =0; i<SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size();i++){
                        String mCurrent = SipManager.getInstance().getMoodsSipProfile().getMasterUrls().get(i);
                        String mNew = null;
                        if(i + 1<SipManager.getInstance().getMoodsSipProfile().getMasterUrls().size()){
                            mNew = SipManager.getInstance().getMoodsSipProfile().getMasterUrls().get(i + 1);
                        }
                        if(masterUrl.equals(mCurrent) || masterUrl.equals("http://" + mCurrent)){
                            masterServerUrl = mNew;
                            break;
                        }else {
                            masterServerUrl = "http://dfs-cdn.example:80";
                        }
                    }
                    if(masterServerUrl==null){
                        masterServerUrl = SettingsProvider.DFS_URL;
                    }
                }
                new StringBuilder("masterServerUrl: ").append(masterUrl);

                // A switch happens only when the next URL differs from the current one; otherwise
                // the upload ends as failed rather than retrying the same server.
                if(masterServerUrl!=null && !masterServerUrl.equals(masterUrl)){
                    masterUrl = masterServerUrl;
                    if(!masterUrl.startsWith("http://")){
                        masterUrl = "http://" + masterUrl;
                    }
                    SettingsProvider.DFS_URL = masterUrl;
                    // The unfinished tail is copied into a new list for the new attempt, and
                    // retryCount carries over. The new subscription joins this handle, so
                    // unsubscribing the first handle stops it too.
                    handle.add(uploadFilesWithRetry(HalfPriceAndroidClientActivity.getInstance(),
                            masterUrl, retryCount, new ArrayList<>(files.subList(done, files.size())), mmsId, callback));
                } else {
                    retryCount = 0;
                    new MoodsNetworkError(error);
                    callback.onUploadFailed();
                }

            }else {
                // Out of retries: the count is reset and the failure is reported.
                retryCount = 0;
                new MoodsNetworkError(error);
                callback.onUploadFailed();
            }

        }

        @Override
        public void onNext(MoodsUploadResultModel response) {
            // Skips null results and the empty result emitted for a null input list.
            if(response!=null && response.getUploadedFileModel()!=null){
                MoodsUploadedFileModel uploadedFileModel = response.getUploadedFileModel();
                MoodsAssignmentModel assignment = response.getAssignment();
                String originalFilePath = response.getOriginalFilePath();
                File file = response.getTempFile();
                String mimeType = response.getMimeType();
                String finalNewFid = response.getFinalNewFid();
                boolean orig = response.isOrig();
                boolean isThumb = response.isThumb();
                int count = assignment.getCount();

                new StringBuilder("Upload result : ").append(response);
                new StringBuilder("http://").append(assignment.getPublicUrl())
                        .append("/").append(finalNewFid);

                new StringBuilder("response: ").append(uploadedFileModel.toString());

                // For every part of a video, including its still, the part's temp file is passed
                // to deleteCompressedVideo and its path is removed from the compressed-video cache
                // values.
                if(!TextUtils.isEmpty(mimeType) && mimeType.contains("video")){

                    new StringBuilder("onNext MMS ID : ").append(mmsId);
                    new StringBuilder("removing to cache :: ").append(file.getPath());
                    new StringBuilder("cache contains path :: ").append(MessagesCache.getInstance().compressedVideoPaths.containsValue(file.getPath()));
                    FFmpegUtils.deleteCompressedVideo(new File(file.getPath()));
                    MessagesCache.getInstance().compressedVideoPaths.values().remove(file.getPath());
                }

                // For a video the callback is called once, with the still's plain id and isThumb
                // false. Images report their own id, with isThumb set when their size is at most
                // 500.
                if(!finalNewFid.contains("_1")){ //skip the original video, which is uploaded under the "_1" id

                    callback.onFileUploaded(mimeType, finalNewFid, isThumb);
                }

                // The temp file is deleted only when its path contains the name the server
                // reported back.
                if(file.getPath().contains(uploadedFileModel.getName())){
                    //delete temporary newly created file
                    MoodsFileUtils.deleteFile(file.getPath());
                }

                // Only originals count, so a video whose still went up but whose original failed
                // is sent again whole on retry.
                if (orig) done++;
                retryCount = 0;
            }

        }
    }

    /**
     * Used by concatMap in buildSequence to turn one MoodsFileToUploadModel into an Observable of
     * its upload results.
     */
    static class FileUploadFunc implements Func1 {

            final Context context;
            final MoodsFileUploadServiceImpl service;
            final long mmsId;
            final String serverUrl;
            final MoodsUploadResultCallback callback;

            FileUploadFunc(MoodsFileUploadServiceImpl service,
                    final String serverUrl, final Context context, final long mmsId,
                    final MoodsUploadResultCallback callback) {

                this.service = service;
                this.serverUrl = serverUrl;
                this.context = context;
                this.mmsId = mmsId;
                this.callback = callback;
            }

            @Override
            public Object call(Object moodsFileToUploadModel) {
                return uploadModel((MoodsFileToUploadModel) moodsFileToUploadModel);
            }

            private Observable<MoodsUploadResultModel> uploadModel(MoodsFileToUploadModel moodsFileToUploadModel) {
            	try {

            		String mimeType = moodsFileToUploadModel.getMimeType();
            		String path = moodsFileToUploadModel.getPath();

            		boolean hasThumbnail;

            		if (mimeType != null && mimeType.contains("video")) {
            			hasThumbnail = true;
            		} else {
            			hasThumbnail = false;
            		}

            		int parts;
            		Observable observable;

            		// Videos have 2 parts, the original and a still; every other type has 1.
            		parts = ((hasThumbnail) ? 2 : 1);

            		new StringBuilder("MoodsFileToUploadModel :: ").append(path).append(" hasThumbNail :: ").append(hasThumbnail);
            		if (parts == 1) {
            			// zip waits until both the file id request and the preparation have
            			// emitted, then joins them; an error in either fails the file.
            			observable = Observable.zip(service.requestFileAssignment(serverUrl, moodsFileToUploadModel),
            					MoodsFileUploadServiceImpl.buildScalingResult(context, moodsFileToUploadModel, mmsId),
            					new AssignmentJoinFunc(this));
            		} else {
            			observable = Observable.zip(service.requestFileAssignment(serverUrl, moodsFileToUploadModel),
            					MoodsFileUploadServiceImpl.buildScalingResult(context, moodsFileToUploadModel, mmsId),
            					MoodsFileUploadServiceImpl.buildThumbnailResult(context, moodsFileToUploadModel, mmsId),
            					new VideoAssignmentJoinFunc(this));
            		}

            		// The first flatMap turns the joined value into a stream of parts. The second
            		// uploads each part and maps the server response to a MoodsUploadResultModel.
            		observable = observable.flatMap(new FlattenScaledPartsFunc(this));
            		observable = observable.flatMap(new ScaledFileUploadFunc(this, moodsFileToUploadModel));
            		return observable;

            	} catch (Throwable error) {
            		// Setup failures become an error Observable, which reaches onError through
            		// concatMap.
            		return Observable.error(error);
            	}
            }

    }

    /**
     * Stores one prepared file and tells what was stored; a file that could not be prepared ends the
     * upload as failed.
     */
    static class ScaledFileUploadFunc implements Func1<MoodsScalingResultModel, Observable<MoodsUploadResultModel>> {

        final FileUploadFunc fileUploadFunc;
        final MoodsFileToUploadModel moodsFileToUploadModel;

        ScaledFileUploadFunc(FileUploadFunc fileUploadFunc, MoodsFileToUploadModel moodsFileToUploadModel) {
            this.fileUploadFunc = fileUploadFunc;
            this.moodsFileToUploadModel = moodsFileToUploadModel;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Observable<MoodsUploadResultModel> call(final MoodsScalingResultModel scalingResult) {
            Observable<MoodsUploadedFileModel> upload = MoodsFileUploadServiceImpl.uploadScaledFile(fileUploadFunc.service,
                    scalingResult, moodsFileToUploadModel, fileUploadFunc.callback);
            // A null upload means failure was already reported. Returning an error still ends this
            // file's chain and starts onError's failover.
            if (upload == null) {
                return Observable.error(new Throwable("Upload failed!"));
            }
            return upload.map(new Func1<MoodsUploadedFileModel, MoodsUploadResultModel>() {
                @Override
                public MoodsUploadResultModel call(MoodsUploadedFileModel uploadedFileModel) {
                    return MoodsFileUploadServiceImpl.buildUploadResult(uploadedFileModel, scalingResult,
                            moodsFileToUploadModel, fileUploadFunc.callback);
                }
            });
        }
    }

    /**
     * Turns the prepared part, or the parts of a video, into one stream of files to store.
     */
    static class FlattenScaledPartsFunc implements Func1<Object, Observable<MoodsScalingResultModel>> {

        final FileUploadFunc fileUploadFunc;

        FlattenScaledPartsFunc(FileUploadFunc fileUploadFunc) {
            this.fileUploadFunc = fileUploadFunc;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Observable<MoodsScalingResultModel> call(Object parts) {
            // A List comes from VideoAssignmentJoinFunc and a single part from AssignmentJoinFunc.
            // A null single part is emitted as null and fails in ScaledFileUploadFunc.
            if (parts instanceof List) {
                return Observable.from((List<MoodsScalingResultModel>) parts);
            }
            return Observable.just((MoodsScalingResultModel) parts);
        }
    }

    /**
     * Joins the file id the store assigned with the prepared file.
     */
    static class AssignmentJoinFunc implements Func2<MoodsAssignmentModel, MoodsScalingResultModel, MoodsScalingResultModel> {

        final FileUploadFunc fileUploadFunc;

        AssignmentJoinFunc(FileUploadFunc fileUploadFunc) {
            this.fileUploadFunc = fileUploadFunc;
        }

        @Override
        public MoodsScalingResultModel call(MoodsAssignmentModel assignment, MoodsScalingResultModel scalingResult) {
            // A null part is passed on unchanged, so the upload stage reports the failure.
            if (scalingResult != null) {
                scalingResult.setAssignment(assignment);
            }
            return scalingResult;
        }
    }

    /**
     * Joins the file id the store assigned with a video and its still: both are stored under that id,
     * the still first.
     */
    static class VideoAssignmentJoinFunc implements Func3<MoodsAssignmentModel, MoodsScalingResultModel, MoodsScalingResultModel,
            List<MoodsScalingResultModel>> {

        final FileUploadFunc fileUploadFunc;

        VideoAssignmentJoinFunc(FileUploadFunc fileUploadFunc) {
            this.fileUploadFunc = fileUploadFunc;
        }

        @Override
        public List<MoodsScalingResultModel> call(MoodsAssignmentModel assignment, MoodsScalingResultModel original,
                                                  MoodsScalingResultModel thumbnail) {
            List<MoodsScalingResultModel> parts = new ArrayList<>();
            if (thumbnail != null) {
                thumbnail.setAssignment(assignment);
                parts.add(thumbnail);
            }
            if (original != null) {
                original.setAssignment(assignment);
                parts.add(original);
            }
            // When either part is missing, a null entry is added so the upload stage fails this
            // video. For example, a null still gives [original, null].
            if (thumbnail == null || original == null) {
                parts.add(null);
            }
            return parts;
        }
    }

}
