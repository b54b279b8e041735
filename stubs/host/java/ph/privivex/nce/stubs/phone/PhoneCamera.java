/*
 * Stand-in for the phone's camera app, which Robolectric lacks: it answers a picture capture
 * (MediaStore.ACTION_IMAGE_CAPTURE) that the app started for a result as a camera app does. It
 * takes a picture, writes it as a JPEG to the address the app gave in EXTRA_OUTPUT and returns
 * RESULT_OK with no data; without EXTRA_OUTPUT it returns the picture as the "data" Bitmap extra.
 */
package ph.privivex.nce.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

public final class PhoneCamera {

    private PhoneCamera() {
    }

    /**
     * Answers the capture the activity started last for a result, if that is what it started;
     * true when it did. The picture is width x height, one colour.
     */
    public static boolean answer(Activity activity, int width, int height) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff6699cc);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
            return true;
        }
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            return true;
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        return true;
    }
}
