/*
 * Robolectric tests of the contacts list page, each starting its own ContactsTestSupport world and
 * stopping it in tearDown. Rows are read through ContactsTestSupport.rows, keyed by display name.
 * Changes on the phone side go through the content resolver or PhoneProviders, some of them inside
 * world.leaveAndReturn so the activity is away while they happen. SMS invites are read from the
 * PhoneSmsManager shadow of the default SmsManager. tapToolbarItem is package-visible so that
 * other tests can use it too.
 */
package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSmsManager;

/**
 * The contacts page: every contact of the phone is listed, the ones with an account on
 * the SIP server (whose presence the app subscribed to) are marked and make the app users' tab,
 * the search narrows the list, contacts the phone gains show up, and with no app user among the
 * contacts the app users' tab invites friends by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneJobScheduler.class, qualifiers = "w360dp-h640dp")
public class ContactsPageTest {

    /**
     * A new instance is made for each test, so every test works on its own fixture.
     */
    private final ContactsTestSupport world = new ContactsTestSupport();

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void listsTheThreeContactsAndMarksTheTwoAppUsers() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();

        Map<String, ContactsTestSupport.Row> rows = ContactsTestSupport.rows(activity);

        // The key set is the assertion message, so a wrong count prints the names that were
        // listed.
        assertEquals(rows.keySet().toString(), 3, rows.size());
        assertTrue(rows.get("Ann Reyes").marked);
        assertTrue(rows.get("Ben Cruz").marked);
        assertFalse(rows.get("Cora Diaz").marked);
    }

    /** The toolbar's item of that id, as it shows on the toolbar, tapped. */
    static void tapToolbarItem(Toolbar toolbar, int id) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView menu = (ActionMenuView) toolbar.getChildAt(i);
                for (int j = 0; j < menu.getChildCount(); j++) {
                    View item = menu.getChildAt(j);
                    if (item instanceof ActionMenuItemView && ((ActionMenuItemView) item).getItemData().getItemId() == id) {
                        UserTap.tap(item);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no item " + id + " on the toolbar");
    }

    @Test
    public void aSearchNarrowsTheListAndOnceClearedAndClosedTheWholeListShowsAndOpens() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        MultiContactView_ page = activity.peopleManager.multiContactView;
        // the page's tabs sit at its top, the list right under them
        int[] top = new int[2];
        int[] tabs = new int[2];
        page.getView().getLocationOnScreen(top);
        page.selectortabs.getLocationOnScreen(tabs);
        assertEquals(top[1], tabs[1]);
        assertEquals(page.selectortabs.getBottom(), page.recyclerContainer.getTop());

        tapToolbarItem(activity.toolbar, 2131297981);
        SearchView search = activity.toolbarManager.searchView;
        // false sets the query without submitting it, so the narrowing below comes from the text
        // change alone.
        search.setQuery("cor", false);
        ContactsTestSupport.idle(500);
        assertEquals(Collections.singleton("Cora Diaz"), ContactsTestSupport.rows(activity).keySet());

        // typed a letter at a time: "z" matches Ben Cruz and Cora Diaz, "zzqx" nobody
        String typed = "";
        // Each prefix is set in turn, 100 ms apart, as typing would do, ending with "zzqx".
        for (char letter : "zzqx".toCharArray()) {
            typed += letter;
            search.setQuery(typed, false);
            ContactsTestSupport.idle(100);
        }
        ContactsTestSupport.idle(500);
        assertTrue(page.noResults.isShown());
        // The no-results view must show some text, not just be visible and empty.
        assertNotEquals("", page.noResults.getText().toString());
        assertFalse(page.contactsListView.isShown());

        // cleared with the search's close button, then closed with the toolbar's collapse button
        View clear = search.findViewById(R.id.search_close_btn);
        UserTap.tap(clear);
        ContactsTestSupport.idle(500);
        // The collapse button has no id to look up here, so it is found by appcompat's content
        // description and tapped only if it shows.
        String collapse = activity.getString(R.string.abc_toolbar_collapse_description);
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            View button = activity.toolbar.getChildAt(i);
            if (button.isShown() && collapse.equals(String.valueOf(button.getContentDescription()))) {
                UserTap.tap(button);
            }
        }
        ContactsTestSupport.idle(500);
        assertFalse(activity.toolbar.hasExpandedActionView());
        assertEquals(3, ContactsTestSupport.rows(activity).size());
        UserTap.tap(ContactsTestSupport.rows(activity).get("Ann Reyes").view.findViewById(R.id.contact_list_container));
        ContactsTestSupport.await("Ann's profile", () -> activity.peopleManager.contactsProfileView != null
                && activity.peopleManager.contactsProfileView.isAdded()
                && "Ann Reyes".equals(String.valueOf(activity.peopleManager.contactsProfileView.displayName)));
    }

    @Test
    public void theAppUsersTabListsAnnAndBenAndOpensBensProfile() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();

        UserTap.tap(activity.peopleManager.multiContactView.voopeeContactsBtn);
        ContactsTestSupport.await("the app users listed", () -> ContactsTestSupport.rows(activity).keySet()
                .equals(new HashSet<String>(Arrays.asList("Ann Reyes", "Ben Cruz"))));
        assertEquals("Ben Cruz", String.valueOf(ContactsTestSupport.openProfile(activity, "Ben Cruz").displayName));
    }

    @Test
    public void contactsThePhoneGainsShowInTheList() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();

        // added in the phone's contacts app while the user is away: listed on coming back
        world.leaveAndReturn(() -> PhoneProviders.addContact("Dan Lee", "09175550104"));
        ContactsTestSupport.await("Dan listed", () -> ContactsTestSupport.rows(activity).containsKey("Dan Lee"));
        // added while the app shows (an account's sync): the contacts observer lists her
        PhoneProviders.addContact("Ada Lim", "09175550105");
        ContactsTestSupport.await("Ada listed", () -> ContactsTestSupport.rows(activity).containsKey("Ada Lim"));
    }

    @Test
    public void withNoAppUserLeftTheAppUsersTabInvitesCoraBySms() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();
        // Cleared first so that the await below can count exactly one invite from this test.
        final PhoneSmsManager phone = Shadow.extract(SmsManager.getDefault());
        phone.clearSent();
        // Ann and Ben deleted in the phone's contacts app
        world.leaveAndReturn(() -> activity.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI,
                "_id IN (?,?)", new String[]{String.valueOf(world.ids.get("Ann Reyes")), String.valueOf(world.ids.get("Ben Cruz"))}));
        ContactsTestSupport.await("only Cora listed", () -> ContactsTestSupport.rows(activity).keySet()
                .equals(Collections.singleton("Cora Diaz")));

        UserTap.tap(activity.peopleManager.multiContactView.voopeeContactsBtn);
        // Looked up once; the await that follows polls whether it is reachable after the tab
        // switch.
        final View invite = activity.peopleManager.multiContactView.getView().findViewById(R.id.btn_add_voopee_contact);
        ContactsTestSupport.await("the invite button", () -> UserTap.reachable(invite));
        UserTap.tap(invite);
        final SelectContactsDialog dialog = activity.peopleManager.contactsDialog;
        ContactsTestSupport.await("the contacts to invite", () -> dialog.getView() != null);
        final ListView rows = ((StickyListHeadersListView) dialog.getView().findViewById(R.id.listContacts)).getWrappedList();
        // Exactly one row means Cora is the only contact offered for an invite.
        ContactsTestSupport.await("Cora offered", () -> rows.isShown() && rows.getCount() == 1);
        UserTap.tapRow(rows, 0);
        // The toolbar item with id action_more_help is the one that sends the invite.
        ContactsTestSupport.tapMenuItem((Toolbar) dialog.getView().findViewById(R.id.cse_toolbar), R.id.action_more_help);

        ContactsTestSupport.await("the invite sent", () -> phone.getSent().size() == 1);
        // Every non-digit is stripped from the destination, so formatting such as a plus sign,
        // spaces or dashes does not affect the comparison.
        assertEquals(ContactsTestSupport.CORA, phone.getSent().get(0).destination.replaceAll("[^0-9]", ""));
        // The invite text must carry the user's own number with a leading "+"; the text is the
        // assertion message.
        assertTrue(phone.getSent().get(0).text, phone.getSent().get(0).text.contains("+" + ContactsTestSupport.OWN_NUMBER));
    }
}
