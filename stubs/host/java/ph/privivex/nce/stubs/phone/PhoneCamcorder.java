/*
 * Stand-in for the phone's camcorder (the camera and encoder behind MediaRecorder), as a Robolectric
 * shadow of MediaRecorder (robolectric.properties names it for every test and the start).
 * Robolectric's own MediaRecorder writes nothing; this one, when a recording from the camera stops,
 * writes the file the app gave to setOutputFile: a small MP4 file (its "ftyp" box, then an "mdat"
 * box holding one frame of the video size set, as a JPEG), and tells the phone's media framework
 * (Robolectric's MediaMetadataRetriever and MediaPlayer shadows) that frame and the recording's
 * length, so that they read the file as they would a real recording.
 */
package ph.privivex.nce.stubs.phone;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class PhoneCamcorder extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getVideoSource() != MediaRecorder.VideoSource.CAMERA || getOutputPath() == null) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(Math.max(1, getVideoWidth()), Math.max(1, getVideoHeight()),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + jpeg.size());
            out.writeBytes("mdat");
            jpeg.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + getOutputPath(), e);
        }
        // the frame at the time the app asks for (1 microsecond, the start of the clip)
        ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 1, frame);
        int length = (int) Math.max(1, SystemClock.uptimeMillis() - startedAt);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(length, 0));
    }
}
