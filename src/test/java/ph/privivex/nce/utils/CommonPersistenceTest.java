/*
 * Checks that values set through Common and NceAppSettings are written by commitChanges to the
 * app's default preferences XML, and that a new Common reads them back. setUp sets
 * VoopeeApplication's static appContext by reflection and clears Common's static instance.
 * Clearing the instance again after writing makes getInstance build a fresh object, so each
 * assertion can only pass if the value was read from the file.
 */
package ph.privivex.nce.utils;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.more.settings.NceAppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Values set through Common and NceAppSettings are written to the default SharedPreferences file
 * and read back by a new Common, as after the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonPersistenceTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The test runs under a plain Application, so VoopeeApplication never starts up; its
        // static appContext is set here by reflection instead.
        context = RuntimeEnvironment.getApplication();
        Field appContext = VoopeeApplication.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, context);
        dropCommon();
    }

    /**
     * Sets Common's static instance to null so that the next getInstance builds a new Common;
     * nothing else is reset.
     */
    private static void dropCommon() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private String prefsFile() throws Exception {
        // Android names the default SharedPreferences file <package>_preferences.xml under
        // shared_prefs.
        File file = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        assertTrue("preferences file written", file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void commonValuesSurviveARestart() throws Exception {
        Common common = Common.getInstance();
        common.setMsisdn("+639175550101");
        common.setVoopeeScreen(9);
        common.setThemeIndex(3);
        common.setNewSignUpDate(1234567890123L);
        common.setPhotoRemoved(true);
        common.setInCallFirst("2");
        common.setOutCallOpt1("3");
        // The file is read only after commitChanges, which is expected to have written it by the
        // time it returns.
        common.commitChanges();

        String file = prefsFile();
        assertTrue(file.contains("+639175550101"));

        dropCommon();
        Common restarted = Common.getInstance();
        assertEquals("+639175550101", restarted.getMsisdn());
        // getMyNumber must give back the number that was set through setMsisdn.
        assertEquals("+639175550101", restarted.getMyNumber());
        assertEquals(9, restarted.getVoopeeScreen());
        assertEquals(3, restarted.getThemeIndex());
        assertEquals(1234567890123L, restarted.getNewSignUpDate());
        assertTrue(restarted.isPhotoRemoved());
        // The abroad and home-country options are read under their second names too.
        assertEquals("2", restarted.getInCallAbOpt1());
        assertEquals("3", restarted.getOutCallHcOpt1());
        // getMinimizeFirst must also read the value stored by setOutCallOpt1.
        assertEquals("3", restarted.getMinimizeFirst());
    }

    @Test
    public void appSettingsSurviveARestart() throws Exception {
        NceAppSettings.Messaging.setVoiceBubbleLoudspeaker(true);
        // 105 is expected to make isShowAll true after the restart.
        NceAppSettings.Messaging.setShowAllValue(105);
        NceAppSettings.Notifications.setSoundEnabled(false);
        NceAppSettings.Core.setHapticEnabled(false);
        Common.getInstance().commitChanges();

        String file = prefsFile();
        assertTrue(file.contains("settings.messaging.showall"));

        // Only Common is dropped, so the NceAppSettings getters below must take their values from
        // the file that the new Common reads.
        dropCommon();
        assertTrue(NceAppSettings.Messaging.isVoiceBubbleLoudspeaker());
        assertEquals(105, NceAppSettings.Messaging.getShowAllValue());
        assertTrue(NceAppSettings.Messaging.isShowAll());
        assertFalse(NceAppSettings.Notifications.isSoundEnabled());
        assertFalse(NceAppSettings.Core.isHapticEnabled());
    }
}
