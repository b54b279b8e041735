/*
 * Uploads a multipart photo entity on a worker thread and records the outcome on the main thread.
 * doInBackground posts the first entity and returns the url found in the decoded answer, "" when
 * the url is absent, or null on a non-200 status or any error. onPostExecute cancels the photo
 * timeout and counts failures in a static counter that all instances share. For the user's own
 * photo it then updates Common and NCEUploadPhotoServiceImpl and queues a publish job for
 * NCEPresenceSync.
 */
package ph.privivex.nce.webservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.client.service.impl.NCEUploadPhotoServiceImpl;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Posts a photo (or the removal of the user's own photo) to the photo web service at
 * SettingsProvider.UPLOAD_PHOTO_URL. The service answers the photo's address in FICS.BODY1.url.
 * A new own photo is then kept in Common and published with the presence.
 */
public class UploadPhotoWSClient extends AsyncTask<MultipartEntity, Void, String> {

    private static final String TAG = UploadPhotoWSClient.class.getSimpleName();
    private static final int MAX_RETRIES = 3;
    /**
     * This counter is static, so failures add up across instances until a success or
     * resetRetryCounter sets it back to 0.
     */
    private static int retryCounter = 0;

    private final boolean isSelf;
    private final String recipient;

    /**
     * isSelf with no recipient removes the user's own photo; a recipient (room or group) uploads
     * that conversation's photo.
     */
    public UploadPhotoWSClient(boolean isSelf, String recipient) {
        this.isSelf = isSelf;
        this.recipient = recipient;
    }

    public static void resetRetryCounter() {
        retryCounter = 0;
    }

    @Override
    protected String doInBackground(MultipartEntity... entities) {
        DefaultHttpClient httpClient = null;
        try {
            HttpParams params = new BasicHttpParams();
            // The connection and socket time-outs are 30 s each.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(SettingsProvider.UPLOAD_PHOTO_URL);
            // Only the first entity is sent. With no entity the index throws, and the catch turns
            // that into null.
            post.setEntity(entities[0]);
            HttpResponse response = httpClient.execute(post);
            // The body is read before the status is checked, so the entity is consumed either way.
            String answer = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            // The answer goes through StringUtils.decodeResponse before parsing. A missing FICS or
            // BODY1 object throws, which gives null.
            JSONObject body = new JSONObject(StringUtils.decodeResponse(answer)).getJSONObject("FICS").getJSONObject("BODY1");
            // A missing url yields "", not null, so it still counts as a success.
            return body.optString("url", "");
        } catch (Exception e) {
            Log.e(TAG, "upload", e);
            return null;
        } finally {
            // The connection manager is shut down on every path, releasing the client's
            // connections.
            if (httpClient != null && httpClient.getConnectionManager() != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    protected void onPostExecute(String url) {
        // The photo timeout is cancelled whether the upload worked or failed.
        if (NCETimers.getInstance() != null) {
            NCETimers.getInstance().cancelPhotoTimeout();
        }
        if (url == null) {
            retryCounter++;
            if (recipient == null) {
                Common.getInstance().setPhotoUploadPending(true);
                // Only own-photo failures are flagged. A retry stays pending while the counter is
                // below 3: the third failure sets it to 3 and clears the flag.
                Common.getInstance().setPhotoRetryPending(retryCounter < MAX_RETRIES);
            }
            return;
        }
        // Any success resets the counter, including a conversation upload.
        retryCounter = 0;
        if (recipient != null) {
            // A conversation photo upload ends here and leaves Common and the upload service
            // untouched.
            return;
        }
        NCEUploadPhotoServiceImpl service = NCEUploadPhotoServiceImpl.getInstance();
        // For a removal the returned url is not used: the service's url is cleared and the avatar
        // path is set to "".
        if (isSelf) {
            service.photoUrl = null;
            Common.getInstance().setAvatarPath("");
        } else {
            service.photoUrl = url;
            Common.getInstance().setAvatarPath(url);
            Common.getInstance().setPhotoRemoved(false);
        }
        // Once the upload has succeeded, the pending upload and the change flags are cleared, and
        // the photo is marked as synced.
        service.pendingUpload = null;
        Common.getInstance().setPhotoUploadPending(false);
        Common.getInstance().setPhotoChanged(false);
        Common.getInstance().setPhotoSynced(true);

        Intent intent = new Intent(VoopeeApplication.getAppContext(), NCEPresenceSync.class);
        intent.setAction("ph.privivex.nce.ACTION_PUBLISH");
        try {
            // The work is queued as job id 2. If enqueueWork throws IllegalStateException, it is
            // only printed, and the changes already made in Common stay.
            JobIntentService.enqueueWork(VoopeeApplication.getAppContext(), NCEPresenceSync.class, 2, intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
