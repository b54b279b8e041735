package ph.privivex.nce.moods;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.service.MoodsService;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.moods.MoodsServerStandIn;
import ph.privivex.nce.utils.Common;

/**
 * Starts the Moods service and file store stand-ins where SettingsProvider points the app, with a
 * signed-up, registered account (OWN_NUMBER) and a second user (OTHER_NUMBER) who uses the service
 * from another phone.
 */
public abstract class MoodsStandInTestBase {
    protected static final String OWN_NUMBER = "639170000001";
    protected static final String OTHER_NUMBER = "639170000002";
    protected static final long TIMEOUT = 10000;

    protected MoodsServerStandIn moods;
    protected DfsFileStoreStandIn dfs;
    protected Context context;

    @Before
    public void startStandIns() throws Exception {
        moods = new MoodsServerStandIn(SettingsProvider.HOST, SettingsProvider.MOODS_HTTP_PORT);
        moods.start();
        dfs = new DfsFileStoreStandIn(SettingsProvider.HOST, SettingsProvider.DFS_PORT);
        dfs.start();
        SettingsProvider.DFS_URL = "http://" + SettingsProvider.HOST + ":" + SettingsProvider.DFS_PORT;
        moods.putProfile(OWN_NUMBER, "Ana", "Cruz", null);
        moods.putProfile(OTHER_NUMBER, "Ben", "Reyes", null);

        context = RuntimeEnvironment.getApplication();
        // the settings singleton an earlier test of this JVM may have left, holding its application
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        common.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("msisdn", OWN_NUMBER)
                .putString("user_number", OWN_NUMBER)
                .putInt("voopee_screen", 9)
                .commit();
        HalfPriceService.sipState = SipManagerState.READY;
        DatagramSocket probe = new DatagramSocket(0);
        int sipPort = probe.getLocalPort();
        probe.close();
        SipManager.createInstance(SettingsProvider.HOST, sipPort);
    }

    @After
    public void stopStandIns() throws Exception {
        AppTestReset.tearDown(moods, dfs);
    }

    /**
     * The Moods service as the app of the second user's phone reaches it.
     */
    protected static MoodsService otherPhone() {
        return new Retrofit.Builder()
                .baseUrl(SettingsProvider.MOODS_HTTP_HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(MoodsService.class);
    }

    /** A post or comment content as the app sends it. */
    protected static String content(String text) {
        return MoodsPostPresenter.buildContent(text, null, null).toString();
    }

    /**
     * Runs the main looper until the condition holds; answers from the stand-ins arrive on it.
     */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
