/*
 * Downloads a video named by the intent's "url" extra into Constants.videosDir as that name plus
 * ".mp4", showing a progress notification with cancel and retry actions. onHandleWork either
 * starts a download or, when "cancelDownload" is true, cancels one. A download enqueues a Retrofit
 * call; on a 200 response an RxJava callable on the io scheduler streams the body to disk, while
 * the Observer on the main thread clears the notification, handles errors and broadcasts
 * completion. The running loop and a later cancel request share the persisted "cancelDownload"
 * flag in Prefs, and the public static isDownloading flag is readable by other code. Both the
 * start and the cancel paths check that the target path resolves inside the videos directory
 * before using it.
 */
package ph.privivex.nce.moods.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsDownloadModel;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * onHandleWork only enqueues the HTTP call and returns, so the download keeps running after it
 * ends, and a later cancel intent can be handled while that download is still writing.
 */
public class DownloadIntentService extends JobIntentService {
    static final String TAG = DownloadIntentService.class.getSimpleName();

    /**
     * Created when a download begins and reused for every progress update and for the failure
     * notice, so actions added to it accumulate.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Serves as the notification id and, as a string, as the channel id, so every download shares
     * one notification slot.
     */
    int notificationId = 232323;
    int fileSizeMb;
    Subscription subscription;
    File targetFile;
    boolean cancelRequested;
    /**
     * Overwritten by each intent; the running download works from a local copy, while the cancel
     * and retry intents read this field.
     */
    String url;
    /**
     * Static and public, so all instances share it; set true at a progress update and false by
     * cancelNotification, on error, or when the file already exists.
     */
    public static boolean isDownloading = false;
    private Call<ResponseBody> downloadCall;

