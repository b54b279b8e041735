/*
 * Media helpers for files on the phone. One reads an image's pixel size without decoding its
 * pixels. The other writes a JPEG still of a video into the compressed-videos directory and
 * returns that file's path.
 */
package ph.privivex.nce.moods.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ph.privivex.nce.Constants;

public class MoodsBitmapUtil {

    /**
     * The longer side of the image in pixels, or -1 when it cannot be read.
     */
    public static int getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable or missing file leaves the bounds non-positive. Otherwise, for example,
        // 4000x3000 gives 4000.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -1;
        }
        return Math.max(options.outWidth, options.outHeight);
    }

    /**
     * Writes a still of the video as JPEG and returns its path, or null.
     */
    public static String createVideoThumbnail(String videoPath, String suffix, long id) {
        if (videoPath == null) {
            return null;
        }
        // Returns null when no frame can be read from the video.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail == null) {
            return null;
        }
        File dir = new File(Constants.compressedVideosDir);
        if (!dir.exists()) {
            // If the directory cannot be made, opening the stream throws, and the method returns
            // null.
            dir.mkdirs();
        }
        String name = new File(videoPath).getName();
        int dot = name.lastIndexOf('.');
        // For example, "/x/clip.mp4" with suffix "_a" and id 7 gives "clip_a_7_thumb.jpg". A
        // negative id adds nothing, and a name whose only dot is its first character is kept
        // whole. The same video, suffix and id overwrite the earlier file.
        File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + suffix + (id >= 0 ? "_" + id : "") + "_thumb.jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on both the success path and the failure path.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String createThumbnail(String videoPath, String suffix, long id) {
        return createVideoThumbnail(videoPath, suffix, id);
    }
}
