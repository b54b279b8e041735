package ph.privivex.nce.signup.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import ph.privivex.nce.sip.SettingsProvider;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the sign-up web service, the JSON POST service that HttpClient posts to:
 * JSON bodies through Gson, answers as Rx Observables, and the sign-up timeout of HttpClient.
 */
public class RestClient {

    private RestClient() {
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
