/*
 * Stand-in for the phone's SMS service, as a Robolectric shadow of SmsManager (robolectric.properties
 * names it for every test and the start). Robolectric's own SmsManager can't
 * split a text ("Sms is not supported") and keeps only the last message sent; this one divides a
 * text into SMS parts (160 GSM characters, 153 a part when it needs more; 70 and 67 for other
 * text), keeps every text message sent, and reports each part sent to the app's sent intent, as
 * the radio does once the network has taken it: later, on the main thread.
 */
package ph.privivex.nce.stubs.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SmsManager.class)
public class PhoneSmsManager extends ShadowSmsManager {

    /** A text message sent: the number it went to and its text, whole. */
    public static final class Sent {
        public final String destination;
        public final String text;

        Sent(String destination, String text) {
            this.destination = destination;
            this.text = text;
        }
    }

    private final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

    /** Every text message sent, oldest first. */
    public List<Sent> getSent() {
        synchronized (sent) {
            return new ArrayList<Sent>(sent);
        }
    }

    public void clearSent() {
        sent.clear();
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean gsm = text.matches("[\\x20-\\x7e\\n\\r]*");
        int single = gsm ? 160 : 70;
        int part = gsm ? 153 : 67;
        ArrayList<String> parts = new ArrayList<String>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += part) {
            parts.add(text.substring(start, Math.min(text.length(), start + part)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent.add(new Sent(destinationAddress, text));
        reportSent(Collections.singletonList(sentIntent));
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part);
        }
        sent.add(new Sent(destinationAddress, text.toString()));
        reportSent(sentIntents);
    }

    private static void reportSent(final List<PendingIntent> sentIntents) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tellSent(sentIntents);
            }
        });
    }

    private static void tellSent(List<PendingIntent> sentIntents) {
        for (int i = 0; sentIntents != null && i < sentIntents.size(); i++) {
            try {
                if (sentIntents.get(i) != null) {
                    sentIntents.get(i).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
                }
            } catch (PendingIntent.CanceledException e) {
                // the app took its intent back: nobody to tell
            }
        }
    }
}
