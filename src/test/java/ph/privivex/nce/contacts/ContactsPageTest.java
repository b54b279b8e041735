package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 02, the contacts page: every contact of the phone is listed, the ones with an account on
 * the SIP server (whose presence the app subscribed to) are marked, the search narrows the list,
 * and contacts the phone gains show up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneJobScheduler.class, qualifiers = "w360dp-h640dp")
public class ContactsPageTest {

    private final ContactsTestSupport world = new ContactsTestSupport();

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void listsTheThreeContactsAndMarksTheTwoAppUsers() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();

        Map<String, ContactsTestSupport.Row> rows = ContactsTestSupport.rows(activity);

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
        search.setQuery("cor", false);
        ContactsTestSupport.idle(500);
        assertEquals(Collections.singleton("Cora Diaz"), ContactsTestSupport.rows(activity).keySet());

        // typed a letter at a time: "z" matches Ben Cruz and Cora Diaz, "zzqx" nobody
        String typed = "";
        for (char letter : "zzqx".toCharArray()) {
            typed += letter;
            search.setQuery(typed, false);
            ContactsTestSupport.idle(100);
        }
        ContactsTestSupport.idle(500);
        assertTrue(page.noResults.isShown());
        assertNotEquals("", page.noResults.getText().toString());
        assertFalse(page.contactsListView.isShown());

        // cleared with the search's close button, then closed with the toolbar's collapse button
        View clear = search.findViewById(R.id.search_close_btn);
        UserTap.tap(clear);
        ContactsTestSupport.idle(500);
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
    public void contactsThePhoneGainsShowInTheList() throws Exception {
        final HalfPriceAndroidClientActivity activity = world.start();

        // added in the phone's contacts app while the user is away: listed on coming back
        world.leaveAndReturn(() -> PhoneProviders.addContact("Dan Lee", "09175550104"));
        ContactsTestSupport.await("Dan listed", () -> ContactsTestSupport.rows(activity).containsKey("Dan Lee"));
        // added while the app shows (an account's sync): the contacts observer lists her
        PhoneProviders.addContact("Ada Lim", "09175550105");
        ContactsTestSupport.await("Ada listed", () -> ContactsTestSupport.rows(activity).containsKey("Ada Lim"));
    }
}
