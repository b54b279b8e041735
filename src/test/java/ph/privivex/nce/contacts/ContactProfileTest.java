/*
 * Robolectric tests that drive the contact profile through the running main activity, which each
 * test builds with world.start() on its own ContactsTestSupport fixture and tearDown stops. Taps
 * go through UserTap, and ContactsTestSupport.idle and await let posted work and background loads
 * finish before anything is asserted. Favourites are checked in two places, the Favorites cursor
 * and the list rows. Messages are checked by counting what SipTestUserAgent phones receive.
 * Private helpers hold steps that several tests share: star, sendTheCardToBen,
 * openCorasShareScreen, giveCoraAWorkNumber and onTheStrip.
 */
package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.database.Favorites;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;

/**
 * Tapping a contact of the list opens its profile with its numbers, the
 * profile's star adds the contact to the favourites and removes it again, and a contact's card
 * goes to Ben from the card sender (Message on the profile, or the share contact page's item),
 * after which the Contacts tab shows the contacts list again. The profile calls the contact
 * through the SIP server (after which the favourites strip shows the contact among the
 * frequents), opens the conversation from a number's row and hands the contact to the phone's
 * contacts app to edit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneJobScheduler.class, qualifiers = "w360dp-h640dp")
public class ContactProfileTest {

    /**
     * MIME type of the app's own data rows in the phone's contacts provider. Querying a contact's
     * rows for it shows whether the sync marked that contact as an app user.
     */
    private static final String PROFILE = "vnd.android.cursor.item/vnd.voopee.profile";

    /**
     * JUnit creates a new test instance for every test method, so each test gets a fresh fixture
     * and never shares one with another test.
     */
    private final ContactsTestSupport world = new ContactsTestSupport();

    @After
    public void tearDown() {
        // An @After method runs after every test, including a failed one, so the fixture is
        // stopped even when an assertion throws.
        world.stop();
    }

    /**
     * Collects the "_id" column of every favourite as a string, in cursor order. Callers compare
     * these strings with String.valueOf of world ids, so a Long would never match here.
     */
    private static List<String> storedFavourites() {
        List<String> stored = new ArrayList<String>();
        Cursor cursor = Favorites.getFavorites();
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        // Closed before returning because one test may call this several times.
        cursor.close();
        return stored;
    }

    @Test
    public void tappingAContactOpensItsProfileWithItsNumbers() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();

        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Ann Reyes");

        assertEquals("Ann Reyes", String.valueOf(profile.displayName));
        // The whole list is compared, so an extra or duplicated number on the card fails the test
        // just as a missing one does.
        assertEquals(Collections.singletonList(ContactsTestSupport.ANN), profile.cardAdapter.numbers);
        // Ann's number is an app user's: the card labels it with the app's name
        assertEquals(Collections.singletonList("Voopee"), profile.cardAdapter.sources);
    }

    @Test
    public void theStarAddsTheContactToTheFavouritesAndRemovesItAgain() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();
        // Converted to a string to match the strings that storedFavourites returns.
        String coraId = String.valueOf(world.ids.get("Cora Diaz"));

        // starred on the profile, Cora shows her star on the list back under it
        star(activity, "Cora Diaz");
        assertTrue(storedFavourites().contains(coraId));
        assertTrue(ContactsTestSupport.row(activity, "Cora Diaz").favourite);

        // star toggles, so a second call on the same contact takes the favourite away again, both
        // in storage and on the list row.
        star(activity, "Cora Diaz");
        assertFalse(storedFavourites().contains(coraId));
        assertFalse(ContactsTestSupport.row(activity, "Cora Diaz").favourite);
    }

    @Test
    public void thePhonesContactsHoldAnAppUsersProfileRowWhichOpensTheProfile() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();

        // after the contacts sync Ann, an app user, has the app's profile row, once, and Cora none
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"},
                "contact_id = ? AND mimetype = ?", new String[]{String.valueOf(world.ids.get("Ann Reyes")), PROFILE}, null);
        // Exactly one row is expected: a second profile row left by a repeated sync fails this as
        // well.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The Data URI is built from the row's own _id so that getType below returns the item MIME
        // type that the activity's intent filter has to match.
        Uri row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, cursor.getLong(0));
        cursor.close();
        cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"},
                "contact_id = ? AND mimetype = ?", new String[]{String.valueOf(world.ids.get("Cora Diaz")), PROFILE}, null);
        assertEquals(0, cursor.getCount());
        cursor.close();

        // the phone's contacts open the row: a VIEW intent that the main screen takes
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, activity.getContentResolver().getType(row));
        // The first activity that resolves must be the main screen; if none resolves, get(0)
        // throws and the test fails.
        assertEquals(HalfPriceAndroidClientActivity.class.getName(),
                activity.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
        world.deliver(view);
        ContactsTestSupport.await("Ann's profile", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                // Read anew on every poll, because the profile fragment can be created or replaced
                // while the wait runs.
                ContactsProfileView profile = activity.peopleManager.contactsProfileView;
                return profile != null && profile.isAdded() && "Ann Reyes".equals(String.valueOf(profile.displayName));
            }
        });
    }

    /**
     * Ben's user agent, fetched on the first send and kept, so that every card sent in one test is
     * counted against the same message list.
     */
    private SipTestUserAgent ben;

    /** On the card sender: Ben, found by name on its contacts tab, is picked and the card sent. */
    private String sendTheCardToBen(HalfPriceAndroidClientActivity activity) throws Exception {
        if (ben == null) {
            ben = world.phoneOf(ContactsTestSupport.BEN_ACCOUNT);
        }
        // The count before sending: the await further down waits for exactly one more message, and
        // the new one sits at index before.
        int before = ben.getMessages().size();
        MessageRecipientSelectionActivity sender = activity.messagesManager.recipientSelection;
        // Precondition: the caller has already opened the card sender, and its recipient type must
        // be 5.
        assertEquals(5, sender.messageRecipientType);
        UserTap.tap(sender.getView().findViewById(2131296511));
        // Lets the tab switch settle before the search field must be reachable.
        ContactsTestSupport.idle(1200);
        UserTap.assertReachable(sender.getView().findViewById(2131296918));
        ((android.widget.EditText) sender.getView().findViewById(2131296918)).setText("Ben");
        ContactsTestSupport.idle(1000);
        RecyclerView list = sender.contactList;
        View row = null;
        // Only rows that are laid out are scanned, and a name that is hidden or has no visible
        // rect is skipped. If no row matches, row stays null and the tap below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.contact_list_name);
            if (name != null && name.isShown() && name.getGlobalVisibleRect(new Rect())
                    && "Ben Cruz".equals(((TextView) name).getText().toString())) {
                row = list.getChildAt(i).findViewById(R.id.contacts_list_item_container);
            }
        }
        UserTap.tap(row);
        ContactsTestSupport.idle(500);
        // Exactly one bubble, so Ben was picked once and nobody else was.
        assertEquals(1, sender.bubbleViews.size());
        ContactsTestSupport.tapMenuItem(activity.toolbar, 2131297547);
        // The lambda captures before, which works because that variable is never reassigned.
        ContactsTestSupport.await("the card at Ben's phone", () -> ben.getMessages().size() == before + 1);
        // Returns the raw message text; callers look in it for JSON fragments.
        return ben.getMessages().get(before);
    }

    @Test
    public void messageOnTheProfileOpensTheCardSenderWhichSendsTheCardToBen() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        ContactsTestSupport.messageFromTheProfile(activity, "Ann Reyes");

        // Ann's card goes to Ben, picked on the card sender
        String card = sendTheCardToBen(activity);
        // The card carries the display name under "dn" and the number under "n". The card is
        // passed as the assertion message, so a failure prints the whole card.
        assertTrue(card, card.contains("\"dn\":\"Ann Reyes\"") && card.contains("\"n\":\"09175550101\""));

        // back on the Messages page, the Contacts tab shows the contacts again, and Cora's card goes to Ben too
        activity.onBackPressed();
        ContactsTestSupport.idle(1000);
        // The helper checks the Contacts tab and opens Cora's profile; the toolbar lookup below
        // needs that profile.
        ContactsTestSupport.contactsTabListsAndOpens(activity, 3, "Cora Diaz");
        ContactsTestSupport.tapMenuItem((Toolbar) activity.peopleManager.contactsProfileView.getView()
                .findViewById(R.id.contact_card_toolbar), R.id.message);
        ContactsTestSupport.await("the card sender", () -> activity.messagesManager.recipientSelection.isAdded()
                && activity.messagesManager.recipientSelection.getView().isShown());
        // ben is kept from the first send, so before already counts Ann's card and the message
        // returned is the second one.
        card = sendTheCardToBen(activity);
        assertTrue(card, card.contains("\"dn\":\"Cora Diaz\""));

        // then a text typed on the compose screen goes to Ann
        SipTestUserAgent ann = world.phoneOf(ContactsTestSupport.ANN_ACCOUNT);
        activity.onBackPressed();
        ContactsTestSupport.idle(1000);
        UserTap.tap(activity.bottomBar.getTabWithId(2131296453));
        ContactsTestSupport.idle(1000);
        UserTap.tap(activity.composeButton);
        MessageRecipientSelectionActivity compose = activity.messagesManager.recipientSelection;
        ContactsTestSupport.await("the compose screen", () -> compose.isAdded() && compose.getView().isShown());
        UserTap.assertReachable(compose.getView().findViewById(2131296918));
        ((android.widget.EditText) compose.getView().findViewById(2131296918)).setText(ContactsTestSupport.ANN);
        ContactsTestSupport.idle(300);
        UserTap.tap(compose.getView().findViewById(2131297020));
        // Waits until the typed number has become the only recipient before the text is typed.
        ContactsTestSupport.await("Ann as recipient", () -> compose.getRecipientCount() == 1);
        UserTap.assertReachable(compose.composeMessage);
        compose.composeMessage.setText("hello Ann");
        // Same pause after setting text as the voucher test uses before its send tap.
        ContactsTestSupport.idle(1100);
        UserTap.tap(compose.getView().findViewById(2131296563));
        ContactsTestSupport.await("the text at Ann's phone", () -> ann.getMessages().size() == 1);
        assertTrue(ann.getMessages().get(0), ann.getMessages().get(0).contains("hello Ann"));
    }

    /** Message on Cora's profile, with her work number added, opens the share screen with her two numbers. */
    private void openCorasShareScreen(final HalfPriceAndroidClientActivity activity) {
        // The number goes into the provider before the profile opens, so the card loads both
        // numbers.
        giveCoraAWorkNumber(activity);
        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Cora Diaz");
        // A count of two means the original number plus the work number just inserted.
        ContactsTestSupport.await("both numbers on the card", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                return activity.peopleManager.contactsProfileView.cardAdapter.getCount() == 2;
            }
        });
        Toolbar toolbar = (Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar);

        ContactsTestSupport.tapMenuItem(toolbar, R.id.message);
        // Waits until the share screen lists both numbers, because callers tap its rows by
        // position.
        ContactsTestSupport.await("the share contact screen", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                ShareContactFragment share = activity.peopleManager.shareContactFragment;
                return share != null && share.isAdded() && share.getView() != null
                        && ((ListView) share.getView().findViewById(R.id.contact_details_list)).getCount() == 2;
            }
        });
        // The people manager's state must read 3 once the share screen shows.
        assertEquals(3, activity.peopleManager.state);
    }

    @Test
    public void messageOnACardWithTwoNumbersOpensTheShareContactScreenWhoseShareItemSendsTheCardToBen() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        openCorasShareScreen(activity);
        // the work number is chosen
        UserTap.tapRow((ListView) activity.peopleManager.shareContactFragment.getView().findViewById(R.id.contact_details_list), 1);

        // the share item offers to share the card, which the card sender sends to Ben
        ContactsTestSupport.tapMenuItem(activity.toolbar, R.id.action_share_contact);
        // Exactly one option is expected, and it is tapped at position 0.
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(2131296829);
        assertEquals(1, options.getCount());
        UserTap.tapRow(options, 0);
        // Waits for the same conditions that sendTheCardToBen asserts at its start: type 5 and a
        // view.
        ContactsTestSupport.await("the card sender", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                MessageRecipientSelectionActivity sender = activity.messagesManager.recipientSelection;
                return sender != null && sender.isAdded() && sender.messageRecipientType == 5 && sender.getView() != null;
            }
        });
        String card = sendTheCardToBen(activity);
        // "n" holding the work number shows that the row at index 1, the one picked above, is the
        // one sent.
        assertTrue(card, card.contains("\"dn\":\"Cora Diaz\"") && card.contains("\"n\":\"09175550199\""));

        // back on the Messages page, the Contacts tab shows the contacts again
        activity.onBackPressed();
        ContactsTestSupport.idle(1000);
        // Opens Ann this time, so the check does not depend on the profile that was just shared.
        ContactsTestSupport.contactsTabListsAndOpens(activity, 3, "Ann Reyes");
    }

    @Test
    public void backFromTheShareContactScreenLeavesAListWhoseNextTapOpensAContact() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        openCorasShareScreen(activity);

        // Leaving the share screen must not leave the list unable to open a profile; isAnchored is
        // asserted after the next open.
        activity.onBackPressed();
        ContactsTestSupport.idle(1000);
        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Ann Reyes");
        ContactsTestSupport.idle(1000);
        assertTrue(profile.isAdded() && activity.isAnchored);
    }

    @Test
    public void aContactDeletedFromItsProfileIsGoneFromTheListAndThePhone() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Cora Diaz");
        Toolbar toolbar = (Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar);

        ContactsTestSupport.tapMenuItem(toolbar, R.id.delete);
        // Confirms the delete through the positive button of the latest dialog.
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        ContactsTestSupport.await("Cora gone from the list", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                return !ContactsTestSupport.rows(activity).containsKey("Cora Diaz");
            }
        });
        // Queries the provider by contact _id: a count of zero shows that the delete reached the
        // phone's contacts as well as the list.
        Cursor phone = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(world.ids.get("Cora Diaz"))}, null);
        assertEquals(0, phone.getCount());
        phone.close();
        // Two of the three rows are left.
        assertEquals(2, ContactsTestSupport.rows(activity).size());
    }

    /** Taps the profile's star, which adds the contact to the favourites or removes it. */
    private static void star(HalfPriceAndroidClientActivity activity, String name) {
        // Opens the profile, taps the star, goes back and idles, so each call starts and ends on
        // the list and can be repeated to toggle.
        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, name);
        ContactsTestSupport.tapMenuItem((Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar), R.id.addFavorites);
        activity.onBackPressed();
        ContactsTestSupport.idle(300);
    }

    @Test
    public void aContactAddedThroughTheFavouritesDialogGetsItsStarOnTheList() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();
        star(activity, "Cora Diaz");

        // Cora was starred first, so the dialog opens with one favourite already stored.
        ContactsTestSupport.tapMenuItem(activity.toolbar, R.id.action_go_to_nce_contacts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.favoritesLV);
        // Every row whose text begins with "Ann" is tapped, so if several rows matched, all of
        // them would be selected.
        for (int i = 0; i < list.getCount(); i++) {
            if (((String) list.getItemAtPosition(i)).startsWith("Ann")) {
                UserTap.tapRow(list, i);
            }
        }
        UserTap.tap(dialog.findViewById(R.id.actionButton));
        ContactsTestSupport.idle(500);
        assertTrue(ContactsTestSupport.row(activity, "Ann Reyes").favourite);
    }

    @Test
    public void theFavouritesDialogListsTheContactsAndAddsTwoWhichTheStarsRemove() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();
        String coraId = String.valueOf(world.ids.get("Cora Diaz"));
        star(activity, "Cora Diaz");

        ContactsTestSupport.tapMenuItem(activity.toolbar, R.id.action_go_to_nce_contacts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.favoritesLV);
        assertTrue(list.isShown());
        // Three rows, Cora's included, even though she is already a favourite.
        assertEquals(3, list.getCount());
        List<String> added = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            String row = (String) list.getItemAtPosition(i);
            if (!row.startsWith("Cora")) {
                UserTap.tapRow(list, i);
                // A row's text holds fields separated by NUL characters; the second field is kept
                // as the id that is later looked for among the stored favourites.
                added.add(row.split("\0")[1]);
            }
        }
        UserTap.tap(dialog.findViewById(R.id.actionButton));
        ContactsTestSupport.idle(500);
        assertTrue(storedFavourites().containsAll(added));
        // Three means Cora plus the two added, with no duplicates stored.
        assertEquals(3, storedFavourites().size());

        // Both are favourites already, so starring each one removes it and only Cora's id is left.
        star(activity, "Ann Reyes");
        star(activity, "Ben Cruz");
        assertEquals(Collections.singletonList(coraId), storedFavourites());
    }

    /** Cora gets a second number, a work one, in the phone's contacts. */
    private void giveCoraAWorkNumber(Activity activity) {
        ContentValues work = new ContentValues();
        // The same world id serves as the raw contact id here and as the contact id in queries
        // elsewhere, so the fixture relies on the two matching.
        work.put(ContactsContract.Data.RAW_CONTACT_ID, world.ids.get("Cora Diaz"));
        work.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        work.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "09175550199");
        work.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, work);
    }

    /** The photo of the named contact on the favourites strip at the top of the list, if it shows there. */
    private static View onTheStrip(HalfPriceAndroidClientActivity activity, String name) {
        ContactsTestSupport.idle(500);
        // The strip is looked for inside the list's first child; if that child has no
        // recycler_view, the cast and the loop fail.
        android.view.ViewGroup strip = (android.view.ViewGroup) activity.peopleManager.multiContactView.contactsListView
                .getChildAt(0).findViewById(R.id.recycler_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (ContactsTestSupport.find(strip.getChildAt(i), TextView.class, name) != null) {
                return strip.getChildAt(i).findViewById(R.id.image);
            }
        }
        // null means the contact is not on the strip, which is what the last assertion of the call
        // test expects.
        return null;
    }

    @Test
    public void callOnAnnsProfileReachesHerAndAfterwardsTheFrequentsItemTakesHerOffTheStrip() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        SipTestUserAgent ann = world.phoneOf(ContactsTestSupport.ANN_ACCOUNT);
        // Set to ANSWER so that the call can reach the answered state the await below waits for.
        ann.setAnswerMode(SipTestUserAgent.AnswerMode.ANSWER);
        ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Ann Reyes");

        // Ann is an app user: the call goes to her app through the SIP server
        ContactsTestSupport.tapMenuItem((Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar), R.id.call);
        CallScreenActivity screen = UserTap.openStarted(world.screens, CallScreenActivity.class);
        // The call screen gets the dialled number in the "contact number" extra.
        assertEquals(ContactsTestSupport.ANN, screen.getIntent().getStringExtra("contact number"));
        // callState is a static field, so the condition reads it straight from the class instead
        // of from the screen.
        ContactsTestSupport.await("her answer", () -> CallScreenActivity.callState == CallScreenActivity.CALL_STATE_ANSWERED);
        ann.hangUp();
        // After the remote hang-up, the call screen is expected to finish by itself.
        ContactsTestSupport.await("the end of the call", () -> screen.isFinishing());
        UserTap.finished(world.screens);

        // called, she is among the frequents on the strip, which opens her profile, whose item
        // takes her off the strip
        activity.onBackPressed();
        UserTap.tap(onTheStrip(activity, "Ann Reyes"));
        profile = ContactsTestSupport.openedProfile(activity, "Ann Reyes");
        // Tapping this item is what removes her from the strip, which the null check below
        // confirms.
        ContactsTestSupport.tapMenuItem((Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar), R.id.id_2131297515);
        activity.onBackPressed();
        assertNull(onTheStrip(activity, "Ann Reyes"));
    }

    @Test
    public void theMessageButtonOfAnnsNumberOpensHerConversation() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        final ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Ann Reyes");
        // the number's row lies under her photo: the user scrolls the card up to it
        ListView card = (ListView) profile.getView().findViewById(R.id.contact_list_view);
        // Scrolls the card by 200 pixels so that the number's row is laid out; the tap below takes
        // the last child to be that row.
        card.scrollListBy(200);
        ContactsTestSupport.idle(300);

        UserTap.tap(card.getChildAt(card.getChildCount() - 1).findViewById(R.id.messageButton));
        // Passes only if, at the same time, the conversation for her number is added and the
        // profile is no longer added.
        ContactsTestSupport.await("Ann's conversation, the profile closed", () -> activity.currentPage == 3
                && activity.messagesManager.smsDetailsView != null && activity.messagesManager.smsDetailsView.isAdded()
                && ContactsTestSupport.ANN.equals(activity.messagesManager.smsDetailsView.getCurrentAddress())
                && !profile.isAdded());
    }

    @Test
    public void editHandsCoraToThePhonesContactsAppWhoseNewNumberTheProfileShows() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        final ContactsProfileView profile = ContactsTestSupport.openProfile(activity, "Cora Diaz");
        Toolbar toolbar = (Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar);

        ContactsTestSupport.tapMenuItem(toolbar, R.id.edit);
        // Robolectric records the intent started for a result instead of launching another app,
        // and this takes that recorded intent.
        final ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.intent.getAction());
        // The DATA extra is a list of ContentValues; its first entry must carry Cora's number.
        ArrayList<ContentValues> handed = edit.intent.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals(ContactsTestSupport.CORA, handed.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));

        // in the phone's contacts app the user gives Cora a work number and saves
        world.leaveAndReturn(() -> {
            giveCoraAWorkNumber(activity);
            // Delivers RESULT_OK as if the contacts app had returned. Doing it inside
            // leaveAndReturn places the provider change and the result while the user is away.
            shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        });
        // The order matters: the original number first, then the work number.
        ContactsTestSupport.await("both numbers on her profile", () -> profile.cardAdapter.numbers
                .equals(Arrays.asList(ContactsTestSupport.CORA, "09175550199")));

        // the toolbar's arrow closes the profile
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                UserTap.tap(toolbar.getChildAt(i));
            }
        }
        ContactsTestSupport.await("the profile closed", () -> !profile.isAdded());
    }

    @Test
    public void afterACardTheVoucherPagesSendItemSendsTheVoucher() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        ContactsTestSupport.messageFromTheProfile(activity, "Cora Diaz");
        sendTheCardToBen(activity);
        activity.onBackPressed();
        ContactsTestSupport.idle(1000);

        // More, its Top-up row, the top-up page's Voucher row, a code typed, the toolbar's Send
        UserTap.tap(activity.bottomBar.getTabWithId(2131296454));
        ContactsTestSupport.idle(300);
        RecyclerView menu = (RecyclerView) MoreManager.getMoreView()
                .getView().findViewById(R.id.more_list);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
        // position 3 is scrolled into place first.
        menu.scrollToPosition(3);
        ContactsTestSupport.idle(300);
        UserTap.tap(menu.findViewHolderForAdapterPosition(3).itemView);
        ContactsTestSupport.idle(300);
        // no billing service answers the balance inquiry here: its "Get balance" wait ends after 15 s in a popup the user closes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        View voucherRow = activity.moreManager.topUpManager.getView().findViewById(R.id.voucherItem);
        // With immediate set to true, the row is scrolled fully into view at once, before it has
        // to be reachable for the tap.
        voucherRow.requestRectangleOnScreen(new Rect(0, 0, voucherRow.getWidth(), voucherRow.getHeight()), true);
        ContactsTestSupport.idle(300);
        UserTap.tap(voucherRow);
        ContactsTestSupport.idle(300);
        UserTap.assertReachable(activity.moreManager.topUpManager.voucherView.codeInput);
        activity.moreManager.topUpManager.voucherView.codeInput.setText("1234567890");
        ContactsTestSupport.idle(1100);
        ContactsTestSupport.tapMenuItem(activity.toolbar, 2131297547);

        // the SIP stand-in answers the voucher as billing does: unpaid
        ContactsTestSupport.await("the voucher answered", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            // A missing or dismissed dialog counts as not yet answered, and the wait keeps
            // polling.
            TextView message = shown == null || !shown.isShowing() ? null
                    : (TextView) shown.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("Payment Required");
        });
    }
}
