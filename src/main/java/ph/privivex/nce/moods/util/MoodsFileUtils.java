/*
 * File and media helpers for the Moods screens. They handle audio focus for playback, read a
 * clip's duration, run existence and size checks before a video is posted, and look up installed
 * packages. Requesting and abandoning focus use the same static listener, because AudioManager
 * releases focus by listener instance.
 */
package ph.privivex.nce.moods.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.model.MoodsMediaModel;

public class MoodsFileUtils {

    /** Videos above this size are not posted. */
    static final long MAX_VIDEO_SIZE = 100L * 1024L * 1024L;

    /**
     * Focus changes are ignored, so losing focus does not pause anything here.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    private static AudioManager audioManager() {
        return (AudioManager) VoopeeApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns AudioManager.AUDIOFOCUS_REQUEST_GRANTED (1) when playback may start.
     */
    public static int requestAudioFocus() {
        // Transient focus on the music stream: other audio is expected to resume once focus is
        // abandoned.
        return audioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonAudioFocus() {
        audioManager().abandonAudioFocus(focusListener);
    }

    public static void releaseAudio() {
        abandonAudioFocus();
    }

    /**
     * Length of a local or remote audio clip in milliseconds, 0 when unknown.
     */
    public static int getAudioDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs need the overload that takes a header map; content and file URIs need a
            // Context; anything else is treated as a plain file path.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else if (path.startsWith("content://") || path.startsWith("file://")) {
                retriever.setDataSource(VoopeeApplication.getAppContext(), Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration key holds milliseconds as a string, for example "183000" gives 183000.
            // A non-numeric value, a bad source or a null path throws a RuntimeException, and the
            // method returns 0.
            return TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // The retriever holds native resources, so it is released on every path.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean deleteFile(String path) {
        // Returns false for an empty path, a missing file or a failed delete.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    public static String getFilePath(File file) {
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * The media id of a file taken on the phone, before it is uploaded.
     */
    public static String getFileUri(Context context, String mimeType, File file) {
        return Uri.fromFile(file).toString();
    }

    public static boolean hasShareableMedia(List<MoodsMediaModel> mediaList) {
        if (mediaList == null) {
            return false;
        }
        for (MoodsMediaModel media : mediaList) {
            String ct = media.getCt();
            // A missing content type counts as shareable. For example, "image/jpeg" gives true at
            // once, and a list of only "audio/aac" gives false.
            if (TextUtils.isEmpty(ct) || ct.contains("image") || ct.contains("video")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package info; the lookup only tests that the package
            // exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isExceedSizeLimit(String path) {
        // File.length is 0 for a missing file, so a missing path is never over the limit.
        return !TextUtils.isEmpty(path) && new File(path).length() > MAX_VIDEO_SIZE;
    }

    /**
     * A video that cannot be read, or is over the size limit, is not posted.
     */
    public static boolean isUnsupportedVideo(String path) {
        // Existence is checked first, because the size check alone would pass a missing file.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return true;
        }
        return isExceedSizeLimit(path);
    }
}
