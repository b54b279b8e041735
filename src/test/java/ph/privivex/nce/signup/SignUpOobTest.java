package ph.privivex.nce.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import ph.privivex.nce.signup.model.OOBModel;
import ph.privivex.nce.signup.network.RestClient;
import ph.privivex.nce.signup.network.SignUpService;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The SIM proves itself without a typed number: the service names where the identifier goes, the
 * app texts it there, and the code request carrying the identifier opens sign-up. The switches
 * that make the welcome screen take this path (nce.oob, nce.msisdn.fromSim) are fixed for a run,
 * so the request is made here as requestOobCode makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpOobTest extends SignUpTestBase {

    @Test
    public void identifierSmsToTheServiceOpensSignUp() throws Exception {
        startService();
        launch();
        WelcomeScreenFragment welcome = WelcomeScreenFragment.getInstance();
        final String identifier = WelcomeScreenFragment.oobCode;
        assertTrue(identifier, identifier.startsWith(SettingsProvider.OOB_SIMVERIFY_PREFIX));

        OOBModel request = new OOBModel();
        request.xFunction = "OOB";
        OOBModel.FicsData data = new OOBModel.FicsData();
        data.imsi = OWN_IMSI;
        data.networkOperator = "51502";
        request.fics = data;
        String baseUrl = "http://" + SettingsProvider.HTTP_SIGNUP_WS_HOST + ":" + SettingsProvider.HTTP_SIGNUP_WS_PORT;
        RestClient.createService(SignUpService.class, baseUrl)
                .setOOBDestiantion(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OobSubscriber(welcome));

        // the identifier leaves by SMS for the number the service named
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("the identifier SMS", new Condition() {
            @Override
            public boolean met() {
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        assertEquals(SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(identifier, sms.getLastSentTextMessageParams().getText());
        assertEquals(OWN_IMSI, signUpService.getOobImsis().get(0));

        // it reaches the service; the app, told it was sent, asks for the code with the identifier
        assertTrue(phoneSms.sendLastToService(signUpService, OWN_MSISDN));
        waitFor("number selection", new Condition() {
            @Override
            public boolean met() {
                return screen() == 2;
            }
        });
        assertTrue(signUpService.getLog().contains("GetCode"));
        assertEquals(identifier, signUpService.getReceivedSms().get(0).body);
        assertEquals(identifier, Common.getInstance().getUdid());
    }
}
