package ph.privivex.nce.sip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

/**
 * Starts the SIP server stand-in on loopback (at the port SettingsProvider names), a signed-up
 * account for the app and a second user with a test user agent, then the app's SIP service.
 */
public abstract class SipStandInTestBase {
    protected static final String OWN_NUMBER = "639170000001";
    protected static final String OWN_IMSI = "515020000000001";
    protected static final String OTHER_NUMBER = "639170000002";
    protected static final long TIMEOUT = 8000;

    protected SipServerStandIn server;
    protected SipTestUserAgent other;
    protected ServiceController<HalfPriceService> serviceController;

    @Before
    public void startStandIn() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // static state a service of an earlier test may have left behind
        HalfPriceService.sipState = SipManagerState.IDLE;
        CallScreenActivity.isActive = false;
        CallScreenActivity.callState = CallScreenActivity.CALL_STATE_IDLE;
        SipManager.isRegistering = false;
        SipManager.cancelCallReceived = false;
        SipManager.isBParty = false;
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        server = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        server.addAccount(OWN_NUMBER, OWN_IMSI);
        server.addAccount(OTHER_NUMBER, "515020000000002");
        other = new SipTestUserAgent(OTHER_NUMBER, SettingsProvider.sipDomain, SettingsProvider.sipDomain, port);

        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("account_type", 9)
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("data_mode", 0)
                .putInt("voopee_screen", 9)
                .putString("msisdn", OWN_NUMBER)
                .putString("user_number", OWN_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
    }

    @After
    public void stopStandIn() {
        if (serviceController != null) {
            try {
                serviceController.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (SipManager.getInstance() != null) {
            SipManager.getInstance().close();
        }
        if (other != null) {
            other.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the service as the app does and waits until it says it is registered. */
    protected HalfPriceService startRegisteredService() {
        serviceController = Robolectric.buildService(HalfPriceService.class, new Intent()).create();
        HalfPriceService service = serviceController.get();
        waitFor("registered", new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == SipManagerState.READY;
            }
        });
        return service;
    }

    protected interface Condition {
        boolean met();
    }

    /** Runs the main looper (where the SIP states are delivered) until the condition holds. */
    protected static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + HalfPriceService.getSipState() + ")");
    }

    protected static void waitForState(final SipManagerState state) {
        waitFor(state.name(), new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == state;
            }
        });
    }
}
