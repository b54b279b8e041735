package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.stubs.sip.SipText;

/**
 * A phone (GSM) call during a SIP call: the phone ringing puts the SIP call on hold (a
 * re-INVITE reaches the other party) and the phone going idle again resumes it, also after the
 * user held and took back the call with the hold button.
 */
@RunWith(RobolectricTestRunner.class)
public class GsmCallDuringSipCallTest extends SipStandInTestBase {

    @Before
    public void setUpCommon() throws Exception {
        // resumePending is a static that an earlier test could leave true; this test checks it
        // turns true on ringing and false on idle.
        NCEPhoneCallReceiver.resumePending = false;
    }

    private static void phoneState(String state) {
        // The broadcast the telephony system sends on a state change; the receiver runs once the
        // main looper is idled.
        BackgroundTestSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "09175550199"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhoneCallHoldsTheSipCallAndItsEndResumesIt() throws Exception {
        startRegisteredService();
        other.register(3600);
        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity screen = openStartedCallScreen();
        UserTap.tap(screen.findViewById(R.id.callScreenAccept));
        // A 200 final response to the caller's INVITE means the tapped accept answered the call.
        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);

        // the user holds the call and takes it back with the hold button first
        idleFor(600);
        // Each tap of the hold button sends one re-INVITE, and the state then moves between
        // ESTABLISHED and HOLD.
        UserTap.tap(screen.menuOptions.holdButton);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.HOLD);
        // The button's selected state shows the call as held.
        waitFor("the button showing the call held", () -> screen.menuOptions.holdButton.isSelected());
        idleFor(600);
        UserTap.tap(screen.menuOptions.holdButton);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);
        waitFor("the button showing the call taken back", () -> !screen.menuOptions.holdButton.isSelected());

        // Ringing sets resumePending while the receiver handles the broadcast, so it can be
        // checked straight away, before the re-INVITE arrives.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(NCEPhoneCallReceiver.resumePending);
        SipText hold = other.awaitRequest("INVITE", TIMEOUT);
        assertNotNull("hold re-INVITE", hold);
        waitForState(SipManagerState.HOLD);

        // Idle clears resumePending and takes the held call back with another re-INVITE.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(NCEPhoneCallReceiver.resumePending);
        assertNotNull("resume re-INVITE", other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);

        // The other party ending the call leaves the stack registered and READY.
        other.hangUp();
        waitForState(SipManagerState.READY);
    }
}
