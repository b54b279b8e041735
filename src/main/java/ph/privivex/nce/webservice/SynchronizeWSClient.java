package ph.privivex.nce.webservice;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.sip.SettingsProvider;

/**
 * The synchronize web service (SettingsProvider.PRESENCE_WS_URL + "/Synchronize"): posts the
 * parameters it is given (NCEMsisdn, RequesType) and applies the presence settings it answers
 * (see NCEJSONSettingsParser). The Minimize page (More state 5) waits for this answer under its
 * loading dialog and 30 s time-out, which the answer ends.
 */
public class SynchronizeWSClient extends AsyncTask<List<NameValuePair>, Void, String> {

    private static final String TAG = SynchronizeWSClient.class.getSimpleName();

    @Override
    protected String doInBackground(List<NameValuePair>... params) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        if (params != null && params.length > 0 && params[0] != null) {
            form.addAll(params[0]);
        }
        form.add(new BasicNameValuePair("Cookie", SettingsProvider.COOKIE_VALUE));
        try {
            String answer = PresenceWSClient.post("/Synchronize", form);
            if (answer != null && !isCancelled()) {
                NCEJSONSettingsParser.parseJsonSettings(answer);
            }
            return answer;
        } catch (Exception e) {
            Log.e(TAG, "synchronize", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        if (answer == null || activity == null || activity.moreManager == null || activity.moreManager.state != 5) {
            return;
        }
        if (activity.moreManager.progressDialog != null && activity.moreManager.progressDialog.isShowing()) {
            activity.moreManager.progressDialog.dismiss();
        }
        if (MoreManager.getTimeoutTimer() != null) {
            MoreManager.getTimeoutTimer().cancel();
            MoreManager.clearTimeoutTimer();
        }
    }
}
