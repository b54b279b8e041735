/*
 * Each test starts MessagesApp with one contact and one inbox SMS a minute old, acts on the
 * screens through UserTap and MessagesApp helpers, and polls with await because screens, sends and
 * database writes settle asynchronously. Outcomes are read from Robolectric's SmsManager shadow,
 * the app's NCEDatabase sms table, the conversation's message rows, dialogs and the toolbar. Tests
 * that need a later start stop the running app and build a new MessagesApp; one keeps the phone's
 * stores in a temporary folder so a deletion can be checked after the restart, and resets that in
 * finally.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.signup.PhoneSms;

/**
 * Compose and send: a text composed on the messages page to a plain number goes out as an
 * SMS (recorded by Robolectric's SmsManager) and shows in that number's conversation; an SMS
 * reply shows in the open conversation; in a conversation an empty text sends nothing, and an SMS
 * the phone cannot send is marked failed; a long-pressed message starts selection mode, which back
 * ends; a message selected and deleted from the selection menu is gone, on a later start too; keys typed
 * in the conversation with the own number empty the box and a dialog says so. The
 * conversation's menu shows the contact's profile. A later start on the compose screen, then Back: the
 * compose button opens it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ConversationTest {

    /**
     * The contact's number in local form; its conversation is opened by the text of the fixture
     * message.
     */
    private static final String NUMBER = "09175550101";
    /** The compose screen's search field, its button adding the typed number, and its send button. */
    private static final int SEARCH_FIELD = 2131296918;
    private static final int ADD_NUMBER = 2131297020;
    private static final int SEND = 2131296563;
    /** The selection menu's item deleting the selected messages, and the conversation's showing the contact. */
    private static final int DELETE_SELECTED = 2131297519;
    private static final int VIEW_CONTACT = 2131297535;

    /**
     * JUnit creates and deletes this folder around each test; only the restart-after-delete test
     * uses it.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private MessagesApp app;

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp();
        PhoneProviders.addContact("Ann Reyes", NUMBER);
        // A read inbox message, so the conversation exists at start and can be opened by the text
        // "first".
        PhoneProviders.addSms(NUMBER, "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The compose button, which must show. */
    private void tapCompose() {
        UserTap.tap(app.main.composeButton);
    }

    private static void send(SMSDetailsView conversation, String text) {
        // Fails the test when the box is hidden or covered, so setText never lands in a field the
        // user could not reach.
        UserTap.assertReachable(conversation.composeMessage);
        conversation.composeMessage.setText(text);
        // Lets the text change settle before the send button is tapped.
        MessagesApp.idle(100);
        UserTap.tap(conversation.sendButton);
    }

    @Test
    public void aTextComposedToAPlainNumberGoesAsAnSmsAndShowsInItsConversation() {
        app.messagesTab();
        tapCompose();
        final MessageRecipientSelectionActivity compose = app.main.messagesManager.recipientSelection;
        MessagesApp.await("the compose screen", () -> compose.isAdded() && compose.getView() != null);

        ((TextView) compose.getView().findViewById(SEARCH_FIELD)).setText("09175550202");
        MessagesApp.idle(200);
        UserTap.tap(compose.getView().findViewById(ADD_NUMBER));
        // Exactly one recipient: the typed number, added once.
        MessagesApp.await("the number as recipient", () -> compose.getRecipientCount() == 1);
        compose.composeMessage.setText("hello there");
        // Waits 1100 ms, past the first second after the compose screen opens, during which it
        // ignores taps.
        MessagesApp.idle(1100);
        UserTap.tap(compose.getView().findViewById(SEND));

        // Sending happens off the tap, so the shadow is polled until it records a text.
        MessagesApp.await("the SMS sent", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("09175550202", sent.getDestinationAddress());
        assertEquals("hello there", sent.getText());
        // After sending, the app shows the conversation view for the recipient.
        final SMSDetailsView conversation = app.main.messagesManager.smsDetailsView;
        // All three conditions are checked together: the view is added, it is for the typed
        // number, and its rows include the sent text.
        MessagesApp.await("the sent text in its conversation", () -> conversation.isAdded()
                && "09175550202".equals(conversation.getCurrentAddress())
                && MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains("hello there"));
    }

    @Test
    public void theComposeButtonShowsAgainAfterBackFromAConversation() {
        app.openConversation("first");
        // the open conversation says whose it is, in the toolbar; the list after Back doesn't
        MessagesApp.await("Ann's name over her conversation", () -> UserTap.reachable(app.main.titleText)
                && "Ann Reyes".equals(app.main.titleText.getText().toString()) && UserTap.reachable(app.main.subtitleText));
        app.main.onBackPressed();
        // Back leaves the conversation, and the toolbar's title and subtitle must hide on the
        // list.
        MessagesApp.await("the list without her name", () -> !app.main.titleText.isShown() && !app.main.subtitleText.isShown());

        // The compose button must come back on the list, and tapping it must open the compose
        // screen.
        MessagesApp.await("the compose button shown", () -> app.main.composeButton.isShown());
        tapCompose();
        MessagesApp.await("the compose screen", () -> app.main.messagesManager.recipientSelection.isAdded());
    }

    @Test
    public void aLaterStartOnTheComposerThenBackLeavesTheComposeButtonOpeningTheComposer() throws Exception {
        app.messagesTab();
        tapCompose();
        // State 8 is what the test waits on as the compose screen.
        MessagesApp.await("the compose screen", () -> app.main.messagesManager.state == 8);
        // Stopping and building a new MessagesApp stands for a later launch; the compose screen
        // must come back without any tap.
        app.stop();
        app = new MessagesApp();
        app.start();
        MessagesApp.await("the compose screen again", () -> app.main.messagesManager.state == 8
                && app.main.messagesManager.recipientSelection.isAdded());
        app.main.onBackPressed();
        // Back from the restored compose screen must reach state 1 with the compose button shown.
        MessagesApp.await("the list with the compose button", () -> app.main.messagesManager.state == 1
                && app.main.composeButton.isShown());

        tapCompose();
        // The compose screen's view must be shown, not only its fragment added.
        MessagesApp.await("the compose screen", () -> app.main.messagesManager.state == 8
                && app.main.messagesManager.recipientSelection.getView().isShown());
    }

    @Test
    public void anSmsReplyShowsInTheOpenConversation() {
        SMSDetailsView conversation = app.openConversation("first");
        // The row goes into the phone's provider first, then the broadcast tells the app; only
        // receivers holding RECEIVE_SMS get it.
        PhoneProviders.addSms(NUMBER, "see you", Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        app.app.sendBroadcast(PhoneSms.smsReceivedIntent(app.app, NUMBER, "see you"), "android.permission.RECEIVE_SMS");

        MessagesApp.await("the reply in the open conversation", () -> conversation.isAdded()
                && MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains("see you"));
    }

    @Test
    public void keysTypedInTheConversationWithTheOwnNumberEmptyTheBoxAndSaySo() {
        // A message from the own number creates a conversation with that number to open.
        PhoneProviders.addSms(MessagesApp.OWN_NUMBER, "note to self", Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        app.app.sendBroadcast(PhoneSms.smsReceivedIntent(app.app, MessagesApp.OWN_NUMBER, "note to self"),
                "android.permission.RECEIVE_SMS");
        SMSDetailsView conversation = app.openConversation("note to self");
        UserTap.assertReachable(conversation.composeMessage);
        // two keys in a row, the second while the first is still in the box
        conversation.composeMessage.setText("o");
        conversation.composeMessage.append("k");
        // Gives the app time to react to both keys before checking.
        MessagesApp.idle(300);

        // The box ends empty although two characters were typed.
        assertEquals("", conversation.composeMessage.getText().toString());
        // The latest dialog must exist and still be showing, telling the user why the text was
        // cleared.
        AlertDialog said = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(said != null && said.isShowing());
    }

    @Test
    public void anEmptyTextSendsNothing() {
        SMSDetailsView conversation = app.openConversation("first");
        send(conversation, "");
        // Idles a full second so that a delayed send would have been recorded.
        MessagesApp.idle(1000);

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // Only the fixture message is in the app's sms table, so the empty send wrote no row.
        Cursor count = NCEDatabase.getDatabase().rawQuery("SELECT count(*) FROM sms", null);
        assertTrue(count.moveToFirst());
        assertEquals(1, count.getInt(0));
        count.close();
        List<String> bubbles = MessagesApp.bubbles(conversation.smsThreadDetailsListView);
        // Exactly one "first" row: the tap must add neither a blank message nor a duplicate.
        assertEquals(bubbles.toString(), 1, bubbles.stream().filter(text -> text.equals("first")).count());
    }

    @Test
    public void anSmsThePhoneCannotSendIsMarkedFailed() throws Exception {
        SMSDetailsView conversation = app.openConversation("first");
        send(conversation, "no signal");
        MessagesApp.await("the SMS handed to the phone", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);

        // Fires the send's PendingIntent with RESULT_ERROR_NO_SERVICE, the result the radio
        // reports when there is no service.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app.app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        // Type 5 is Telephony's failed type; the row with that body must carry it.
        MessagesApp.await("the message marked failed", () -> {
            Cursor failed = NCEDatabase.getDatabase().rawQuery("SELECT body FROM sms WHERE type = 5", null);
            try {
                return failed.moveToFirst() && "no signal".equals(failed.getString(0));
            } finally {
                // Closed in finally because each poll opens a new cursor.
                failed.close();
            }
        });
    }

    @Test
    public void aLongPressedMessageStartsSelectionModeAndBackEndsIt() {
        SMSDetailsView conversation = app.openConversation("first");
        // Long-pressing the row selects that one message.
        UserTap.longPress(MessagesApp.row(conversation.smsThreadDetailsListView, "first"));
        MessagesApp.idle(500);

        // The title ends with the count of selected messages in parentheses, here 1.
        assertTrue(app.main.toolbar.getTitle().toString(), app.main.toolbar.getTitle().toString().endsWith(" (1)"));
        assertTrue(MessagesApp.row(conversation.smsThreadDetailsListView, "first").findViewById(R.id.cbDelete).isShown());
        assertTrue(app.main.toolbar.getMenu().findItem(R.id.action_cancel).isVisible());
        // The compose bar hides while selection mode lasts.
        assertFalse(conversation.textAreaBar.isShown());
        // Back ends selection mode and stays in the conversation: the checkbox hides and the
        // compose bar returns.
        app.main.onBackPressed();
        MessagesApp.idle(500);
        assertFalse(MessagesApp.row(conversation.smsThreadDetailsListView, "first").findViewById(R.id.cbDelete).isShown());
        assertTrue(conversation.textAreaBar.isShown());
    }

    @Test
    public void aSelectedMessageDeletedFromTheSelectionMenuStaysDeletedOnALaterStart() throws Exception {
        // a phone that keeps its stores (as the start's phone does)
        app.stop();
        // The phone's stores now live in this folder, so the second start reads what the first
        // left behind.
        PhoneProviders.keepIn(tempFolder.newFolder("phone"));
        try {
            app = new MessagesApp();
            // Two messages ten seconds apart: "second" opens the conversation and "first" is the
            // one deleted.
            PhoneProviders.addSms(NUMBER, "first", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 60000L);
            PhoneProviders.addSms(NUMBER, "second", Telephony.Sms.MESSAGE_TYPE_INBOX, true, System.currentTimeMillis() - 50000L);
            app.start();
            final SMSDetailsView conversation = app.openConversation("second");
            UserTap.longPress(MessagesApp.row(conversation.smsThreadDetailsListView, "first"));
            MessagesApp.idle(500);
            app.pickMenuItem(app.main.toolbar, DELETE_SELECTED);
            // The positive button confirms the deletion.
            UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            MessagesApp.await("the message deleted", () -> !MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains("first"));
            assertTrue(MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains("second"));
            // Deleting ends selection mode: the compose bar is back and the title returns to the
            // messages menu name.
            assertTrue(conversation.textAreaBar.isShown());
            assertEquals(app.app.getString(R.string.menu_messages), app.main.toolbar.getTitle().toString());
            app.stop();

            // A new app on the same stores must not show "first" again, so the deletion must have
            // reached what a start reads, not only the list on screen.
            app = new MessagesApp();
            app.start();
            SMSDetailsView again = app.openConversation("second");
            MessagesApp.idle(500);
            assertFalse(MessagesApp.bubbles(again.smsThreadDetailsListView).contains("first"));
        } finally {
            // Reset in finally so later tests get stores that are not kept, even when this test
            // fails.
            PhoneProviders.keepIn(null);
        }
    }

    @Test
    public void theConversationsMenuShowsTheContactsProfile() {
        app.openConversation("first");
        app.pickMenuItem(app.main.toolbar, VIEW_CONTACT);
        // String.valueOf turns a null displayName into "null", so the comparison fails instead of
        // throwing.
        MessagesApp.await("Ann's profile", () -> app.main.peopleManager.contactsProfileView != null
                && app.main.peopleManager.contactsProfileView.isAdded()
                && app.main.peopleManager.contactsProfileView.getView().isShown()
                && "Ann Reyes".equals(String.valueOf(app.main.peopleManager.contactsProfileView.displayName)));
    }

    @Test
    public void aLaterStartFromAnotherAppsSendToOpensTheConversationWithItsComposeRow() throws Exception {
        app.stop();
        // A new app not yet started, so its start goes through the send-to intent below.
        app = new MessagesApp();
        // another app's "message this number", which Android resolves to the app's screen for it
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + NUMBER));
        // Resolving through the package manager checks that the manifest's alias handles
        // ACTION_SENDTO with an smsto: URI.
        ResolveInfo resolved = app.app.getPackageManager().resolveActivity(sendTo, 0);
        assertEquals("ph.privivex.nce.AliasHPClientActivityForOutgoingSms", resolved.activityInfo.name);
        // Setting the component explicitly makes start launch that alias with the intent's data.
        app.start(sendTo.setComponent(new ComponentName(app.app, resolved.activityInfo.name)));

        // The conversation must be open for the number from the URI and list the fixture message.
        MessagesApp.await("Ann's conversation", () -> app.main.messagesManager.smsDetailsView != null
                && app.main.messagesManager.smsDetailsView.isAdded()
                && NUMBER.equals(app.main.messagesManager.smsDetailsView.getCurrentAddress())
                && MessagesApp.bubbles(app.main.messagesManager.smsDetailsView.smsThreadDetailsListView).contains("first"));
        // The compose box must be reachable, not just present.
        UserTap.assertReachable(app.main.messagesManager.smsDetailsView.composeMessage);
    }
}
