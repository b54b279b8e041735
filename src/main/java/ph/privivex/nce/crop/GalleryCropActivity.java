/*
 * Supplies the crop flow's source image from an image picker. pickSource starts the picker and
 * closes the screen if no app can handle it, and sourceOf reads the chosen image's Uri from the
 * returned result.
 */
package ph.privivex.nce.crop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.soundcloud.android.crop.Crop;

/**
 * As CropActivity, with the picture picked from the gallery instead of taken.
 */
public class GalleryCropActivity extends CropActivity {

    private static final String TAG = GalleryCropActivity.class.getSimpleName();

    @Override
    void pickSource() {
        try {
            // Starts the library's image-picking activity for a result under REQUEST_SOURCE; the
            // reply is read through sourceOf.
            Crop.pickImage(this, REQUEST_SOURCE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no gallery", e);
            finish();
        }
    }

    @Override
    Uri sourceOf(Intent data) {
        // A null Intent, such as from a cancelled pick, gives a null Uri.
        return data != null ? data.getData() : null;
    }
}
