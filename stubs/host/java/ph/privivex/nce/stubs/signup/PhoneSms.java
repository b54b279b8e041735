/*
 * Stand-in for the phone network's SMS path between the sign-up web service and the phone the app
 * runs on (under Robolectric): the service's messages arrive as SMS_RECEIVED broadcasts carrying a
 * GSM SMS-DELIVER PDU, as the radio would hand them over, after the phone's SMS app has stored
 * them in its inbox (content://sms/inbox); what the app sent through SmsManager (Robolectric's
 * ShadowSmsManager keeps the last one) is handed to the service. A message reaches the phone a
 * moment after it was sent (NETWORK_DELAY_MS), as through an SMS centre, so a text the service
 * sends with its answer arrives after the phone has taken the answer, not in the same instant.
 */
package ph.privivex.nce.stubs.signup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public final class PhoneSms implements SignUpServiceStandIn.SmsGateway {

    static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /** What the platform demands of an app before it hands it SMS_RECEIVED. */
    static final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    /** How long the network takes to bring a text to the phone, in milliseconds of real time. */
    static final long NETWORK_DELAY_MS = 2000;

    private final Context context;
    /** The network's clock: it runs in real time, beside the phone's own (Robolectric's) clock. */
    private final Timer network = new Timer("PhoneSms network", true);

    public PhoneSms(Context context) {
        this.context = context;
    }

    /**
     * Delivers the message to the phone on its main thread once the network has carried it
     * (NETWORK_DELAY_MS), as the radio would: the phone's SMS app stores it in its inbox, and the
     * receivers of SMS_RECEIVED of an app that holds RECEIVE_SMS get it.
     */
    @Override
    public void deliver(final String from, String to, final String body) {
        final Handler phone = new Handler(Looper.getMainLooper());
        network.schedule(new TimerTask() {
            @Override
            public void run() {
                phone.post(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("address", from);
                        values.put("body", body);
                        values.put("read", 0);
                        values.put("seen", 0);
                        values.put("date", System.currentTimeMillis());
                        values.put("date_sent", System.currentTimeMillis());
                        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
                        context.sendBroadcast(smsReceivedIntent(context, from, body), RECEIVE_SMS);
                    }
                });
            }
        }, NETWORK_DELAY_MS);
    }

    /**
     * Hands the service the text message the app sent last (from the phone's own number) and
     * reports it sent, as the radio would; returns false when the app sent none.
     */
    public boolean sendLastToService(SignUpServiceStandIn service, String ownNumber) throws PendingIntent.CanceledException {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = smsManager.getLastSentTextMessageParams();
        if (params == null) {
            return false;
        }
        smsManager.clearLastSentTextMessageParams();
        service.receiveSms(ownNumber, params.getDestinationAddress(), params.getText());
        if (params.getSentIntent() != null) {
            params.getSentIntent().send(context, Activity.RESULT_OK, null);
        }
        if (params.getDeliveryIntent() != null) {
            params.getDeliveryIntent().send(context, Activity.RESULT_OK, null);
        }
        return true;
    }

    public static Intent smsReceivedIntent(Context context, String from, String body) {
        Intent intent = new Intent(SMS_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra("pdus", new Object[]{deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** A GSM SMS-DELIVER PDU (no SMSC address, UCS-2 text) from the given number. */
    public static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                               // no SMSC address
        pdu.write(0x04);                               // SMS-DELIVER, no more messages
        boolean international = from.startsWith("+");
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00);                               // protocol identifier
        pdu.write(0x08);                               // UCS-2
        Calendar now = Calendar.getInstance();
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            pdu.write(((value % 10) << 4) | (value / 10));
        }
        byte[] text;
        try {
            text = body.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (text.length > 140) {
            throw new IllegalArgumentException("longer than one SMS: " + body);
        }
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write((high << 4) | low);
        }
    }
}
