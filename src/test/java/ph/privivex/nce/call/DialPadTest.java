package ph.privivex.nce.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.dialogs.AutoSuggestDialog;
import ph.privivex.nce.call.dialogs.FindContactsDialog;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.client.service.NCERecentServiceSync;
import ph.privivex.nce.contacts.ContactsTestSupport;
import ph.privivex.nce.stubs.phone.PhoneContactsApp;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipText;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The dial pad on a phone-sized screen: a number typed on its keys, mended with its
 * backspace, is called through the SIP server (stand-in) from its Call button; Find lists the
 * phone's contacts and calls the one tapped; the suggestions for a part of a number list the
 * matches and call the one tapped; a row of Recents calls its number; the typed number is saved
 * as a new contact in the phone's contacts app; the secret code called turns the debug menu on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = PhoneJobScheduler.class)
public class DialPadTest {

    /** The pad's keys 0 to 9, its backspace, call and find buttons, as the pad binds them. */
    private static final int[] DIGIT_KEYS = {2131296491, 2131296492, 2131296493, 2131296494, 2131296495,
            2131296496, 2131296497, 2131296498, 2131296499, 2131296500};
    private static final int BACKSPACE = 2131296513;
    private static final int CALL = 2131296519;
    private static final int FIND = 2131296552;
    private static final int ADD_CONTACT = 2131296507;
    private static final int RECENTS = 2131296605;

    /**
     * JUnit builds a new instance for each test, so each test gets its own world.
     */
    private final ContactsTestSupport world = new ContactsTestSupport();

    @After
    public void tearDown() {
        world.stop();
    }

    private static HalfPriceAndroidClientActivity openDialPad(HalfPriceAndroidClientActivity main) {
        // Tapping the tab and idling lets the page switch; the test then confirms it is on page 2.
        UserTap.tap(main.bottomBar.getTabWithId(2131296451));
        ContactsTestSupport.idle(300);
        assertEquals("the dial pad page", 2, main.currentPage);
        return main;
    }

    private static void type(HalfPriceAndroidClientActivity main, String number) {
        for (char digit : number.toCharArray()) {
            // digit - '0' turns a character into its key index: '7' gives 7; any character other
            // than a digit would index outside the array.
            UserTap.tap(main.findViewById(DIGIT_KEYS[digit - '0']));
        }
        // One idle after all the taps lets the field and the suggestions catch up.
        ContactsTestSupport.idle(100);
    }

    @Test
    public void aNumberTypedAndMendedWithBackspaceIsCalled() throws Exception {
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        // The callee's phone exists before the call, so the INVITE has somewhere to arrive.
        SipTestUserAgent ben = world.phoneOf(ContactsTestSupport.BEN_ACCOUNT);
        // the empty pad hides Add contact and Backspace with their words
        assertFalse(main.findViewById(R.id.addContactWord).isShown() || main.findViewById(R.id.backSpaceWord).isShown());

        // one digit too many, taken back with the backspace, then the last one
        for (char digit : "09175550109".toCharArray()) {
            UserTap.tap(main.findViewById(DIGIT_KEYS[digit - '0']));
        }
        ContactsTestSupport.idle(100);
        // The backspace removes the last of the eleven digits typed, and a 2 then takes its place.
        UserTap.tap(main.findViewById(BACKSPACE));
        UserTap.tap(main.findViewById(DIGIT_KEYS[2]));
        EditText field = (EditText) main.findViewById(R.id.dialNumber);
        // Formatting the field may add is stripped, and what remains must equal BEN.
        assertEquals(ContactsTestSupport.BEN, field.getText().toString().replaceAll("[^0-9]", ""));

        UserTap.tap(main.findViewById(CALL));
        assertInviteReachedBen(ben);
    }

