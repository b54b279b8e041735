/*
 * Retrofit declaration: one call POSTs an OOBModel body to the service root and emits the parsed
 * OOBModelResponse as an Rx Observable.
 */
package ph.privivex.nce.signup.network;

import ph.privivex.nce.signup.model.OOBModel;
import ph.privivex.nce.signup.response.OOBModelResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface SignUpService {

    @POST("/")
    Observable<OOBModelResponse> setOOBDestiantion(@Body OOBModel oobModel);

}
