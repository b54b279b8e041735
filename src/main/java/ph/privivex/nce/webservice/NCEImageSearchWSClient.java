/*
 * Runs an image search off the main thread and shows its result in the CoolBar. doInBackground
 * takes the "q" value from the given pairs and calls search. search sends a GET to searchUrl and
 * turns the JSON array it gets back into ImageSearch items. onPostExecute hands the list to the
 * search page of whichever CoolBar dialog is open. Empty words give an empty list with no request,
 * while any failure gives null, and both reach the search page as they are.
 */
package ph.privivex.nce.webservice;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sip.SettingsProvider;

/**
 * Asks the image search web service (host and port from SettingsProvider) for the images that
 * match the words given as the "q" parameter, and shows them on the search page of the CoolBar
 * that is open. The service answers a JSON array of {"url", "code"}.
 */
public class NCEImageSearchWSClient extends AsyncTask<List<NameValuePair>, Void, List<ImageSearch>> {

    private static final String TAG = NCEImageSearchWSClient.class.getSimpleName();

    /** The search address of the image search web service. */
    public static String searchUrl() {
        return (SettingsProvider.IMAGE_SEARCH_WS_SSL ? "https://" : "http://") + SettingsProvider.IMAGE_SEARCH_WS_HOST
                + ":" + SettingsProvider.IMAGE_SEARCH_WS_PORT + "/imagesearch/search";
    }

    /** Searches now; null when the service could not be reached. */
    public static List<ImageSearch> search(String words) {
        try {
            // Null words are sent as an empty query, and URLEncoder turns spaces into "+", so "red
            // cat" becomes q=red+cat.
            HttpURLConnection connection = (HttpURLConnection) new URL(searchUrl() + "?q="
                    + URLEncoder.encode(words == null ? "" : words, "UTF-8")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Integer division keeps only 2xx codes; a 304 gives 3, so the body is not read and
            // null is returned.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return null;
            }
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The loop stops at end of stream, where read returns -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                // Disconnecting in finally releases the connection even when reading throws.
                connection.disconnect();
            }
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            List<ImageSearch> images = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // optString gives "" for a missing key, so an item without a url still becomes an
                // ImageSearch with an empty address.
                images.add(new ImageSearch(item.optString("url"), item.optString("code")));
            }
            return images;
        } catch (Exception e) {
            Log.e(TAG, "image search failed", e);
            return null;
        }
    }

    @Override
    protected List<ImageSearch> doInBackground(List<NameValuePair>... params) {
        String words = "";
        if (params != null && params.length > 0 && params[0] != null) {
            for (NameValuePair pair : params[0]) {
                // When several "q" pairs are given, the last one wins.
                if ("q".equals(pair.getName())) {
                    words = pair.getValue();
                }
            }
        }
        // Empty or missing words skip the network and return an empty list, which is not the same
        // as the null a failed search returns.
        return TextUtils.isEmpty(words) ? new ArrayList<ImageSearch>() : search(words);
    }

    @Override
    protected void onPostExecute(List<ImageSearch> images) {
        CoolBarDialog dialog = null;
        // The sticker dialog is chosen only while it is attached to its activity. Otherwise the
        // main activity's coolBarDialog is used, which may itself be null.
        if (MoodsPostActivity.getInstance() != null && MoodsPostActivity.getInstance().stickerCoolBarDialog != null
                && MoodsPostActivity.getInstance().stickerCoolBarDialog.isAdded()) {
            dialog = MoodsPostActivity.getInstance().stickerCoolBarDialog;
        } else if (HalfPriceAndroidClientActivity.getInstance() != null) {
            dialog = HalfPriceAndroidClientActivity.getInstance().coolBarDialog;
        }
        // Without a dialog or its pager adapter, the result is dropped.
        if (dialog != null && dialog.pagerAdapter != null) {
            dialog.pagerAdapter.showSearchResults(images);
        }
    }
}
