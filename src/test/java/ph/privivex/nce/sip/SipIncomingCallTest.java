package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.R;
import ph.privivex.nce.call.CallScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SipIncomingCallTest extends SipStandInTestBase {

    @Test
    public void incomingCallOpensTheCallScreenIsDeclinedThenAccepted() throws Exception {
        startRegisteredService();
        other.register(3600);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity first = openStartedCallScreen();
        assertEquals(CallScreenActivity.CALL_STATE_INCOMING, CallScreenActivity.callState);

        first.findViewById(R.id.callScreenDecline).performClick();
        assertEquals(603, other.awaitFinal(TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForState(SipManagerState.READY);
        waitForFinish(first);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity second = openStartedCallScreen();
        assertEquals(CallScreenActivity.CALL_STATE_INCOMING, CallScreenActivity.callState);
        second.findViewById(R.id.callScreenAccept).performClick();

        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        assertTrue("RTP both ways", other.awaitRtp(10, TIMEOUT));
        assertNotNull(SipManager.getInstance().getRtpReceiver());

        other.hangUp();
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForState(SipManagerState.READY);
        waitForFinish(second);
    }
}
