package ph.privivex.nce.more;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.account.AccountWebServiceStandIn;
import ph.privivex.nce.stubs.billing.BillingStandIn;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;

/**
 * The More page of a signed-up user: the SIP server stand-in (with the user, OWN_NUMBER, and a
 * friend, OTHER_NUMBER, who is also a contact), the billing and account web service stand-ins at
 * the ports SettingsProvider names, the SIP service registered, and the main screen up.
 */
public abstract class MoreTestBase {
    public static final String OWN_NUMBER = "639170000001";
    public static final String OWN_IMSI = "515020000000001";
    public static final String OTHER_NUMBER = "639170000002";
    protected static final long TIMEOUT = 10000;

    protected SipServerStandIn server;
    protected BillingStandIn billing;
    protected AccountWebServiceStandIn account;
    protected ServiceController<HalfPriceService> serviceController;
    protected ActivityController<HalfPriceAndroidClientActivity> activityController;
    protected HalfPriceAndroidClientActivity activity;
    protected Context context;

    @Before
    public void startMorePage() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        HalfPriceService.sipState = SipManagerState.IDLE;
        SipManager.isRegistering = false;
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        server = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        server.addAccount(OWN_NUMBER, OWN_IMSI);
        server.addAccount(OTHER_NUMBER, "515020000000002");
        billing = new BillingStandIn(SettingsProvider.HOST, SettingsProvider.WEBSERVICE_PORT, server).start();
        account = new AccountWebServiceStandIn(SettingsProvider.HOST, SettingsProvider.ACCOUNT_WS_PORT).start();

        context = RuntimeEnvironment.getApplication();
        PhoneProviders.register();
        PhoneProviders.addContact("Ben Reyes", OTHER_NUMBER);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("account_type", 9)
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("voopee_screen", 9)
                .putString("msisdn", OWN_NUMBER)
                .putString("user_number", OWN_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();

        serviceController = Robolectric.buildService(HalfPriceService.class, new Intent()).create();
        await("registered", new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == SipManagerState.READY;
            }
        });
        activityController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class).setup();
        activity = activityController.get();
        await("main screen", new Condition() {
            @Override
            public boolean met() {
                return activity.moreManager != null;
            }
        });
    }

    @After
    public void stopMorePage() {
        if (activityController != null) {
            try {
                activityController.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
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
        if (account != null) {
            account.stop();
        }
        if (billing != null) {
            billing.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    protected MoreManager more() {
        return activity.moreManager;
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.met()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper run what is queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
