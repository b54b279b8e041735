package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * Boot: a BOOT_COMPLETED broadcast to a signed-up app whose SIM is the one it signed up
 * with starts the SIP service, which registers with the server; after a SIM change nothing is
 * started and the stored profile is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class BootBroadcastTest extends SipStandInTestBase {

    /**
     * The default preferences the receiver writes boot_state to; reads pass -1 as default, so -1
     * means the key was never written.
     */
    private SharedPreferences prefs;

    @Before
    public void setUpPhone() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(BackgroundTestSupport.app());
        // A non-empty first name, so the SIM-change test can see the profile dropped.
        Prefs.putString2("FNAME", "Ana");
        shadowOf(BackgroundTestSupport.app()).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        SignUpActivity.permissionGranted = false;
        TelephonyManager telephony = (TelephonyManager) BackgroundTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ready SIM with the number and subscriber id the base class signed up with, so the
        // receiver finds the SIM it knows.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setLine1Number(OWN_NUMBER);
        shadowOf(telephony).setSubscriberId(OWN_IMSI);
    }

    private void boot() {
        BackgroundTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper; idling it runs the receiver before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheSipServiceOfASignedUpApp() {
        boot();

        Intent start = BackgroundTestSupport.nextServiceStart(HalfPriceService.class);
        assertNotNull("service started", start);
        // The extra the receiver adds to the start it asks for.
        assertEquals("RebootReceiver", start.getStringExtra("showNotification"));
        assertEquals(0, prefs.getInt("boot_state", -1));

        // The start is only recorded, so the test builds the service from that intent itself,
        // creates it and delivers the start command with flags 0 and start id 1.
        serviceController = Robolectric.buildService(HalfPriceService.class, start).create().startCommand(0, 1);
        waitForState(SipManagerState.READY);
        assertTrue(server.isRegistered(OWN_NUMBER));
    }

    @Test
    public void bootWithAnotherSimStartsNothingAndDropsTheProfile() {
        TelephonyManager telephony = (TelephonyManager) BackgroundTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Only the subscriber id changes; the line number stays the signed-up one.
        shadowOf(telephony).setSubscriberId("515029999999999");

        boot();

        assertNull(BackgroundTestSupport.nextServiceStart(HalfPriceService.class));
        assertEquals(3, prefs.getInt("boot_state", -1));
        // The dropped profile leaves an empty first name, not the null default.
        assertEquals("", Prefs.getString2("FNAME", null));
    }

    @Test
    public void bootWithoutThePhonePermissionsChecksNothing() {
        // With the permissions denied, no boot_state is written and the read falls back to -1.
        shadowOf(BackgroundTestSupport.app()).denyPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);

        boot();

        assertNull(BackgroundTestSupport.nextServiceStart(HalfPriceService.class));
        assertEquals(-1, prefs.getInt("boot_state", -1));
    }
}
