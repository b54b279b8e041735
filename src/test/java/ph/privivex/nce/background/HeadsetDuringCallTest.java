package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privivex.rtp.RtpStreamSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.utils.Common;

/**
 * Job 29, headset: during a SIP call, plugging a wired headset in marks it connected and raises
 * the send gain; unplugging it marks it gone and takes the gain back, through the UnplugReceiver
 * the SIP service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetDuringCallTest extends SipStandInTestBase {

    @Before
    public void setUpCommon() throws Exception {
        BackgroundTestSupport.dropCommon();
    }

    private void headset(int state) {
        BackgroundTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpluggingTheHeadsetDuringACallSwitchesTheAudioBack() throws Exception {
        startRegisteredService();
        other.register(3600);
        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        final Intent[] callScreen = new Intent[1];
        waitFor("call screen started", new Condition() {
            @Override
            public boolean met() {
                callScreen[0] = BackgroundTestSupport.nextActivityStart(CallScreenActivity.class);
                return callScreen[0] != null;
            }
        });
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, callScreen[0]).setup().get();
        screen.acceptCall();
        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);

        headset(1);
        assertTrue(Common.getInstance().isHeadsetConnected());
        assertEquals(2.0d, RtpStreamSender.gain, 0d);

        headset(0);
        assertFalse(Common.getInstance().isHeadsetConnected());
        assertEquals(1.0d, RtpStreamSender.gain, 0d);

        other.hangUp();
        waitForState(SipManagerState.READY);
    }

    @Test
    public void aBroadcastWithoutAStateChangesNothing() throws Exception {
        startRegisteredService();
        headset(1);

        BackgroundTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Common.getInstance().isHeadsetConnected());
        assertEquals(2.0d, RtpStreamSender.gain, 0d);
    }
}
