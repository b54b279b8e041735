/*
 * Retrofit endpoint that GETs a file from a per-call URL, streaming the response body instead of
 * buffering it.
 */
package ph.privivex.nce.moods.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface MoodsFileDownloadService {
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

}