    @Override
    protected void onHandleWork(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        url = intent.getStringExtra("url");
        // Defaults to false, so an intent without this extra starts a download.
        cancelRequested = intent.getBooleanExtra("cancelDownload", false);

        new StringBuilder("cancelDownload : ").append(cancelRequested);
        new StringBuilder("url from DLService ::").append(url);

        // The url is appended as is, so separators and .. segments in it move the path;
        // isInsideVideosDir decides whether the path may be used.
        targetFile = new File(Constants.videosDir + url + ".mp4");

        if (!cancelRequested) {

            // A null url or a path that resolves outside the videos directory skips the request
            // and only shows the store toast.
            if (url != null && isInsideVideosDir(targetFile)) {

                // Captured so the callbacks keep this download's name even after a later intent
                // overwrites the url field.
                final String url = this.url;

                // No converter is added because a ResponseBody result needs none; a new Retrofit
                // instance is built for each download.
                MoodsFileDownloadService downloadService = new Retrofit.Builder().baseUrl(SettingsProvider.DFS_URL).build().create(MoodsFileDownloadService.class);
                // With @Url, a leading slash resolves against the host of DFS_URL and replaces any
                // path that base URL has.
                downloadCall = downloadService.downloadFile("/" + url);

                // Retrofit delivers these callbacks on the Android main thread, which is why the
                // body is read inside a callable moved to the io scheduler.
                downloadCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        new StringBuilder("code : ").append(response.code()).append("::").append(response.isSuccessful());

                        // isSuccessful accepts any 2xx code, so this test lets only 200 through;
                        // other codes, 206 included, show the store toast.
                        if (response.code() == 200 && response.isSuccessful()) {


                            final ResponseBody body = response.body();

                            // The read and write run on Schedulers.io and the Observer runs on the
                            // main thread; the Subscription is kept in a field for the cancel
                            // branch.
                            subscription = Observable
                                    .fromCallable(new Callable() {
                                        @Override
                                        public File call() throws Exception {
                                            File outPutFile = new File(Constants.videosDir + url + ".mp4");

                                            // An existing file is not downloaded again: the
                                            // callable closes the unused body and returns the
                                            // file, which onNext then reports as complete.
                                            if (!outPutFile.exists()) {

                                                // Posts the first notification, whose cancel action
                                                // re-enters this service with cancelDownload set to
                                                // true.
                                                if (body != null) {

                                                    Intent intent = new Intent(DownloadIntentService.this, DownloadIntentService.class);
                                                    intent.putExtra("cancelDownload", true);
                                                    intent.putExtra("url", DownloadIntentService.this.url);

                                                    notificationBuilder = new NotificationCompat.Builder(DownloadIntentService.this, "" + notificationId);
                                                    notificationBuilder.setSmallIcon(R.drawable.not_center_download);
                                                    notificationBuilder.setContentTitle(StringUtils.getString(R.string.moods_download_notification));
                                                    notificationBuilder.setContentText(StringUtils.getString(R.string.moods_download_notification_message));
                                                    notificationBuilder.addAction(R.drawable.ic_cancel, StringUtils.getString(R.string.action_cancel), createPendingIntent(true));
                                                    notificationBuilder.setColor(Common.getInstance().getThemeColor());

                                                    // Channels exist only from Android O; creating one
                                                    // again with the same id does not reset settings the
                                                    // user changed, and the null sound keeps each
                                                    // progress update silent.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel downloadNotificationChannel = new NotificationChannel("" + notificationId, "Moods Download Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                                        downloadNotificationChannel.setSound(null, null);
                                                        notificationManager.createNotificationChannel(downloadNotificationChannel);
                                                    }

                                                    notificationManager.notify(notificationId, notificationBuilder.build());
                                                }

                                                int count;
                                                // Up to 4096 bytes per pass are taken from an
                                                // 8192-byte buffered stream.
                                                byte[] buffer = new byte[4096];
                                                long total = 0;
                                                // The n-th notification update waits until more than
                                                // n seconds have passed since the loop began.
                                                int timeDivisor = 1;

                                                // OkHttp reports -1 when the length is unknown; the
                                                // code below treats any length of 0 or less as
                                                // unknown.
                                                long fileSize = body.contentLength();
                                                InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);
                                                OutputStream outputStream = null;
                                                try {
                                                outputStream = new FileOutputStream(outPutFile);
                                                long start = System.currentTimeMillis();

                                                while ((count = inputStream.read(buffer)) != -1) {

                                                    // The cancel branch sets this persisted flag; it is
                                                    // checked before each write, so the chunk just read
                                                    // is dropped and the loop ends, leaving the partial
                                                    // file for the cancel branch or onNext to handle.
                                                    if (Prefs.getBoolean2("cancelDownload")) {
                                                        break;
                                                    }

                                                    total += count;

                                                    // Whole megabytes, truncated: 5,500,000 bytes gives
                                                    // 5.
                                                    fileSizeMb = (int) (fileSize / (Math.pow(1024, 2)));
                                                    // total / 1024 is long division, so Math.round has
                                                    // nothing left to round: 5,000 bytes gives 4 KB.
                                                    final double currentFileSizeKb = (double) Math.round(total / 1024);

                                                    // An integer percent: 2,097,152 of 8,388,608 bytes
                                                    // gives 25. An unknown or zero length gives 0 and
                                                    // an indeterminate bar.
                                                    double progress = (fileSize > 0) ? (double) (total * 100 / fileSize) : 0;
                                                    long timeDifference = (System.currentTimeMillis() - start);

                                                    MoodsDownloadModel downloadModel = new MoodsDownloadModel();
                                                    downloadModel.setTotalFileSize(FileUtils.toKilobytes((int) fileSize));
                                                    new StringBuilder("file size : ").append(fileSizeMb);

                                                    // Update the notification at most once per elapsed second
                                                    if (timeDifference > (1000 * timeDivisor)) {
                                                        downloadModel.setCurrentFileSize((int) currentFileSizeKb);
                                                        downloadModel.setProgress((int) progress);

                                                        // The bar is indeterminate when the length is
                                                        // unknown, matching the 0 progress.
                                                        notificationBuilder.setProgress(100, downloadModel.getProgress(), fileSize <= 0);
                                                        // Shows the current kilobytes, followed by the total
                                                        // only when the length is known.
                                                        notificationBuilder.setContentText(StringUtils.getString(R.string.moods_download_notification_message) + downloadModel.getCurrentFileSize() + ((fileSize > 0) ? "/" + downloadModel.getTotalFileSize() : ""));
                                                        notificationBuilder.setColor(Common.getInstance().getThemeColor());

                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            NotificationChannel downloadNotificationChannel = new NotificationChannel("" + notificationId, "Moods Download Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                                            downloadNotificationChannel.setSound(null, null);
                                                            notificationManager.createNotificationChannel(downloadNotificationChannel);
                                                        }

                                                        notificationManager.notify(notificationId, notificationBuilder.build());

                                                        new StringBuilder("cancel Video: ").append(cancelRequested);
                                                        // Set only on an update, so a download that finishes
                                                        // within its first second never raises it.
                                                        isDownloading = true;
                                                        timeDivisor++;
                                                    }

                                                    outputStream.write(buffer, 0, count);
                                                }

                                                // The nested finally closes the input stream even
                                                // when closing the output throws; closing the
                                                // buffered stream also closes the body's stream.
                                                outputStream.flush();
                                                } finally {
                                                    try {
                                                        if (outputStream != null) {
                                                            outputStream.close();
                                                        }
                                                    } finally {
                                                        inputStream.close();
                                                    }
                                                }
                                            } else {
                                                isDownloading = false;
                                                if (body != null) {
                                                    body.close();
                                                }
                                            }

                                            // Returned on every path, whether downloaded, cut
                                            // short by the flag or already present; onNext acts on
                                            // whether the file still exists.
                                            return outPutFile;
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onCompleted() {
                                            new StringBuilder().append(TAG).append(" completed");

                                            // The builder is null when this instance never posted
                                            // a download notification, for example when the file
                                            // already existed.
                                            if (notificationManager != null && notificationBuilder != null) {
                                                cancelNotification();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            new StringBuilder().append(TAG).append(" ").append(e.getMessage()).append(" :: ").append(e.getLocalizedMessage());

                                            // Only a message containing "connection abort"
                                            // produces the retry notification. Every error removes
                                            // the partial file and shows the toast.
                                            if (e.getMessage() != null && e.getMessage().contains("connection abort")) {

                                                Intent intent = new Intent(DownloadIntentService.this, DownloadIntentService.class);
                                                intent.putExtra("cancelDownload", false);
                                                intent.putExtra("url", DownloadIntentService.this.url);

                                                // addAction appends, so the posted notification
                                                // keeps the earlier cancel action beside retry;
                                                // retry restarts the download with cancelDownload
                                                // false.
                                                notificationBuilder.setContentTitle(StringUtils.getString(R.string.moods_download_notification));
                                                notificationBuilder.setProgress(0, 0, false);
                                                notificationBuilder.setContentText(StringUtils.getString(R.string.moods_download_notification_failed));
                                                notificationBuilder.addAction(R.drawable.ic_replay, StringUtils.getString(R.string.action_retry), createPendingIntent(false));
                                                notificationBuilder.setColor(Common.getInstance().getThemeColor());

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    NotificationChannel downloadNotificationChannel = new NotificationChannel("" + notificationId, "Moods Download Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                                    downloadNotificationChannel.setSound(null, null);
                                                    notificationManager.createNotificationChannel(downloadNotificationChannel);
                                                }

                                                notificationManager.notify(notificationId, notificationBuilder.build());
                                            }

                                            // Uses the local url, so it deletes this download's
                                            // file, behind the same containment check as the
                                            // request.
                                            File partialFile = new File(Constants.videosDir + url + ".mp4");
                                            if (isInsideVideosDir(partialFile) && partialFile.exists()) {
                                                partialFile.delete();
                                            }

                                            isDownloading = false;

                                            // The toast appears only while that activity has a
                                            // live instance; otherwise none is shown.
                                            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.moods_store), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            // The Observable is raw, so the File is recovered by a
                                            // cast.
                                            File file = (File) o;

                                            // A missing file means a cancel deleted it; the
                                            // persisted flag is cleared here so the next download
                                            // is not stopped at its first chunk.
                                            if (!file.exists()) {
                                                Prefs.putBoolean2("cancelDownload", false);
                                            } else {
                                                MoodsDownloadModel downloadModel = new MoodsDownloadModel();
                                                downloadModel.setProgress(100);
                                                downloadModel.setFileName(String.valueOf(file));

                                                // The completion broadcast goes to the image
                                                // viewer's action when that activity has a live
                                                // instance, otherwise to the main screen's action.
                                                Intent i = (MoodsImageViewerActivity.getInstance() != null)
                                                        ? new Intent("imageviewer_message_progress")
                                                        : new Intent("halfprice_message_progress");

                                                // Progress is always 100 here, and fileName carries
                                                // the file's path string.
                                                i.putExtra("download", downloadModel.getProgress());
                                                i.putExtra("fileName", downloadModel.getFileName());
                                                LocalBroadcastManager.getInstance(DownloadIntentService.this).sendBroadcast(i);
                                            }
                                        }
                                    });
                        } else {
                            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.moods_store), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        new StringBuilder("error ").append(t.getLocalizedMessage());

                        // An exact "timeout" message shows the time-out toast. Other failures show
                        // the store toast.
                        if ("timeout".equals(t.getLocalizedMessage())) {
                            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.common_request_time_out), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.moods_store), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });

            } else {
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.moods_store), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        } else {

            // Sets the flag that a running download loop checks before each write.
            Prefs.putBoolean2("cancelDownload", true);

            if (subscription != null && subscription.isUnsubscribed()) {
                subscription.unsubscribe();
                subscription = null;
            }

            // The containment check guards the delete because targetFile comes from the cancel
            // intent's url; with no target file the flag is cleared at once, otherwise it stays
            // set until onNext finds the file gone.
            if (isInsideVideosDir(targetFile) && targetFile.exists()) {
                targetFile.delete();
            } else {
                Prefs.putBoolean2("cancelDownload", false);
            }

            // Removes the notification whether or not a download was running.
            cancelNotification();
        }
    }

    /**
     * Clears the shared notification slot and the static isDownloading flag together.
     */
    final void cancelNotification() {
        notificationManager.cancel(notificationId);
        isDownloading = false;
    }

    /**
     * Canonicalizes the videos directory and the file, then walks up the file's ancestors looking
     * for the directory; the file itself is not compared, so the directory's own path is rejected.
     * With a directory ending in a separator, a url of ../x canonicalizes to a file beside the
     * directory, no ancestor matches, and the result is false. An IOException from
     * canonicalization also gives false.
     */
    private static boolean isInsideVideosDir(File file) {
        try {
            File base = new File(Constants.videosDir).getCanonicalFile();
            for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the notification action that sends this url back to the service with cancelDownload
     * set to isCancel.
     */
    final PendingIntent createPendingIntent(boolean isCancel) {
        Intent intent = new Intent(DownloadIntentService.this, DownloadIntentService.class);
        intent.putExtra("cancelDownload", isCancel);
        intent.putExtra("url", url);

        // The request codes 111 and 222 keep the cancel and retry intents apart, because extras
        // are not part of PendingIntent matching. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing match with the current ones.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added only on API 23 and above, where the constant exists.
        return PendingIntent.getService(DownloadIntentService.this, (isCancel) ? 111 : 222, intent, flags);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the notification is removed when the task is swiped away; the download and
        // isDownloading are left as they are.
        notificationManager.cancel(notificationId);
    }

}
