package ph.privivex.nce.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.stubs.signup.PhoneSms;
import ph.privivex.nce.stubs.signup.SignUpServiceStandIn;

/**
 * The sign-up web service stand-in, spoken to in the app's own request shapes: it answers from
 * the codes and numbers it issued, and its SMS reach the phone as a PDU the platform decodes. The
 * app itself is not needed here, so no manifest (and no app) is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class SignUpServiceStandInTest {

    private static final String MSISDN = "+639171234567";
    private static final String SERVICE_NUMBER = "7547700";

    private SignUpServiceStandIn service;
    /** What the service handed the phone network: from, to, body. */
    private final List<String[]> delivered = new ArrayList<String[]>();

    @Before
    public void start() throws Exception {
        service = new SignUpServiceStandIn("127.0.0.1", 0, SERVICE_NUMBER, "nce").start();
        service.setSmsGateway(new SignUpServiceStandIn.SmsGateway() {
            @Override
            public void deliver(String from, String to, String body) {
                synchronized (delivered) {
                    delivered.add(new String[]{from, to, body});
                }
            }
        });
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void codeSentBySmsOpensNumbersAndSignUpKeepsTheAccount() throws Exception {
        JSONObject verification = post("GetVerificationCode", "MSISDN", MSISDN, "USER_AGENT", "ua", "COOKIE", "nce");
        assertEquals("MSISDN=" + MSISDN, verification.getJSONObject("FICS").getString("BODY1"));
        String code = service.getIssuedCode(MSISDN);
        assertNotNull(code);
        assertEquals(1, service.getSentSms().size());
        assertTrue(service.getSentSms().get(0).body.contains(code));

        JSONObject getCode = post("GetCode", "CODE", code, "MSISDN", MSISDN, "UDID", "u1", "COOKIE", "nce");
        String body1 = getCode.getJSONObject("FICS").getString("BODY1");
        assertTrue(body1, body1.startsWith("STATE=SIGN_UP;KEY="));

        JSONObject numbers = post("GetNumbers", "CODE", "key;" + MSISDN, "COOKIE", "nce");
        String[] offered = numbers.getJSONObject("FICS").getString("BODY1").split(";");
        assertEquals(5, offered.length);

        JSONObject signUp = post("SignUp", "KEY", "key", "USERNAME", offered[2], "MSISDN", MSISDN, "COOKIE", "nce");
        assertTrue(signUp.getJSONObject("FICS").has("SMS_MSG"));
        assertEquals(SERVICE_NUMBER, signUp.getJSONObject("FICS").getString("SMS_FROM"));
        SignUpServiceStandIn.Account account = service.getAccount(offered[2]);
        assertNotNull(account);
        assertEquals("639171234567", account.msisdn);

        // the same number cannot be given twice
        post("GetVerificationCode", "MSISDN", "+639170000009", "COOKIE", "nce");
        post("GetCode", "CODE", service.getIssuedCode("+639170000009"), "MSISDN", "+639170000009", "COOKIE", "nce");
        JSONObject taken = post("SignUp", "USERNAME", offered[2], "MSISDN", "+639170000009", "COOKIE", "nce");
        assertTrue(taken.getJSONObject("FICS").has("ERRORTXT"));
    }

    @Test
    public void wrongCodeIsRefusedAndThreeWrongCodesEndIt() throws Exception {
        post("GetVerificationCode", "MSISDN", MSISDN, "COOKIE", "nce");
        String code = service.getIssuedCode(MSISDN);
        String wrong = code.equals("1111") ? "2222" : "1111";

        assertEquals("STATE=SIGN_UP_GET_CODE_ERROR", body1(post("GetCode", "CODE", wrong, "MSISDN", MSISDN, "COOKIE", "nce")));
        assertEquals("STATE=SIGN_UP_GET_CODE_ERROR", body1(post("GetCode", "CODE", wrong, "MSISDN", MSISDN, "COOKIE", "nce")));
        assertEquals("STATE=SIGN_UP_MAXIMUM_COUNT_REACHED", body1(post("GetCode", "CODE", wrong, "MSISDN", MSISDN, "COOKIE", "nce")));
        // the code is withdrawn: even the right one no longer opens sign-up
        assertEquals("STATE=SIGN_UP_GET_CODE_ERROR", body1(post("GetCode", "CODE", code, "MSISDN", MSISDN, "COOKIE", "nce")));
        // and no numbers are offered to an unverified number
        assertFalse(post("GetNumbers", "CODE", "k;" + MSISDN, "COOKIE", "nce").getJSONObject("FICS").has("BODY1"));
    }

    @Test
    public void blacklistedNumberAndWrongCookieAreRefused() throws Exception {
        service.blacklist(MSISDN);
        assertEquals("not valid to sign-up", body1(post("GetVerificationCode", "MSISDN", MSISDN, "COOKIE", "nce")));
        assertNull(service.getIssuedCode(MSISDN));
        assertEquals(403, status("GetVerificationCode", "MSISDN", "+639170000001", "COOKIE", "other"));
    }

    @Test
    public void oobIdentifierSmsIdentifiesTheNumber() throws Exception {
        JSONObject oob = post("OOB", "IMSI", "515020000000001", "NETWORK_OPERATOR", "51502");
        assertEquals("GET_OOB_DEST", oob.getString("x-function"));
        assertEquals(SERVICE_NUMBER, oob.getJSONObject("FICS").getString("OOB_DESTINATION"));

        // before the identifier arrives the answer carries no BODY1, and the app asks again
        assertFalse(post("GetCode", "CODE", "SIMVERIFY_ABC1", "UDID", "SIMVERIFY_ABC1").getJSONObject("FICS").has("BODY1"));

        service.receiveSms(MSISDN, SERVICE_NUMBER, "SIMVERIFY_ABC1");
        String body1 = body1(post("GetCode", "CODE", "SIMVERIFY_ABC1", "UDID", "SIMVERIFY_ABC1"));
        assertTrue(body1, body1.startsWith("STATE=SIGN_UP;KEY="));
        assertEquals(5, post("GetNumbers", "CODE", ";" + MSISDN).getJSONObject("FICS").getString("BODY1").split(";").length);
    }

    @Test
    public void codeSmsIsAPduThePhoneDecodes() throws Exception {
        post("GetVerificationCode", "MSISDN", MSISDN, "COOKIE", "nce");
        // the message leaves just after the answer
        String[] sms = null;
        for (int i = 0; i < 100 && sms == null; i++) {
            synchronized (delivered) {
                sms = delivered.isEmpty() ? null : delivered.get(0);
            }
            if (sms == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(sms);
        assertEquals("639171234567", sms[1]);

        SmsMessage message = SmsMessage.createFromPdu(PhoneSms.deliverPdu(sms[0], sms[2]), "3gpp");
        assertEquals(SERVICE_NUMBER, message.getDisplayOriginatingAddress());
        assertEquals(sms[2], message.getMessageBody());
        assertTrue(message.getMessageBody().contains("Your code is " + service.getIssuedCode(MSISDN) + "."));
    }

    @Test
    public void phoneSmsReachesTheSmsReceiverOfThePhone() throws Exception {
        final List<String> bodies = new ArrayList<String>();
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
                    bodies.add(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
                }
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECEIVE_SMS");

        service.setSmsGateway(new PhoneSms(context));
        post("GetVerificationCode", "MSISDN", MSISDN, "COOKIE", "nce");
        for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).contains("Your code is " + service.getIssuedCode(MSISDN) + "."));
    }

    private static String body1(JSONObject answer) throws Exception {
        return answer.getJSONObject("FICS").getString("BODY1");
    }

    private JSONObject post(String function, String... fics) throws Exception {
        HttpURLConnection connection = connect(function, fics);
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new JSONObject(buffer.toString("UTF-8"));
    }

    private int status(String function, String... fics) throws Exception {
        return connect(function, fics).getResponseCode();
    }

    private HttpURLConnection connect(String function, String... fics) throws Exception {
        JSONObject values = new JSONObject();
        for (int i = 0; i + 1 < fics.length; i += 2) {
            values.put(fics[i], fics[i + 1]);
        }
        JSONObject request = new JSONObject();
        request.put("x-function", function);
        request.put("FICS", values);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + service.getPort() + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(request.toString().getBytes("UTF-8"));
        out.close();
        return connection;
    }
}
