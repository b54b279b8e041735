/*
 * Retrofit interface that POSTs an OOBModel as JSON body to the base URL root and emits
 * OOBModelResponse as an RxJava Observable.
 */
package ph.privivex.nce.signup;

import ph.privivex.nce.signup.model.OOBModel;
import ph.privivex.nce.signup.response.OOBModelResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface SignUpService {

    @POST("/")
    Observable<OOBModelResponse> setOOBDestiantion(@Body OOBModel ffeModel);

}
