/*
 * Robolectric tests drive the messages tab through MessagesApp, which starts and stops the app,
 * and through PhoneProviders, which holds the phone's SMS and contact stores. setUp puts four SMS
 * from two numbers into the store before each test, and tearDown stops whichever app the test
 * built last. Two tests stop the first app and point PhoneProviders at a temporary folder with
 * keepIn, so the stores outlive a stop. They then build a fresh MessagesApp for each start and
 * reset keepIn to null in finally. Rows are found by the text of their snippet view.
 */
package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * The messages page: started as Android starts the app, the phone's SMS (stand-in
 * provider) are listed one row a conversation with the number of unread messages; a tap on a row
 * opens the conversation with its messages. On a later start of a phone that kept its stores, an
 * SMS from a new number is listed, and a conversation deleted from the list is not. The list's
 * search finds a conversation by its contact's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ThreadListTest {

    /**
     * Each test gets a fresh folder from this rule, and the rule deletes it afterwards; the kept
     * phone stores live there.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private MessagesApp app;

    @Before
    public void setUp() {
        // The app is built here but not started, so each test calls start itself, and the
        // keep-stores tests can stop and replace it first.
        app = new MessagesApp();
        long now = System.currentTimeMillis();
        // The timestamps, 40, 30, 20 and 10 seconds before now, fix the order. 09175550101 gets
        // two unread inbox messages, "are you there?" then "call me". 09175550102 gets a sent
        // message and a read inbox message, so that thread has nothing unread.
        PhoneProviders.addSms("09175550101", "are you there?", Telephony.Sms.MESSAGE_TYPE_INBOX, false, now - 40000L);
        PhoneProviders.addSms("09175550101", "call me", Telephony.Sms.MESSAGE_TYPE_INBOX, false, now - 30000L);
        PhoneProviders.addSms("09175550102", "see you", Telephony.Sms.MESSAGE_TYPE_SENT, true, now - 20000L);
        PhoneProviders.addSms("09175550102", "ok", Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 10000L);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Only rows that MessagesApp.rows returns are keyed; two rows with the same snippet would keep
     * only the last one put.
     */
    private static Map<String, View> rowsBySnippet(RecyclerView list) {
        Map<String, View> rows = new HashMap<>();
        for (View row : MessagesApp.rows(list)) {
            rows.put(((TextView) row.findViewById(R.id.thread_snippet)).getText().toString(), row);
        }
        return rows;
    }

    @Test
    public void listsThePhonesConversationsWithUnreadCountsAndOpensOne() throws Exception {
        app.start();
        final MessagesThreadView page = app.messagesTab();
        MessagesApp.await("two conversations", () -> MessagesApp.rows(page.getRecyclerView()).size() == 2);
        // the page's no-messages and permission states stay hidden while it lists conversations
        assertFalse(page.getView().findViewById(R.id.button_action).isShown());
        assertFalse(page.getView().findViewById(R.id.button_settings).isShown());

        Map<String, View> rows = rowsBySnippet(page.getRecyclerView());
        TextView unread = rows.get("call me").findViewById(R.id.thread_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // Both unread messages of 09175550101 count, so the badge reads "2". Both messages of the
        // other thread are marked read, so its badge is not visible.
        assertEquals("2", unread.getText().toString());
        assertTrue(rows.get("ok").findViewById(R.id.thread_unread).getVisibility() != View.VISIBLE);

        UserTap.tap(rows.get("call me"));
        final SMSDetailsView conversation = app.main.messagesManager.smsDetailsView;
        // The wait needs the fragment to be added and the bubble to be shown, because the details
        // list fills only after the view is attached.
        MessagesApp.await("the conversation", () -> conversation.isAdded()
                && MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains("call me"));
        List<String> texts = MessagesApp.bubbles(conversation.smsThreadDetailsListView);
        assertTrue(texts.toString(), texts.indexOf("are you there?") >= 0);
        // The older message must come before the newer one, and "see you" from the other number
        // must not appear in this conversation.
        assertTrue(texts.toString(), texts.indexOf("are you there?") < texts.indexOf("call me"));
        assertTrue(texts.toString(), !texts.contains("see you"));
    }

    @Test
    public void onALaterStartAnSmsFromANewNumberIsListed() throws Exception {
        // a phone that keeps its stores (as the start's phone does), started once
        app.stop();
        // setUp's app was stopped above, and each app in this test is built after keepIn, so every
        // one of them runs over the kept stores.
        PhoneProviders.keepIn(tempFolder.newFolder("phone"));
        try {
            app = new MessagesApp();
            PhoneProviders.addSms("09175550101", "are you there?", Telephony.Sms.MESSAGE_TYPE_INBOX, true);
            app.start();
            MessagesApp.await("listed", () -> MessagesApp.row(app.messagesTab().getRecyclerView(), "are you there?") != null);
            app.stop();

            // started again; meanwhile an SMS came from a number it does not know
            app = new MessagesApp();
            // The new number is in international form, unlike the number the first start listed.
            PhoneProviders.addSms("+639175550199", "hello from a new number", Telephony.Sms.MESSAGE_TYPE_INBOX, false);
            app.start();
            final MessagesThreadView page = app.messagesTab();
            MessagesApp.await("the new number's SMS listed", () -> MessagesApp.row(page.getRecyclerView(), "hello from a new number") != null);
        } finally {
            // keepIn is reset in finally, even when an await times out, so later tests do not use
            // this folder.
            PhoneProviders.keepIn(null);
        }
    }

    @Test
    public void aDeletedConversationStaysDeletedOnALaterStart() throws Exception {
        // a phone that keeps its stores (as the start's phone does)
        app.stop();
        PhoneProviders.keepIn(tempFolder.newFolder("phone"));
        try {
            app = new MessagesApp();
            long now = System.currentTimeMillis();
            PhoneProviders.addSms("09175550101", "call me", Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 20000L);
            PhoneProviders.addSms("+639175550102", "ok", Telephony.Sms.MESSAGE_TYPE_INBOX, true, now - 10000L);
            app.start();
            final MessagesThreadView page = app.messagesTab();
            MessagesApp.await("two conversations", () -> MessagesApp.rows(page.getRecyclerView()).size() == 2);
            UserTap.longPress(MessagesApp.row(page.getRecyclerView(), "ok"));
            // The long press selects the row, and the delete item is then picked from the
            // toolbar's menu.
            app.pickMenuItem(app.main.toolbar, R.id.action_delete_item);
            // Idling lets the confirmation dialog show before the latest dialog is fetched and its
            // positive button tapped.
            MessagesApp.idle(300);
            UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            MessagesApp.await("the conversation deleted", () -> MessagesApp.row(page.getRecyclerView(), "ok") == null);
            app.stop();

            // started again, and an SMS comes: the phone's SMS store no longer holds the deleted one
            app = new MessagesApp();
            // The second start first waits for this new SMS to be listed. Only then does the
            // missing "ok" row show the thread is gone, rather than the list not having loaded
            // yet.
            PhoneProviders.addSms("09175550103", "hello again", Telephony.Sms.MESSAGE_TYPE_INBOX, false);
            app.start();
            final MessagesThreadView again = app.messagesTab();
            MessagesApp.await("the new SMS listed", () -> MessagesApp.row(again.getRecyclerView(), "hello again") != null);
            assertNull(MessagesApp.row(again.getRecyclerView(), "ok"));
        } finally {
            PhoneProviders.keepIn(null);
        }
    }

    @Test
    public void theListsSearchFindsAConversationByItsContactsName() throws Exception {
        // The contact is added before the app starts, and only 09175550101 gets a name.
        PhoneProviders.addContact("Ann Reyes", "09175550101");
        app.start();
        final MessagesThreadView page = app.messagesTab();
        MessagesApp.await("two conversations", () -> MessagesApp.rows(page.getRecyclerView()).size() == 2);
        app.pickMenuItem(app.main.toolbar, R.id.action_search);
        EditText field = MessagesApp.find((SearchView) app.main.toolbar.getMenu().findItem(R.id.action_search).getActionView(), EditText.class);
        // This checks that the search field shows, as a user would see it, before text is put into
        // it.
        UserTap.assertReachable(field);
        field.setText("Ann");
        // Typing "Ann" must leave only the thread whose snippet is "call me". That text holds no
        // "Ann", so the match can only come from the contact's name.
        MessagesApp.await("Ann's conversation alone", () -> MessagesApp.rows(page.getRecyclerView()).size() == 1
                && MessagesApp.row(page.getRecyclerView(), "call me") != null);
    }
}
