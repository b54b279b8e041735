/*
 * Plays the phone's SMS path end to end. The SMS is first written to the stub telephony store,
 * then SMS_RECEIVED is broadcast, and then the app's sync copies the message into its own store.
 * The tests check several results: the service start the receiver records, the messages-page
 * cursor and unread count, and the notification's inline reply, which ends up as an SmsManager
 * send. Two more paths are covered: a balance SMS from the operator's sender, and two cases where
 * nothing may be sent or started. Before each test the stub providers are registered and the
 * application is granted BROADCAST_SMS.
 */
package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.atomic.AtomicReference;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.messages.notification.SMSNotification;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.signup.PhoneSms;
import ph.privivex.nce.utils.Common;

/**
 * An incoming SMS: the SMS_RECEIVED broadcast reaches SmsReceiver, which hands the sender
 * to the SIP service; the message shows in the messages page, unread, with a notification whose
 * quick reply goes out as an SMS to the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest extends SipStandInTestBase {

    /**
     * The sender of each received SMS, and so also the address the reply must go to.
     */
    private static final String NUMBER = "09175550101";

    /**
     * Robolectric only records service starts, so the test keeps the service to hand it the
     * recorded intent through onStartCommand itself.
     */
    private HalfPriceService service;

    @Before
    public void setUpPhone() throws Exception {
        PhoneProviders.register();
        // Sending SMS_RECEIVED is reserved on Android for holders of BROADCAST_SMS; the grant lets
        // the test application send it.
        shadowOf(BackgroundTestSupport.app()).grantPermissions("android.permission.BROADCAST_SMS");
    }

    /** The radio's SMS as the phone hands it over: written to its store, then broadcast. */
    private void receiveSms(String body) {
        // The message is stored as an inbox SMS before the broadcast, in the order the platform
        // uses, so the sync below finds it.
        PhoneProviders.addSms(NUMBER, body, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        BackgroundTestSupport.app().sendBroadcast(PhoneSms.smsReceivedIntent(BackgroundTestSupport.app(), NUMBER, body));
        shadowOf(Looper.getMainLooper()).idle();
        // the app's observer of the phone's SMS store copies the new message
        NCESmsSyncServiceImpl.getInstance().syncNativeSms("type <> 3", true, "date ASC");
    }

    private static boolean listedInMessagesPage(String address) {
        // The callback may come on another thread; the AtomicReference makes the cursor visible to
        // the polling thread, which waits until it is set.
        final AtomicReference<Cursor> threads = new AtomicReference<>();
        NCEMessageServiceImpl.getInstance().loadConversationThreads(new Callback() {
            @Override
            public void onResult(Object cursor) {
                threads.set((Cursor) cursor);
            }
        });
        BackgroundTestSupport.await("conversations", new BackgroundTestSupport.Condition() {
            @Override
            public boolean met() {
                return threads.get() != null;
            }
        });
        Cursor cursor = threads.get();
        try {
            // A linear scan of the address column that returns true on the first match; an empty
            // cursor gives false.
            int column = cursor.getColumnIndex("address");
            while (cursor.moveToNext()) {
                if (address.equals(cursor.getString(column))) {
                    return true;
                }
            }
            return false;
        } finally {
            // Closed in finally, so the cursor is released on both the true and the false return.
            cursor.close();
        }
    }

    @Test
    public void anIncomingSmsShowsWithANotificationWhoseReplyIsSent() throws Exception {
        service = startRegisteredService();

        receiveSms("are you coming?");

        // Takes the service start that the SMS receiver made, as Robolectric recorded it.
        Intent handedOver = BackgroundTestSupport.nextServiceStart(HalfPriceService.class);
        assertNotNull("SIP service told", handedOver);
        assertEquals("ph.privivex.sms.SMS_RECEIVED", handedOver.getAction());
        assertEquals(NUMBER, handedOver.getStringExtra("address"));
        // Delivered by hand, so the service acts on the very intent the receiver built, with the
        // sender in its "address" extra.
        service.onStartCommand(handedOver, 0, 2);

        assertTrue(listedInMessagesPage(NUMBER));
        // Exactly one unread message from the sender: the SMS just received.
        assertEquals(1, NCEMessageServiceImpl.getInstance().countUnreadMessages(NUMBER, null));

        Notification notification = BackgroundTestSupport.awaitNotification(R.id.pd_notification_id);
        Notification.Action reply = notification.actions[0];
        // The typed text goes into a Bundle under the notification's reply key, and
        // RemoteInput.addResultsToIntent stores it the way Android stores an inline reply.
        Bundle typed = new Bundle();
        typed.putCharSequence(SMSNotification.KEY_TEXT_REPLY, "on my way");
        Intent answer = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // A copy of the action's saved intent, so the recorded PendingIntent stays unchanged;
        // fillIn with flags 0 only adds fields the copy leaves empty, such as the reply results.
        Intent delivered = new Intent(BackgroundTestSupport.savedIntent(reply.actionIntent));
        delivered.fillIn(answer, 0);
        BackgroundTestSupport.app().sendBroadcast(delivered);
        shadowOf(Looper.getMainLooper()).idle();

        // ShadowSmsManager records the parameters of the last text sent; this read shows where the
        // reply went and what it said.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertNotNull("reply sent", sent);
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("on my way", sent.getText());
    }

    @Test
    public void theOperatorsBalanceSmsWithAValidityDateGivesTheBalance() {
        String body = "Your Voopee balance is RM 12.50 valid until 31.12.2026";
        // A broadcast from SettingsProvider.BAL_SENDER with no store write and no sync: the amount
        // after the currency must be taken out as the balance.
        BackgroundTestSupport.app().sendBroadcast(
                PhoneSms.smsReceivedIntent(BackgroundTestSupport.app(), SettingsProvider.BAL_SENDER, body));
        shadowOf(Looper.getMainLooper()).idle();

        Intent shown = BackgroundTestSupport.nextActivityStart(HalfPriceAndroidClientActivity.class);
        assertNotNull("main screen told", shown);
        // The amount must reach both the main screen's "balance" extra and Common.
        assertEquals("12.50", shown.getStringExtra("balance"));
        assertEquals("12.50", Common.getInstance().getBalance());
    }

    @Test
    public void withoutSmsSyncTheServiceIsNotTold() {
        // the user chose not to have the phone's SMS in the app
        PreferenceManager.getDefaultSharedPreferences(BackgroundTestSupport.app()).edit()
                .putInt("settings.messaging.showall", -105).commit();

        // With that preference the SMS is still stored and synced, but the receiver must record no
        // service start.
        receiveSms("hello");

        assertNull(BackgroundTestSupport.nextServiceStart(HalfPriceService.class));
    }

    @Test
    public void aReplyWithNothingTypedSendsNothing() {
        // The reply intent is built without any RemoteInput results, which stands for a reply
        // where nothing was typed.
        Intent reply = new Intent(BackgroundTestSupport.app(), NotificationReceiver.class)
                .setAction("ph.privivex.nce.reply_action").putExtra("address", NUMBER)
                .putExtra("notifID", R.id.pd_notification_id);

        BackgroundTestSupport.app().sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();

        // Null means no text was sent at all.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
