/*
 * Declares Retrofit calls that return RxJava Observables: requestFileId posts to dir/assign with a
 * count query, and uploadFile posts one multipart part to the relative path given by fid.
 */
package ph.privivex.nce.moods.service;

import okhttp3.MultipartBody;

import ph.privivex.nce.moods.model.MoodsAssignmentModel;
import ph.privivex.nce.moods.model.MoodsUploadedFileModel;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface MoodsFileUploadService {
    @POST("dir/assign")
    Observable<MoodsAssignmentModel> requestFileId(@Query("count") int count);

    @Multipart
    @POST("{fid}")
    Observable<MoodsUploadedFileModel> uploadFile(@Path("fid") String fid, @Part MultipartBody.Part file);

}
