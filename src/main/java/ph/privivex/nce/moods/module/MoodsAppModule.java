/*
 * Dagger module that keeps the Application passed to its constructor and provides it as a
 * singleton Application binding.
 */
package ph.privivex.nce.moods.module;

import android.app.Application;
import android.content.Context;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class MoodsAppModule {

    private final Application application;

    public MoodsAppModule(Application application) {
        this.application = application;
    }

    @Provides
    @Singleton
    Application provideApplication() {
        return application;
    }

    @Provides
    @Singleton
    Context provideContext() {
        // The same object serves as Context, so injected contexts have application lifetime, not
        // activity lifetime.
        return application;
    }
}
