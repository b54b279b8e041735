/*
 * Dials a number that has no account on the local SIP server, which knows only OWN_NUMBER and
 * OTHER_NUMBER. It then checks that the call screen shows the server's 404 answer and that the
 * call ends.
 */
package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.call.CallScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SipUnregisteredNumberTest extends SipStandInTestBase {

    @Test
    public void callToANumberNobodyRegisteredShowsTheServersAnswer() {
        startRegisteredService();
        HalfPriceAndroidClientActivity main = launchFromTheLauncher();

        dial(main, "639179999999");
        final CallScreenActivity screen = openStartedCallScreen();

        // The check looks for the response text inside the status line, so any other wording
        // around it still passes.
        waitFor("the server's answer on the call screen", new Condition() {
            @Override
            public boolean met() {
                return screen.statusView.getText().toString().contains("404 Not Found");
            }
        });
        assertEquals(404, SipManager.getInstance().getLastResponseCode());
        // `callState` is a static field, so this reads the state the last call screen set.
        assertEquals(CallScreenActivity.CALL_STATE_ENDED, CallScreenActivity.callState);
    }
}
