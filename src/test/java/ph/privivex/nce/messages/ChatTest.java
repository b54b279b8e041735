/*
 * Drives the whole messages app through MessagesApp with a SIP server started by sipServer() and a
 * SIP user agent for a second account, which registers before the app starts. The test waits for
 * the app's own SIP registration, runs the contacts sync so ContactManager records the contact as
 * an app user, then sends from the conversation and reads the MESSAGE at the user agent. No SMS
 * may be handed to SmsManager. The reply is checked first as a notification while the list shows,
 * then in the reopened conversation, placed after the sent text.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ph.privivex.nce.UserTap;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSyncManager;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.stubs.sip.SipText;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;

/**
 * Chat between app users: Ben, a contact the app knows to have the app too, gets a
 * text written in his conversation as a SIP MESSAGE through the SIP server stand-in, not as an
 * SMS; his reply shows in the conversation and, while the conversation is closed, in the message
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class ChatTest {

    /**
     * Used bare as the SIP account and as the voopeeStatus key, and with a leading "+" in the
     * phonebook and SMS rows.
     */
    private static final String BEN = "639170000002";

    private MessagesApp app;
    private SipTestUserAgent ben;

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp().sipServer();
        app.sipServer.addAccount(BEN, "515020000000002");
        ben = app.standIn(new SipTestUserAgent(BEN, SettingsProvider.sipDomain, SettingsProvider.sipDomain,
                app.sipServer.getPort()));
        // 200 is SIP's OK answer to REGISTER; 3600 is the requested registration expiry in
        // seconds.
        assertEquals(200, ben.register(3600));
        PhoneProviders.addContact("Ben Cruz", "+" + BEN);
        // An inbox SMS from the contact, a minute old, gives the list a conversation that
        // openConversation finds by its text.
        PhoneProviders.addSms("+" + BEN, "lunch?", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aChatGoesToTheOtherAppUserAndHisReplyComesBack() throws Exception {
        app.start();
        // The app's own registration must complete before the sync and the send below.
        app.awaitRegistered();
        // the contacts sync the main screen asked for, run by Android, finds that Ben has the app
        PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, 10000);
        // The sync runs in the background, so the test polls until status 1 is stored for the bare
        // number.
        MessagesApp.await("Ben known as an app user", () -> {
            Integer status = ContactManager.getInstance().voopeeStatus.get(BEN);
            return status != null && status == 1;
        });
        final SMSDetailsView conversation = app.openConversation("lunch?");

        conversation.composeMessage.setText("at noon");
        // Lets the text change settle before the send tap.
        MessagesApp.idle(100);
        UserTap.tap(conversation.sendButton);
        // Waits up to 8000 ms for the user agent to receive a MESSAGE request; null means none
        // came.
        SipText message = ben.awaitRequest("MESSAGE", 8000);
        assertTrue("a SIP MESSAGE reaches Ben", message != null);
        assertEquals("at noon", message.body);
        // Idles so that an SMS sent late would already be recorded when the next line checks there
        // was none.
        MessagesApp.idle(300);
        assertNull("no SMS", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        app.main.onBackPressed();
        // State 1 is what the test waits on as the conversation list, so the reply below arrives
        // with the conversation closed and must raise a notification.
        MessagesApp.await("the conversation list", () -> app.main.messagesManager.state == 1);
        // Addressed to the number the app registered under.
        ben.sendMessage(MessagesApp.OWN_NUMBER, "see you there");
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        MessagesApp.await("the message notification", () -> messageNotification(notifications) != null);
        Notification notification = messageNotification(notifications);
        assertEquals("see you there", shadowOf(notification).getContentText().toString());

        final SMSDetailsView reopened = app.openConversation("see you there");
        List<String> bubbles = MessagesApp.bubbles(reopened.smsThreadDetailsListView);
        assertTrue(bubbles.toString(), bubbles.indexOf("at noon") < bubbles.indexOf("see you there"));
    }

    /** The first notification other than the SIP service's ongoing status. */
    private static Notification messageNotification(NotificationManager notifications) {
        // Skips notifications with FLAG_ONGOING_EVENT set; returns null until a message
        // notification is posted, which lets the await above poll for it.
        for (Notification each : shadowOf(notifications).getAllNotifications()) {
            if ((each.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                return each;
            }
        }
        return null;
    }
}
