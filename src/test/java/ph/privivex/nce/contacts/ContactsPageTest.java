package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;

/**
 * Job 02, the contacts page: every contact of the phone is listed, the ones with an account on
 * the SIP server (whose presence the app subscribed to) are marked, and the search narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneJobScheduler.class)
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

    @Test
    public void aSearchNarrowsTheListAndOneMatchingNobodyEmptiesIt() throws Exception {
        HalfPriceAndroidClientActivity activity = world.start();
        SearchView search = activity.toolbarManager.searchView;
        MultiContactView_ page = activity.peopleManager.multiContactView;

        search.setIconified(false);
        search.setQuery("cora", false);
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
    }
}
