package ph.privivex.nce.webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Reads what the presence service tells about numbers, from SIP NOTIFY bodies and from the
 * presence web service's answers, and hands it to ContactManager. A document is one entry, a JSON
 * array of entries, or an object holding the array under "presence". An entry names a number and
 * what is known about it, under long or short keys:
 * <pre>
 *   number / n          the number
 *   status / s          "active" / "1": an app user's, "new" / "2": its owner just signed up,
 *                       "terminated" / "0": not (any more) an app user's
 *   voopee_number / v   the owner's app number, when it is another number
 *   online / o          1 online, 0 offline
 *   msg / m             the published mood message
 *   photo / p           the published photo's address
 * </pre>
 * statusForm says the entries carry a status; without it only presence and mood are read.
 */
public class NCEJSONPresenceAndMoodParser {

    private NCEJSONPresenceAndMoodParser() {
    }

    public static void parseJson(InputStream in, boolean statusForm, boolean isSubscribeBody, boolean longKeys)
            throws IOException, JSONException {
        String text = read(in).trim();
        JSONArray entries;
        if (text.startsWith("[")) {
            entries = new JSONArray(text);
        } else {
            JSONObject document = new JSONObject(text);
            entries = document.optJSONArray("presence");
            if (entries == null) {
                entries = new JSONArray().put(document);
            }
        }
        ContactManager manager = ContactManager.getInstance();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            MoodModel mood = read(entry, statusForm, longKeys);
            if (mood.number != null) {
                manager.updatePresence(mood.number, mood.appUser, mood.newSignUp, mood.appNumber,
                        mood.presence, mood.message, mood.photo);
            }
        }
        manager.presenceUpdated();
    }

    private static MoodModel read(JSONObject entry, boolean statusForm, boolean longKeys) {
        MoodModel mood = new MoodModel(string(entry, longKeys ? "number" : "n"));
        if (statusForm) {
            String status = string(entry, longKeys ? "status" : "s");
            if ("active".equalsIgnoreCase(status) || "1".equals(status)) {
                mood.appUser = Boolean.TRUE;
            } else if ("new".equalsIgnoreCase(status) || "2".equals(status)) {
                mood.appUser = Boolean.TRUE;
                mood.newSignUp = true;
            } else if ("terminated".equalsIgnoreCase(status) || "0".equals(status)) {
                mood.appUser = Boolean.FALSE;
            }
        }
        mood.appNumber = string(entry, longKeys ? "voopee_number" : "v");
        String online = string(entry, longKeys ? "online" : "o");
        if (online != null) {
            mood.presence = "1".equals(online) || "true".equalsIgnoreCase(online) || "open".equalsIgnoreCase(online) ? 1 : 0;
        }
        mood.message = string(entry, longKeys ? "msg" : "m");
        mood.photo = string(entry, longKeys ? "photo" : "p");
        return mood;
    }

    private static String string(JSONObject entry, String key) {
        return entry.has(key) && !entry.isNull(key) ? entry.optString(key) : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
