package ph.privivex.nce.webservice;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.nce.utils.Common;

/**
 * Reads the presence settings the server keeps for the user: a JSON object with
 * "presence_enabled" (1 the own presence shows, 0 it is hidden) and "presence_tag" (the tag the
 * next presence subscribe carries). Keys that are missing leave the setting as it is.
 */
public class NCEJSONSettingsParser {

    private static final String TAG = NCEJSONSettingsParser.class.getSimpleName();

    private NCEJSONSettingsParser() {
    }

    public static void parseJsonSettings(String settings) {
        if (TextUtils.isEmpty(settings)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(settings);
            if (json.has("presence_enabled")) {
                Common.getInstance().setPresenceEnabled(json.getInt("presence_enabled"));
            }
            if (json.has("presence_tag")) {
                Common.getInstance().updatePresenceTag(json.getString("presence_tag"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "settings " + settings, e);
        }
    }
}
