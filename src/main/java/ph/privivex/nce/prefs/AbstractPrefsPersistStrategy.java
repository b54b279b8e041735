package ph.privivex.nce.prefs;

import android.content.SharedPreferences;

/**
 * Writes a SharedPreferences editor's changes: applied in the background where the platform
 * offers it, committed otherwise.
 */
public abstract class AbstractPrefsPersistStrategy {

    public static void persist(SharedPreferences.Editor editor) {
        if (editor == null) {
            return;
        }
        editor.apply();
    }
}