    @Test
    public void findListsTheContactsAndCallsTheOneTapped() throws Exception {
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        SipTestUserAgent ben = world.phoneOf(ContactsTestSupport.BEN_ACCOUNT);
        ContactsTestSupport.idle(1100);

        UserTap.tap(main.findViewById(FIND));
        ContactsTestSupport.idle(1000);

        FindContactsDialog find = FindContactsDialog.getInstance();
        assertNotNull("the find dialog", find);
        // The find dialog's cursor holds three contacts.
        assertEquals(3, find.cursorAdapter.getCount());
        List<String> shown = new ArrayList<String>();
        collectShownTexts(find.getDialog().getWindow().getDecorView(), shown);
        assertTrue(String.valueOf(shown), shown.contains("Ann Reyes"));
        // the permission is granted and the tab bar starts hidden: neither shows
        assertFalse(UserTap.reachable(find.getDialog().findViewById(R.id.grant_permission_button)));
        assertFalse(UserTap.reachable(find.getDialog().findViewById(R.id.tab1)));

        // The sticky-header view wraps a plain ListView; the rows are tapped on that inner list.
        ListView rows = ((StickyListHeadersListView) find.getDialog().findViewById(R.id.list_view)).getWrappedList();
        UserTap.tapRow(rows, rowShowing(rows, "Ben Cruz"));
        assertInviteReachedBen(ben);
        // the call screen names him: Find left the app's names of numbers as they were
        assertCallScreenNamesBen();
    }

    @Test
    public void aRecentsRowTouchedCallsItsNumber() throws Exception {
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        // A missed call from thirty seconds ago goes into the phone's call log for Recents to
        // list.
        PhoneProviders.addCall(ContactsTestSupport.BEN, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 30000, 0);
        SipTestUserAgent ben = world.phoneOf(ContactsTestSupport.BEN_ACCOUNT);
        ContactsTestSupport.idle(1100);

        // Recents asks first to show the phone's calls; the user lets it, goes back and opens it again
        UserTap.tap(main.findViewById(RECENTS));
        ContactsTestSupport.idle(300);
        UserTap.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ContactsTestSupport.idle(300);
        // Started services are only recorded, so the recents sync service is run here by hand
        // after the permission is given.
        ContactsTestSupport.runStartedServices(NCERecentServiceSync.class);
        // Going back closes the dialog; opening it again shows the rows the sync just wrote.
        RecentsDialog.getInstance().getDialog().onBackPressed();
        ContactsTestSupport.idle(1100);
        UserTap.tap(main.findViewById(RECENTS));
        ContactsTestSupport.idle(300);

        ListView rows = (ListView) RecentsDialog.getInstance().getView().findViewById(R.id.listViewRecents);
        UserTap.tapRow(rows, rowShowing(rows, "Ben Cruz"));
        assertInviteReachedBen(ben);
        assertCallScreenNamesBen();
    }

