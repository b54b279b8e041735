package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.privivex.nce.Constants;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SipUnregisteredNumberTest extends SipStandInTestBase {

    @Test
    public void callToANumberNobodyRegisteredShowsTheServersAnswer() throws Exception {
        HalfPriceService service = startRegisteredService();
        Intent intent = new Intent(service, CallScreenActivity.class)
                .putExtra("call type", Constants.CALL_TYPES.SIP)
                .putExtra("sip state", SipManagerState.CALLING)
                .putExtra("contact number", "639179999999");
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();

        service.call2("639179999999");

        final CallScreenActivity shown = screen;
        waitFor("the server's answer on the call screen", new Condition() {
            @Override
            public boolean met() {
                return shown.statusView.getText().toString().contains("404 Not Found");
            }
        });
        assertEquals(404, SipManager.getInstance().getLastResponseCode());
        assertEquals(CallScreenActivity.CALL_STATE_ENDED, CallScreenActivity.callState);
    }
}
