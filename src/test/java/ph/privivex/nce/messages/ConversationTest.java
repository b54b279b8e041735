package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 07, a conversation: opening it reads its messages oldest first; a text composed to a plain
 * number goes out as an SMS (recorded by Robolectric's SmsManager) and shows in the conversation;
 * an empty text sends nothing; an SMS the phone cannot send is marked failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private static final String NUMBER = "09175550101";

    @Before
    public void setUp() {
        NCEDatabase.close();
        PhoneProviders.register();
        PhoneProviders.addSms(NUMBER, "first", Telephony.Sms.MESSAGE_TYPE_INBOX, false, 1000L);
        PhoneProviders.addSms(NUMBER, "second", Telephony.Sms.MESSAGE_TYPE_SENT, true, 2000L);
        NCESmsSyncServiceImpl.getInstance().syncNativeSms("type <> 3", false, "date ASC");
        // the phone's SmsManager outlives a test: what an earlier test sent is forgotten
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    @Test
    public void openingAConversationShowsItsMessages() {
        List<Message> messages = NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER));
        assertEquals(2, messages.size());
        assertEquals("first", messages.get(0).body);
        assertEquals(1, messages.get(0).messageType);
        assertEquals("second", messages.get(1).body);

        NCEMessageServiceImpl.getInstance().markAsRead(NUMBER, null, "");
        assertEquals(0, NCEMessageServiceImpl.getInstance().countUnreadMessages(NUMBER, null));
    }

    @Test
    public void aTextToAPlainNumberGoesAsAnSmsAndShowsInTheConversation() {
        NCESMSServiceImpl.getInstance().sendSms(NUMBER, "hello there");

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("hello there", sent.getText());

        List<Message> messages = NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER));
        Message last = messages.get(messages.size() - 1);
        assertEquals("hello there", last.body);
        assertEquals(2, last.messageType);
    }

    @Test
    public void anEmptyTextSendsNothing() {
        NCESMSServiceImpl.getInstance().sendSms(NUMBER, "   ");

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(2, NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER)).size());
    }

    @Test
    public void anSmsThePhoneCannotSendIsMarkedFailed() throws Exception {
        NCESMSServiceImpl.getInstance().sendSms(NUMBER, "no signal");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();

        sent.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                List<Message> messages = NCEMessagesImpl.readMessages(MessagesTestSupport.messagesOf(NUMBER));
                return messages.get(messages.size() - 1).messageType == 5;
            }
        });
        Cursor failed = NCEDatabase.getDatabase().rawQuery("SELECT body FROM sms WHERE type = 5", null);
        assertTrue(failed.moveToFirst());
        assertEquals("no signal", failed.getString(0));
        failed.close();
    }
}