    @Test
    public void theSuggestionsForAPartOfANumberListTheMatchesAndCallTheOneTapped() throws Exception {
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        SipTestUserAgent ben = world.phoneOf(ContactsTestSupport.BEN_ACCOUNT);

        type(main, "0917555");
        final TextView first = (TextView) main.findViewById(2131297689);
        // The suggestions fill in later, so the test polls until the first one shows the expected
        // name.
        ContactsTestSupport.await("the first suggestion", new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                return "Ann Reyes".contentEquals(first.getText());
            }
        });
        UserTap.assertReachable(first);
        // That view must show a count of 3 matches, the same number the dialog lists.
        assertEquals("3", ((TextView) main.findViewById(2131298237)).getText().toString());

        UserTap.tap(main.findViewById(R.id.dialpadSuggestionView));
        ContactsTestSupport.idle(500);
        ListView rows = (ListView) AutoSuggestDialog.getInstance().getDialog().findViewById(R.id.listView);
        assertEquals(3, rows.getCount());
        UserTap.tapRow(rows, rowShowing(rows, "Ben Cruz"));
        assertInviteReachedBen(ben);
    }

    @Test
    public void theTypedNumberIsSavedAsANewContactWhichTheContactsTabLists() throws Exception {
        PhoneContactsApp.install();
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        type(main, "09175550109");

        UserTap.tap(main.findViewById(ADD_CONTACT));
        ContactsTestSupport.idle(300);
        // The Add contact tap opens a BottomSheet, which is the latest dialog.
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        AbsListView items = (AbsListView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // its first item, a new contact
        UserTap.assertReachable(items.getChildAt(0));
        // performItemClick at position 0 acts as a tap on the first grid item.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        ContactsTestSupport.idle(1500);
        // The contacts app is started for a result, with the typed number in Insert.PHONE.
        assertEquals("09175550109", shadowOf(main).peekNextStartedActivityForResult().intent
                .getStringExtra(ContactsContract.Intents.Insert.PHONE).replaceAll("[^0-9]", ""));
        // The stub contacts app saves the contact and returns its result to the activity.
        assertTrue("the contacts app's new contact", PhoneContactsApp.saveNewContact(main, "Dan Ong"));
        ContactsTestSupport.idle(500);
        assertEquals("back on the dial pad", 2, main.currentPage);
        // the Contacts tab lists it and opens it
        ContactsTestSupport.contactsTabListsAndOpens(main, 4, "Dan Ong");
    }

    @Test
    public void theSecretCodeCalledShowsTheDebugItemInTheDrawerAlsoOnALaterStart() throws Exception {
        HalfPriceAndroidClientActivity main = openDialPad(world.start());
        assertFalse(drawerShows(main, R.id.updates));

        // The string resource is typed as digits and then called like a number.
        type(main, main.getString(2131624257));
        UserTap.tap(main.findViewById(CALL));
        ContactsTestSupport.idle(300);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Dismissing the offer with its negative button must still clear the field and turn the
        // debug item on.
        UserTap.tap(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        ContactsTestSupport.idle(300);
        assertEquals("", ((EditText) main.findViewById(R.id.dialNumber)).getText().toString());

        assertTrue(drawerShows(main, R.id.updates));
        // startAgain must also show it, so the setting lasts beyond this run of the app.
        assertTrue(drawerShows(world.startAgain(), R.id.updates));
    }

    /** Whether the item shows in the opened drawer (scrolled through), which then closes again. */
    private static boolean drawerShows(HalfPriceAndroidClientActivity main, int id) {
        main.drawerLayout.openDrawer(Gravity.START);
        ContactsTestSupport.idle(400);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer's first child is cast to the RecyclerView whose visible rows are checked.
        RecyclerView items = (RecyclerView) drawer.getChildAt(0);
        String title = String.valueOf(drawer.getMenu().findItem(id).getTitle());
        boolean shown = false;
        // At most 20 looks, with a scroll of 100 px after each; a title shown below that range
        // counts as not shown.
        for (int scroll = 0; scroll < 20 && !shown; scroll++) {
            List<String> names = new ArrayList<String>();
            collectShownTexts(items, names);
            shown = names.contains(title);
            items.scrollBy(0, 100);
            ContactsTestSupport.idle(100);
        }
        // Closed in any case, so the drawer does not cover later taps.
        main.drawerLayout.closeDrawers();
        ContactsTestSupport.idle(400);
        return shown;
    }

    private static void assertInviteReachedBen(SipTestUserAgent ben) throws InterruptedException {
        SipText invite = ben.awaitRequest("INVITE", ContactsTestSupport.TIMEOUT);
        assertNotNull("the INVITE reached Ben", invite);
        // The request URI must name the callee's account.
        assertTrue(invite.requestUri, invite.requestUri.contains(ContactsTestSupport.BEN_ACCOUNT));
    }

    /** The call screen that the app started, opened over the screens as Android opens it, names Ben. */
    private void assertCallScreenNamesBen() {
        // The activity the app started is built over the screens the world holds.
        CallScreenActivity screen = UserTap.openStarted(world.screens, CallScreenActivity.class);
        ContactsTestSupport.idle(300);
        assertEquals("Ben Cruz", ((TextView) screen.findViewById(R.id.callScreenName)).getText().toString());
    }

    /**
     * The list scrolled, as a user's drag does, until a row shows that text; its position in the list.
     */
    private static int rowShowing(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            // Selecting each position in turn scrolls the list the way a drag would, and idling
            // lays out the rows that come into view.
            list.setSelection(position);
            ContactsTestSupport.idle(150);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<String>();
                collectShownTexts(list.getChildAt(i), texts);
                if (texts.contains(text)) {
                    // The position in the whole list: with the first visible at 4 and the match at
                    // child 2, it returns 6.
                    return list.getFirstVisiblePosition() + i;
                }
            }
        }
        // Thrown when no position shows the text.
        throw new AssertionError("no row shows " + text);
    }

    private static void collectShownTexts(View view, List<String> texts) {
        // Only reachable TextViews are collected, so hidden text does not count as shown.
        if (view instanceof TextView && UserTap.reachable(view)) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShownTexts(group.getChildAt(i), texts);
            }
        }
    }
}
