/*
 * Dagger module building the shared REST stack. A singleton Gson and OkHttpClient feed one
 * Retrofit at the base URL, and the MoodsService interface is created from it once per component.
 */
package ph.privivex.nce.moods.module;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import okhttp3.OkHttpClient;

import ph.privivex.nce.moods.service.MoodsService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Moods REST service at baseUrl.
 */
@Module
public class MoodsNetModule {

    private final String baseUrl;

    public MoodsNetModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Provides
    @Singleton
    Gson provideGson() {
        return new Gson();
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        // Connect, read and write are each capped at 30 seconds; a call that stalls longer fails
        // and reaches its subscriber's error path.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit(Gson gson, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    MoodsService provideMoodsService(Retrofit retrofit) {
        // Retrofit generates the implementation from the interface's annotations, using the Gson
        // converter and RxJava adapter set on this Retrofit.
        return retrofit.create(MoodsService.class);
    }
}
