/*
 * Dagger module that turns the URL given at construction into a Retrofit-backed
 * MoodsFileUploadService, with Gson bodies and RxJava call adapters.
 */
package ph.privivex.nce.moods.module;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import dagger.Module;
import dagger.Provides;

import okhttp3.OkHttpClient;

import ph.privivex.nce.moods.service.MoodsFileUploadService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The file store (DFS) at serverUrl: its master for file ids, or a volume for the upload.
 */
@Module
public class MoodsDFSNetworkModule {

    private final String serverUrl;

    public MoodsDFSNetworkModule(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Unscoped, so every injection builds its own OkHttpClient and Retrofit instead of sharing the
     * singletons of the main network module.
     */
    @Provides
    MoodsFileUploadService provideUploadService() {
        // Read and write may each take up to 120 seconds, four times the 30-second limits of the
        // main REST client.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(MoodsFileUploadService.class);
    }
}
