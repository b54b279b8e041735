package ph.privivex.nce.webservice;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.Utils;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;

/**
 * The presence web service (SettingsProvider.PRESENCE_WS_URL + "/Presence"), used instead of SIP
 * SUBSCRIBE/PUBLISH where SettingsProvider.PRESENCE_WEBSERVICE_ENABLED says so. A subscribe posts
 * the phone book's numbers and gets back, as JSON (see NCEJSONPresenceAndMoodParser), which of
 * them belong to app users, with their presence and published mood; a publish posts the own
 * presence and mood. Requests are form posts: NCEMsisdn, RequesType, Cookie and the request's
 * own fields.
 */
public class PresenceWSClient extends AsyncTask<Void, Void, String> {

    private static final String TAG = PresenceWSClient.class.getSimpleName();

    /** Set while a subscribe waits for its answer. */
    public static volatile boolean isWaitingForSoapResult;
    /** Set when another subscribe was asked for meanwhile; it is sent once the answer is in. */
    public static volatile boolean hasPendingSubscribe;
    /** Whether the last subscribe, or the one waiting to be sent, asks for the whole state again. */
    public static volatile boolean isReset;

    private final String requestType;
    private final List<NameValuePair> params;

    private PresenceWSClient(String requestType, List<NameValuePair> params) {
        this.requestType = requestType;
        this.params = params;
    }

    private static List<NameValuePair> baseParams(String requestType) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("NCEMsisdn", Common.getInstance().getMsisdn()));
        params.add(new BasicNameValuePair("RequesType", requestType));
        params.add(new BasicNameValuePair("Cookie", SettingsProvider.COOKIE_VALUE));
        return params;
    }

    /** Asks for the presence of the numbers; reset asks for the whole state again. */
    public static void subscribe(List<String> numbers, boolean reset) {
        if (isWaitingForSoapResult) {
            hasPendingSubscribe = true;
            isReset = isReset || reset;
            return;
        }
        isWaitingForSoapResult = true;
        isReset = reset;
        List<NameValuePair> params = baseParams("subscribe");
        params.add(new BasicNameValuePair("Reset", String.valueOf(reset)));
        params.add(new BasicNameValuePair("Contacts", numbers == null ? "" : TextUtils.join(";", numbers)));
        new PresenceWSClient("subscribe", params).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /** Publishes the own presence, and the mood message and photo when given. */
    public static void publish(boolean online, String message, String photo) {
        List<NameValuePair> params = baseParams("publish");
        params.add(new BasicNameValuePair("Status", online ? "open" : "closed"));
        if (message != null) {
            params.add(new BasicNameValuePair("Msg", message));
        }
        if (photo != null) {
            params.add(new BasicNameValuePair("Photo", photo));
        }
        new PresenceWSClient("publish", params).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... nothing) {
        String answer = null;
        try {
            answer = post("/Presence", params);
            if (answer != null && "subscribe".equals(requestType)) {
                NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(answer.getBytes("UTF-8")),
                        true, true, true);
            }
        } catch (Exception e) {
            Log.e(TAG, requestType, e);
        } finally {
            if ("subscribe".equals(requestType)) {
                isWaitingForSoapResult = false;
            }
        }
        return answer;
    }

    @Override
    protected void onPostExecute(String answer) {
        if ("subscribe".equals(requestType) && hasPendingSubscribe) {
            hasPendingSubscribe = false;
            subscribe(new ArrayList<String>(ContactManager.getInstance().contactsByNumber.keySet()), isReset);
        }
    }

    /** Posts the form to the web service's path; the answer's text, or null on an HTTP error. */
    static String post(String path, List<NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(Utils.encode(param.getName())).append('=').append(Utils.encode(param.getValue()));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsProvider.PRESENCE_WS_URL + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                Log.w(TAG, path + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
