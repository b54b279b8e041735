package ph.privivex.commons.util.system;

import android.os.Build;

/**
 * Facts about the device.
 */
public class DeviceUtils {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
}
