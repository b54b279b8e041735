package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.background.HalfPriceService;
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
        server.stop();
        server = new SipServerStandIn(SettingsProvider.sipDomain, SettingsProvider.sipPort).start();
        server.addAccount(OTHER_NUMBER, "515020000000002");

        startService();
        waitForState(SipManagerState.ERROR);

        assertFalse(server.isRegistered(OWN_NUMBER));
        assertFalse(SipManager.getInstance().isRegistered());
        assertEquals(403, SipManager.getInstance().getLastResponseCode());
        assertEquals(SipManagerState.ERROR, HalfPriceService.getSipState());
    }
}
