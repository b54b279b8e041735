package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.contacts.ContactsTestSupport;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.messages.dialogs.GroupNameEdit;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSmsManager;
import ph.privivex.nce.stubs.phone.PhoneSyncManager;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.stubs.sip.SipText;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;

/**
 * Group chats: a message composed on the messages page to two contacts who have the app
 * makes a group; it and the next ones reach both through the SIP server stand-in in one room. The
 * group's details list each member once, each shown on a phone-sized screen as the user scrolls to
 * it; the group is named there, the server tells both members and it shows under that name. Back
 * on the conversation after another screen covered it, the bar under it shows and opens the details
 * too; the next three messages reach both and nobody else (a contact whose conversation was open
 * before gets no SMS). On a later start (the phone and the SIP server keeping what they hold), a
 * new group of the same two gets its own conversation. In a group another member made, whose first
 * message made its conversation, the details list every member and each reply reaches all of them,
 * before and after the maker renames it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class GroupChatTest {

    private static final String BEN = "639170000002";
    private static final String CARA = "639170000003";
    private static final String DEE = "639170000004";
    private static final String ANN = "639170000005";
    /** A contact without the app, whose conversation was open before the group's. */
    private static final String DAN = "09175550104";
    /** The compose screen's search field, its button adding the typed number, and its send button. */
    private static final int SEARCH_FIELD = 2131296918;
    private static final int ADD_NUMBER = 2131297020;
    private static final int SEND = 2131296563;
    /** The conversation's menu item opening the group's details. */
    private static final int GROUP_DETAILS = 2131297536;

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private MessagesApp app;
    private SipTestUserAgent ben;
    private SipTestUserAgent cara;
    private SipTestUserAgent dee;

    @Before
    public void setUp() throws Exception {
        app = new MessagesApp().sipServer();
        ben = appUser("Ben Cruz", BEN, "515020000000002");
        cara = appUser("Cara Lim", CARA, "515020000000003");
        PhoneProviders.addSms(DAN, "hello", android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX, true,
                System.currentTimeMillis() - 60000L);
    }

    /** A contact of the phone with the app, registered with the SIP server stand-in. */
    private SipTestUserAgent appUser(String name, String number, String imsi) throws Exception {
        SipTestUserAgent agent = phone(number, imsi);
        PhoneProviders.addContact(name, "+" + number);
        return agent;
    }

    /** The phone of an app user: the SIP server stand-in's account and a user agent registered with it. */
    private SipTestUserAgent phone(String number, String imsi) throws Exception {
        app.sipServer.addAccount(number, imsi);
        SipTestUserAgent agent = app.standIn(new SipTestUserAgent(number, SettingsProvider.sipDomain,
                SettingsProvider.sipDomain, app.sipServer.getPort()));
        assertEquals(200, agent.register(3600));
        return agent;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static void addRecipient(MessageRecipientSelectionActivity compose, String number, int count) {
        ((TextView) compose.getView().findViewById(SEARCH_FIELD)).setText(number);
        MessagesApp.idle(200);
        UserTap.tap(compose.getView().findViewById(ADD_NUMBER));
        MessagesApp.await("recipient " + number, () -> compose.getRecipientCount() == count);
    }

    /** The next MESSAGE the user agent gets, while the app runs on. */
    private static SipText awaitMessage(final SipTestUserAgent agent) {
        final SipText[] received = new SipText[1];
        MessagesApp.await("a MESSAGE", () -> (received[0] = agent.awaitRequest("MESSAGE", 20)) != null);
        return received[0];
    }

    /** The group's details list the user and both members, each once, each shown where a user scrolls to it. */
    private static void assertMembersOnce(NewGroupFragment details) {
        View list = details.getView().findViewById(R.id.new_member_container);
        List<String> members = MessagesApp.texts(list);
        for (String member : new String[]{MessagesApp.OWN_NUMBER, "Ben Cruz", "Cara Lim"}) {
            assertEquals(members.toString(), 1, Collections.frequency(members, member));
            View shown = find(list, member);
            MessagesApp.scrollIntoView(shown);
            assertTrue(member + " shows", UserTap.reachable(shown));
        }
    }

    private static View find(View in, String title) {
        if (in instanceof TextView && title.equals(((TextView) in).getText().toString())) {
            return in;
        }
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            View found = find(((ViewGroup) in).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aGroupOfTwoContactsIsMadeMessagedAndNamed() throws Exception {
        final PhoneSmsManager phone = Shadow.extract(android.telephony.SmsManager.getDefault());
        phone.clearSent();
        startWithAppUsers();
        app.openConversation("hello");
        app.main.onBackPressed();
        MessagesApp.await("the conversation list", () -> app.main.composeButton.isShown());
        sendToBenAndCara("dinner at 7");

        SipText toBen = awaitMessage(ben);
        SipText toCara = awaitMessage(cara);
        assertTrue("the group message reaches Ben", toBen != null && toBen.body.endsWith("dinner at 7"));
        assertTrue("the group message reaches Cara", toCara != null && toCara.body.endsWith("dinner at 7"));
        final SMSDetailsView conversation = groupConversation("dinner at 7");

        String room = toBen.body.substring(0, toBen.body.length() - "dinner at 7".length());
        for (String text : new String[]{"bring wine", "see you"}) {
            conversation.composeMessage.setText(text);
            MessagesApp.idle(100);
            UserTap.tap(conversation.sendButton);
            assertEquals(room + text, awaitMessage(ben).body);
            assertEquals(room + text, awaitMessage(cara).body);
            MessagesApp.await("the text in the group conversation",
                    () -> MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains(text));
        }

        app.pickMenuItem(app.main.toolbar, GROUP_DETAILS);
        final NewGroupFragment details = app.main.messagesManager.newGroupView;
        MessagesApp.await("the group's members", () -> details.isAdded() && details.groupNameField != null
                && MessagesApp.texts(details.getView().findViewById(R.id.new_member_container)).contains("Cara Lim"));
        assertMembersOnce(details);
        UserTap.tap(details.groupNameField);
        MessagesApp.await("the name editor", () -> GroupNameEdit.getInstance() != null && GroupNameEdit.getInstance().isAdded());
        GroupNameEdit editor = GroupNameEdit.getInstance();
        ((TextView) editor.getView().findViewById(R.id.edit_groupname)).setText("Family");
        UserTap.tap(editor.getView().findViewById(R.id.grp_name_save));
        assertEquals("Family", details.groupNameField.getText().toString());
        app.pickMenuItem(app.main.toolbar, R.id.action_save);
        MessagesApp.await("the group named", () -> conversation.messageThread != null
                && "Family".equals(String.valueOf(conversation.messageThread.groupName)));
        for (SipTestUserAgent member : new SipTestUserAgent[]{ben, cara}) {
            SipText told = awaitMessage(member);
            assertEquals("ROOM", told.header("X-Function"));
            assertTrue(told.body, told.body.contains("\"groupId\":\"" + conversation.messageThread.groupId + "\"")
                    && told.body.contains("\"name\":\"Family\""));
        }

        app.main.onBackPressed();
        MessagesApp.await("the conversation titled with the name", () -> conversation.isAdded()
                && "Family".equals(conversation.titleView.getText().toString()) && UserTap.reachable(conversation.titleView)
                && UserTap.reachable(conversation.recipientsView)
                && conversation.recipientsView.getText().toString().contains("Ben Cruz and Cara Lim"));
        // back on the conversation after another screen covered it, the bar shows; a tap on it opens the details
        app.mainCovered();
        app.mainUncovered();
        assertTrue("the bar shows", app.main.bottomBar.isShown());
        MessagesApp.idle(1100);
        UserTap.tap(app.main.bottomBar);
        MessagesApp.await("the group's details from the bar", () -> details.isAdded()
                && MessagesApp.texts(details.getView().findViewById(R.id.new_member_container)).contains("Cara Lim"));
        assertMembersOnce(details);
        app.main.onBackPressed();
        MessagesApp.await("the conversation again", () -> conversation.isAdded());
        int seen = app.sipServer.getLog().size();
        for (String text : new String[]{"after the rename", "at the corner", "ten minutes"}) {
            conversation.composeMessage.setText(text);
            MessagesApp.idle(100);
            UserTap.tap(conversation.sendButton);
            assertEquals(room + text, awaitMessage(ben).body);
            assertEquals(room + text, awaitMessage(cara).body);
        }
        for (String line : app.sipServer.getLog().subList(seen, app.sipServer.getLog().size())) {
            String to = line.startsWith("MESSAGE ") ? SipText.userOf(line.substring(8)) : null;
            SipServerStandIn.Account member = to != null ? app.sipServer.accountOf(to) : null;
            assertTrue("the server or a member: " + line, to == null
                    || member != null && (BEN.equals(member.msisdn) || CARA.equals(member.msisdn)));
        }
        assertTrue("no SMS (nothing to Dan)", phone.getSent().isEmpty());
        // covered and back once more: the app rejoins the group's room and takes the server's answer
        app.mainCovered();
        app.mainUncovered();
        MessagesApp.idle(1100);
        app.main.onBackPressed();
        final MessagesThreadView list = app.main.messagesManager.threadView;
        MessagesApp.await("the group listed under its name", () -> list.isAdded()
                && MessagesApp.row(list.getRecyclerView(), "Family") != null);
    }

    /** A text composed on the messages page to Ben and Cara: the compose button, both numbers, send. */
    private void sendToBenAndCara(String text) {
        UserTap.tap(app.main.composeButton);
        final MessageRecipientSelectionActivity compose = app.main.messagesManager.recipientSelection;
        MessagesApp.await("the compose screen", () -> compose.isAdded() && compose.getView() != null);
        addRecipient(compose, BEN, 1);
        addRecipient(compose, CARA, 2);
        compose.composeMessage.setText(text);
        MessagesApp.idle(1100);
        UserTap.tap(compose.getView().findViewById(SEND));
    }

    /** The group conversation that opened with that text. */
    private SMSDetailsView groupConversation(String text) {
        final SMSDetailsView conversation = app.main.messagesManager.smsDetailsView;
        MessagesApp.await("the group conversation", () -> conversation.isAdded() && conversation.messageThread != null

                && conversation.messageThread.isGroup
                && MessagesApp.bubbles(conversation.smsThreadDetailsListView).contains(text));
        return conversation;
    }

    @Test
    public void aNewGroupOfTheSameTwoOnALaterStartGetsItsOwnConversation() throws Exception {
        // a phone and a SIP server that keep what they hold from one start to the next
        app.stop();
        PhoneProviders.keepIn(tempFolder.newFolder("phone"));
        File record = new File(tempFolder.getRoot(), "sip-accounts.json");
        try {
            app = new MessagesApp().sipServer();
            appUser("Ben Cruz", BEN, "515020000000002");
            appUser("Cara Lim", CARA, "515020000000003");
            app.sipServer.keepRecordIn(record);
            startWithAppUsers();
            app.messagesTab();
            sendToBenAndCara("dinner at 7");
            String first = groupConversation("dinner at 7").messageThread.groupId;
            app.stop();

            app = new MessagesApp().sipServer();
            app.sipServer.addAccount(BEN, "515020000000002");
            app.sipServer.addAccount(CARA, "515020000000003");
            app.sipServer.keepRecordIn(record);
            startWithAppUsers();
            app.messagesTab();
            sendToBenAndCara("lunch at 12");
            SMSDetailsView second = groupConversation("lunch at 12");
            assertNotEquals(first, second.messageThread.groupId);
            assertFalse(MessagesApp.bubbles(second.smsThreadDetailsListView).contains("dinner at 7"));
        } finally {
            PhoneProviders.keepIn(null);
        }
    }

    @Test
    public void onALaterStartTheMakerRemovesAMemberAndOnTheSameDetailsAddsOneAndTheGroupsMessagesFollow() throws Exception {
        // a phone and a SIP server that keep what they hold from one start to the next
        app.stop();
        PhoneProviders.keepIn(tempFolder.newFolder("phone"));
        File record = new File(tempFolder.getRoot(), "sip-accounts.json");
        try {
            app = new MessagesApp().sipServer();
            appUser("Ben Cruz", BEN, "515020000000002");
            appUser("Cara Lim", CARA, "515020000000003");
            appUser("Dee Tan", DEE, "515020000000004");
            app.sipServer.keepRecordIn(record);
            startWithAppUsers();
            app.messagesTab();
            sendToBenAndCara("dinner at 7");
            groupConversation("dinner at 7");
            app.stop();

            startAgain(record);
            app.openConversation("dinner at 7");
            final NewGroupFragment details = groupDetails();
            assertFalse("never muted", ((CompoundButton) details.getView().findViewById(R.id.mute_toggle)).isChecked());
            removeAndSave(details, "Ben Cruz");
            assertFalse("Cara is told Ben is out", roomMessage(cara).contains(BEN));
            // on the same details, left open after the Save
            View add = details.getView().findViewById(R.id.add_participants);
            MessagesApp.scrollIntoView(add);
            UserTap.tap(add);
            final MessageRecipientSelectionActivity compose = app.main.messagesManager.recipientSelection;
            MessagesApp.await("the members to add", () -> compose.isAdded() && compose.messageRecipientType == 6);
            addRecipient(compose, DEE, compose.getRecipientCount() + 1);
            app.pickMenuItem(app.main.toolbar, R.id.action_save);
            MessagesApp.await("Dee among the members", () -> details.isAdded()
                    && MessagesApp.texts(details.getView().findViewById(R.id.new_member_container)).contains("Dee Tan"));
            assertFalse("Ben stays out", MessagesApp.texts(details.getView().findViewById(R.id.new_member_container)).contains("Ben Cruz"));
            app.pickMenuItem(app.main.toolbar, R.id.action_save);
            assertTrue("Dee is told she is a member", roomMessage(dee).contains(DEE));
            assertTrue("Cara is told Dee is in", roomMessage(cara).contains(DEE));
            // Dee, added and saved on these details, is removed again on them
            removeAndSave(details, "Dee Tan");
            assertFalse("Cara is told Dee is out", roomMessage(cara).contains(DEE));
            app.main.onBackPressed();
            sendAndAwait("see you all");
            app.stop();

            // the start after: the group's messages go where the changes left them
            startAgain(record);
            app.openConversation("see you all");
            sendAndAwait("on my way");
        } finally {
            PhoneProviders.keepIn(null);
        }
    }

    /**
     * Started; on the first start Android runs the contacts sync the main screen asked for, whose
     * presence subscribe the SIP server stand-in answers: the contacts with an account have the app.
     */
    private void startWithAppUsers() throws Exception {
        app.start();
        app.awaitRegistered();
        PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, 10000);
        MessagesApp.await("the contacts known as app users", () -> ContactManager.getInstance().voopeeStatus.size() >= 2);
    }

    /** The app started again with its phone's and the SIP server's stores, the members' phones registered. */
    private void startAgain(File record) throws Exception {
        app = new MessagesApp().sipServer();
        ben = phone(BEN, "515020000000002");
        cara = phone(CARA, "515020000000003");
        dee = phone(DEE, "515020000000004");
        app.sipServer.keepRecordIn(record);
        startWithAppUsers();
    }

    /** The open group's details, from the conversation's menu. */
    private NewGroupFragment groupDetails() {
        app.pickMenuItem(app.main.toolbar, GROUP_DETAILS);
        final NewGroupFragment details = app.main.messagesManager.newGroupView;
        MessagesApp.await("the group's members", () -> details.isAdded()
                && MessagesApp.texts(details.getView().findViewById(R.id.new_member_container)).contains("Cara Lim"));
        return details;
    }

    /** Taps the member's row in the group's details, scrolled to where it shows. */
    private static void tapMember(NewGroupFragment details, String name) {
        View list = details.getView().findViewById(R.id.new_member_container);
        View row = find(list, name);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        MessagesApp.scrollIntoView(row);
        UserTap.tap(row);
    }

    @Test
    public void aMembersProfileFromTheGroupsDetailsShowsAndAfterBackEachTabShowsItsList() throws Exception {
        final PhoneSmsManager phone = Shadow.extract(android.telephony.SmsManager.getDefault());
        phone.clearSent();
        startWithAppUsers();
        app.messagesTab();
        sendToBenAndCara("dinner at 7");
        groupConversation("dinner at 7");
        tapMember(groupDetails(), "Ben Cruz");
        MessagesApp.tapSheetItem(R.id.add);
        final View card = ContactsTestSupport.openedProfile(app.main, "Ben Cruz").getView().findViewById(R.id.contact_list_view);
        MessagesApp.await("Ben's profile shown", () -> UserTap.reachable(card));
        app.main.onBackPressed();
        MessagesApp.idle(300);
        final MessagesThreadView list = app.messagesTab();
        MessagesApp.await("the messages list", () -> UserTap.reachable(list.getRecyclerView()));
        assertTrue("no SMS sent", phone.getSent().isEmpty());
        UserTap.tap(app.main.bottomBar.getTabWithId(2131296450));
        MessagesApp.await("the contacts list", () -> UserTap.reachable(app.main.peopleManager.multiContactView.contactsListView));
    }

    @Test
    public void inAGroupAnotherMemberMadeEachReplyReachesEveryMemberBeforeAndAfterARename() throws Exception {
        SipTestUserAgent ann = appUser("Ann Reyes", ANN, "515020000000005");
        startWithAppUsers();
        String id = annsGroupOpened(ann, MessagesApp.OWN_NUMBER, BEN);
        app.pickMenuItem(app.main.toolbar, GROUP_DETAILS);
        final NewGroupFragment details = app.main.messagesManager.newGroupView;
        MessagesApp.await("Ann and Ben among the members", () -> details.isAdded() && MessagesApp.texts(
                details.getView().findViewById(R.id.new_member_container)).containsAll(Arrays.asList("Ann Reyes", "Ben Cruz")));
        app.main.onBackPressed();
        replyReaches("A1 reply", ann, ben);
        ann.room("update", new JSONObject().put("groupId", id).put("roomId", id).put("id", id).put("name", "Trip")
                .put("groupName", "Trip").put("action", "update").put("version", "1"));
        final SMSDetailsView conversation = app.main.messagesManager.smsDetailsView;
        MessagesApp.await("the group renamed", () -> "Trip".equals(String.valueOf(conversation.messageThread.groupName)));
        replyReaches("A2 reply", ann, ben);
    }

    @Test
    public void aGroupTheUserMakesAfterOpeningAnotherMembersGroupIsHisAndItsRemoveTakesAMemberOut() throws Exception {
        SipTestUserAgent ann = appUser("Ann Reyes", ANN, "515020000000005");
        startWithAppUsers();
        annsGroupOpened(ann, MessagesApp.OWN_NUMBER);
        app.main.onBackPressed();
        MessagesApp.await("the conversation list", () -> app.main.composeButton.isShown());
        sendToBenAndCara("dinner at 7");
        groupConversation("dinner at 7");
        awaitText(cara, "dinner at 7");
        removeAndSave(groupDetails(), "Ben Cruz");
        assertFalse("Cara is told Ben is out", roomMessage(cara).contains(BEN));
    }

    /**
     * Ann's phone makes the group of the user and Ben as the app's create sends it and writes "hi all"
     * to those numbers; the user opens it by a touch. Gives the group's id.
     */
    private String annsGroupOpened(SipTestUserAgent ann, String... to) throws Exception {
        String picked = MessagesApp.OWN_NUMBER + "_" + BEN;
        String id = ann.room("create", new JSONObject().put("members", picked).put("participants", picked)
                .put("owner", ANN).put("ownerNumber", ANN)).getString("groupId");
        for (String number : to) {
            ann.sendMessage(number, "VOOPEEGROUP:" + id + ":hi all");
        }
        app.openConversation("hi all");
        return id;
    }

    /** On the group's details: the member's row, Remove, OK, then Save. */
    private void removeAndSave(NewGroupFragment details, String name) {
        tapMember(details, name);
        MessagesApp.tapSheetItem(R.id.remove);
        MessagesApp.idle(300);
        UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        app.pickMenuItem(app.main.toolbar, R.id.action_save);
    }

    /** The room the server tells a member of next. */
    private static String roomMessage(SipTestUserAgent member) {
        SipText told = awaitMessage(member);
        assertEquals("ROOM", told.header("X-Function"));
        return told.body;
    }

    /** The member gets the text, after what the server told it before. */
    private static void awaitText(SipTestUserAgent member, String text) {
        String body;
        do {
            body = awaitMessage(member).body;
        } while (!body.endsWith(text));
    }

    /** A text typed and sent in the open group reaches each of those members. */
    private void replyReaches(String text, SipTestUserAgent... members) {
        final SMSDetailsView conversation = app.main.messagesManager.smsDetailsView;
        MessagesApp.await("the conversation", () -> conversation.isAdded() && conversation.composeMessage.isShown());
        MessagesApp.idle(1000);
        UserTap.assertReachable(conversation.composeMessage);
        conversation.composeMessage.setText(text);
        MessagesApp.idle(100);
        UserTap.tap(conversation.sendButton);
        for (SipTestUserAgent member : members) {
            awaitText(member, text);
        }
    }

    /** A text sent in the open group reaches Cara, and neither Ben nor Dee. */
    private void sendAndAwait(String text) throws Exception {
        replyReaches(text, cara);
        for (SipTestUserAgent out : new SipTestUserAgent[]{ben, dee}) {
            SipText toOut;
            while ((toOut = out.awaitRequest("MESSAGE", 1000)) != null) {
                assertFalse("nothing reaches Ben or Dee", toOut.body.endsWith(text));
            }
        }
    }
}
