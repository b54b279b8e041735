/*
 * Robolectric test on a 360x640dp screen that sends an emoji from a seeded conversation, waits for
 * it to appear in the emoticon list, then picks it from the opened bar and checks the compose text
 * and send button.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Telephony;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ph.privivex.nce.UserTap;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * The emoticon bar of a conversation: an emoji sent joins the bar's recent emoticons, and
 * a tap on one there inserts it into the text being written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EmoticonTest {

    /**
     * One code point written as a UTF-16 surrogate pair, so it is two chars long.
     */
    private static final String SMILE = "\uD83D\uDE00";

    private MessagesApp app;

    @Before
    public void setUp() {
        app = new MessagesApp();
        // An inbox message from a minute ago gives a conversation that openConversation finds by
        // the text "first".
        PhoneProviders.addSms("09175550101", "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theEmoticonBarInsertsAnEmoticonIntoTheText() throws Exception {
        app.start();
        final SMSDetailsView conversation = app.openConversation("first");
        conversation.composeMessage.setText("hi ");
        conversation.composeMessage.getText().append(SMILE);
        MessagesApp.idle(100);
        UserTap.tap(conversation.sendButton);
        // The adapter is null-checked because it may not be set yet; a count of exactly 1 means
        // the sent emoji is the only emoticon stored.
        MessagesApp.await("the emoji among the bar's emoticons", () -> conversation.emoticonList.getAdapter() != null
                && conversation.emoticonList.getAdapter().getCount() == 1);

        MessagesApp.openCoolBar(conversation);
        assertEquals(View.VISIBLE, conversation.emoticonBar.getVisibility());
        conversation.composeMessage.setText("see you ");
        // The cursor goes to the end so the insertion lands after "see you ", as the assertion
        // below expects.
        conversation.composeMessage.setSelection(conversation.composeMessage.length());
        MessagesApp.idle(100);
        View emoticon = conversation.emoticonList.getChildAt(0);
        UserTap.assertReachable(emoticon);
        // performItemClick skips touch dispatch, so the reachability check above is what stands in
        // for a real tap.
        conversation.emoticonList.performItemClick(emoticon, 0, 0);

        assertEquals("see you " + SMILE, conversation.composeMessage.getText().toString());
        assertTrue(conversation.sendButton.isEnabled());
    }
}
