package ph.privivex.commons.util;

import android.app.Application;

/**
 * The base of the app's Application class.
 */
public class NCECommonUtilApplication extends Application {
}
