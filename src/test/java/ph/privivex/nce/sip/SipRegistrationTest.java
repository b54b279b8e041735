/*
 * Tests the SIP service's registration against a local SIP server using the setup shared by
 * `SipStandInTestBase`. The tests cover the first registration, refusal of an account the server
 * does not know, and renewal timing read from the server's request log. They also check two
 * screens the app opens: the update prompt when the server offers a newer version, and the
 * travelling dialog when the connection moves to a roaming network abroad.
 */
package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import ph.privivex.nce.Constants;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.WhenTravellingDialog;
import ph.privivex.nce.softwareupdate.SoftwareUpdateDialog;
import ph.privivex.nce.stubs.sip.SipServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest extends SipStandInTestBase {

    @Test
    public void signedUpAppRegistersFromTheStart() {
        startService();
        launchFromTheLauncher();

        waitForState(SipManagerState.READY);
        assertTrue(server.isRegistered(OWN_NUMBER));
        assertTrue(SipManager.getInstance().isRegistered());
    }

    @Test
    public void accountTheServerDoesNotKnowIsRefused() throws Exception {
        // A new server takes the old one's place, so the shared server object is replaced.
        server.stop();
        server = new SipServerStandIn(SettingsProvider.sipDomain, SettingsProvider.sipPort).start();
        // Only OTHER_NUMBER gets an account on the new server, so OWN_NUMBER's REGISTER is
        // answered 403.
        server.addAccount(OTHER_NUMBER, "515020000000002");

        startService();
        waitForState(SipManagerState.ERROR);

        assertFalse(server.isRegistered(OWN_NUMBER));
        assertFalse(SipManager.getInstance().isRegistered());
        assertEquals(403, SipManager.getInstance().getLastResponseCode());
        assertEquals(SipManagerState.ERROR, HalfPriceService.getSipState());
    }

    /**
     * Counts the REGISTER requests in the server's log, one per line that starts with the method
     * name.
     */
    private int registersSeen() {
        int count = 0;
        for (String line : server.getLog()) {
            if (line.startsWith("REGISTER ")) {
                count++;
            }
        }
        return count;
    }

    /** Lets the clock run on a second at a time until the server has seen that many REGISTERs; returns when. */
    private long clockWhenRegistersSeen(int count) {
        // Each step moves the main looper's clock on by one second, then gives the app's threads
        // about 30 ms of real time to send. The loop stops after 60 steps, so it covers at most a
        // minute of clock time.
        for (int second = 0; second < 60 && registersSeen() < count; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idleFor(30);
        }
        // The count must match exactly, so an extra REGISTER within the same second also fails the
        // test.
        assertEquals(count, registersSeen());
        return SystemClock.elapsedRealtime();
    }

    @Test
    public void registrationIsRenewedAtThePeriodTheServerGranted() {
        // With auto-scheduling on, the alarms the service sets fire as the looper's clock passes
        // their times, so the renewals can happen.
        ShadowAlarmManager.setAutoSchedule(true);
        server.setRegisterExpires(60);
        startRegisteredService();
        // This is the baseline: REGISTERs already sent while reaching READY are not counted as
        // renewals.
        int registers = registersSeen();

        long first = clockWhenRegistersSeen(registers + 1);
        long second = clockWhenRegistersSeen(registers + 2);
        // renewed at 80 % of the 60 s granted
        assertEquals(48, (second - first) / 1000.0, 1.0);
        assertTrue(server.isRegistered(OWN_NUMBER));
    }

    @Test
    public void aNewerVersionTheServerOffersOpensTheUpdatePrompt() {
        server.setLatestVersion("9.0.0");
        startRegisteredService();

        waitFor("the update prompt", new Condition() {
            @Override
            public boolean met() {
                // Each poll takes one started activity off the queue, so activities other than the
                // prompt are dropped along the way.
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && SoftwareUpdateDialog.class.getName().equals(started.getComponent().getClassName());
            }
        });
    }

    /** The phone's connection moves to another network, as Android tells the app and its running service. */
    private void connectionChanges(int type, String network) {
        // The network is built as connected and available, with the given type and subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The extra info holds the network's name, which is what makes "home" and "abroad" two
        // different networks.
        shadowOf(info).setExtraInfo(network);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Robolectric only records `startService` calls, so each start of HalfPriceService is
        // handed to the service here.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (HalfPriceService.class.getName().equals(started.getComponent().getClassName())) {
                serviceController.withIntent(started).startCommand(0, 1);
            }
        }
    }

    @Test
    public void aNetworkInAnotherCountryShowsWhenTravelling() {
        startService();
        launchFromTheLauncher();
        waitForState(SipManagerState.READY);
        // The test first settles on a home Wi-Fi network, so the later change is a move from one
        // network to another.
        connectionChanges(ConnectivityManager.TYPE_WIFI, "home");
        idleFor(1000);
        // This drains the activities opened so far, so the wait below only sees what the move
        // abroad opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened
        }

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The network's country becomes "sg" while the SIM stays "ph" from the base setup, and
        // roaming is turned on.
        shadowOf(telephony).setNetworkCountryIso("sg");
        shadowOf(telephony).setIsNetworkRoaming(true);
        connectionChanges(ConnectivityManager.TYPE_MOBILE, "abroad");

        // A one-element array lets the anonymous `Condition` keep the matched intent.
        final Intent[] shown = new Intent[1];
        waitFor("when travelling", new Condition() {
            @Override
            public boolean met() {
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null && WhenTravellingDialog.class.getName().equals(started.getComponent().getClassName())) {
                    shown[0] = started;
                }
                return shown[0] != null;
            }
        });
        assertEquals(Constants.TRAVELLING_STATES.ABROAD, shown[0].getSerializableExtra("when travelling state"));
        assertNotNull(shown[0].getStringExtra("when travelling country name"));
    }
}
