/*
 * Searches images on a web service. search builds one GET request from the words, reads the whole
 * response body and turns each element of the JSON array into a StickerSearchEntity. The request
 * is deferred inside a Single, so it runs on subscription, and failures reach the subscriber as
 * errors.
 */
package ehorizon.com.data.data.remote;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ehorizon.com.data.database.entity.response.StickerSearchEntity;
import io.reactivex.Single;

/**
 * The image search web service at the given base address: "imagesearch/search?q=words" answers a
 * JSON array of {"url", "code"}.
 */
public class StickerSearchRemoteDataSource {

    private final String baseUrl;

    public StickerSearchRemoteDataSource(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public Single<List<StickerSearchEntity>> search(final String words) {
        // Nothing is sent until subscription, and each subscription makes a new request.
        return Single.fromCallable(new Callable<List<StickerSearchEntity>>() {
            @Override
            public List<StickerSearchEntity> call() throws Exception {
                // The words are URL-encoded, so "cat hat" is sent as q=cat+hat.
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "imagesearch/search?q="
                        + URLEncoder.encode(words, "UTF-8")).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status outside 200–299 becomes an IOException, which the Single emits as its
                // error.
                if (connection.getResponseCode() / 100 != 2) {
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    throw new java.io.IOException("image search: " + code);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                try {
                    // Reads until read returns -1 at the end of the stream. The connection is
                    // closed even when reading fails.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    connection.disconnect();
                }
                // The body must be a JSON array, or JSONException is thrown and reaches the
                // subscriber.
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                List<StickerSearchEntity> results = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // optString gives "" for a missing key, so an item with no url or code still
                    // yields an entry.
                    results.add(new StickerSearchEntity(item.optString("url"), item.optString("code")));
                }
                return results;
            }
        });
    }
}
