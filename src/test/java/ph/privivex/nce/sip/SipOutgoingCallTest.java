package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

@RunWith(RobolectricTestRunner.class)
public class SipOutgoingCallTest extends SipStandInTestBase {

    @Test
    public void callFromTheDialpadRingsIsAnsweredCarriesRtpBothWaysAndHangsUpToTheDialpad() throws Exception {
        startRegisteredService();
        HalfPriceAndroidClientActivity main = launchFromTheLauncher();
        assertEquals(200, other.register(3600));

        dial(main, OTHER_NUMBER);
        CallScreenActivity screen = openStartedCallScreen();
        assertNotNull("INVITE reached the second user", other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_RINGING);

        other.answer();
        waitForState(SipManagerState.ESTABLISHED);
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ANSWERED);
        // the second phone counts what it sends to the app and what it gets from it
        assertTrue("RTP both ways at the second user", other.awaitRtp(10, TIMEOUT));
        waitFor("RTP at the app", new Condition() {
            @Override
            public boolean met() {
                SipManager manager = SipManager.getInstance();
                return manager.getRtpReceiver() != null && manager.getRtpReceiver().getLastPacketTime() > 0;
            }
        });

        UserTap.tap(screen.findViewById(R.id.callScreenEndCall));
        assertNotNull("BYE reached the second user", other.awaitRequest("BYE", TIMEOUT));
        waitForCallScreenState(CallScreenActivity.CALL_STATE_ENDED);
        waitForFinish(screen);
        assertEquals("back on the dialpad", 2, main.currentPage);
        assertTrue(main.dialPadView.isAdded());
    }

    @Test
    public void busyCalleeEndsBusy() throws Exception {
        HalfPriceService service = startRegisteredService();
        other.setAnswerMode(SipTestUserAgent.AnswerMode.BUSY);
        other.register(3600);

        service.call2(OTHER_NUMBER);

        waitForState(SipManagerState.BUSY);
        assertEquals(486, SipManager.getInstance().getLastResponseCode());
    }

    @Test
    public void hangingUpWhileRingingCancelsTheCall() throws Exception {
        HalfPriceService service = startRegisteredService();
        other.register(3600);
        service.call2(OTHER_NUMBER);
        assertNotNull(other.awaitRequest("INVITE", TIMEOUT));
        waitForState(SipManagerState.RINGING);

        HalfPriceService.cancelCall();

        assertNotNull("CANCEL reached the second user", other.awaitRequest("CANCEL", TIMEOUT));
        waitForState(SipManagerState.CANCEL);
    }
}
