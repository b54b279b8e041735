package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.background.HalfPriceService;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest extends SipStandInTestBase {

    @Test
    public void signedUpServiceRegistersWithTheServer() {
        startRegisteredService();

        assertTrue(server.isRegistered(OWN_NUMBER));
        assertTrue(SipManager.getInstance().isRegistered());
        assertEquals(SipManagerState.READY, HalfPriceService.getSipState());
    }

    @Test
    public void accountTheServerDoesNotKnowIsRefused() {
        server.stop();
        server = null;
        startStandInWithoutOwnAccount();

        serviceController = org.robolectric.Robolectric.buildService(HalfPriceService.class).create();
        waitForState(SipManagerState.ERROR);

        assertFalse(SipManager.getInstance().isRegistered());
        assertEquals(403, SipManager.getInstance().getLastResponseCode());
    }

    private void startStandInWithoutOwnAccount() {
        try {
            server = new ph.privivex.nce.stubs.sip.SipServerStandIn(SettingsProvider.sipDomain, SettingsProvider.sipPort).start();
        } catch (java.net.SocketException e) {
            throw new AssertionError(e);
        }
        server.addAccount(OTHER_NUMBER, "515020000000002");
    }
}
