package ph.privivex.nce.bitmapfun.util;

import android.os.Build;

/**
 * Platform checks for the image loading classes.
 */
public class Utils {

    /** BitmapFactory can decode into a reused bitmap of any size from API 19. */
    public static boolean canReuseBitmaps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
