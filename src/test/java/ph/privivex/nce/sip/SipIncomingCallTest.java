package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SipIncomingCallTest extends SipStandInTestBase {

    private Intent nextCallScreenIntent() {
        final Intent[] found = new Intent[1];
        waitFor("call screen started", new Condition() {
            @Override
            public boolean met() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null
                            && CallScreenActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void incomingCallOpensTheCallScreenIsDeclinedThenAccepted() throws Exception {
        startRegisteredService();
        other.register(3600);

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        ActivityController<CallScreenActivity> first =
                Robolectric.buildActivity(CallScreenActivity.class, nextCallScreenIntent()).setup();
        assertEquals(CallScreenActivity.CALL_STATE_INCOMING, CallScreenActivity.callState);

        first.get().declineCall();
        assertEquals(603, other.awaitFinal(TIMEOUT));
        // the end screen shows and the manager is ready for the next call
        waitForState(SipManagerState.READY);
        assertEquals(CallScreenActivity.CALL_STATE_ENDED, CallScreenActivity.callState);
        first.pause().stop().destroy();

        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity second =
                Robolectric.buildActivity(CallScreenActivity.class, nextCallScreenIntent()).setup().get();
        second.acceptCall();

        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);
        assertTrue("RTP both ways", other.awaitRtp(10, TIMEOUT));
        assertNotNull(SipManager.getInstance().getRtpReceiver());

        other.hangUp();
        waitForState(SipManagerState.READY);
        assertEquals(CallScreenActivity.CALL_STATE_ENDED, CallScreenActivity.callState);
    }
}
