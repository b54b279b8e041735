package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.stubs.presence.PresenceStandIn;

/**
 * Job 02, the contacts page: every contact of the phone is listed, the ones signed up on the
 * presence service are marked, and the search narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {

    private PresenceStandIn presence;

    @Before
    public void setUp() {
        ContactsTestSupport.signedUp();
        ContactsTestSupport.threeContacts();
    }

    @After
    public void tearDown() {
        if (presence != null) {
            presence.stop();
        }
    }

    @Test
    public void listsTheThreeContactsAndMarksTheTwoAppUsers() throws Exception {
        presence = ContactsTestSupport.presenceService(ContactsTestSupport.ANN, ContactsTestSupport.BEN);
        ContactsTestSupport.syncContacts();

        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        Map<String, ContactsTestSupport.Row> rows = ContactsTestSupport.rows(activity);

        assertEquals(3, rows.size());
        assertTrue(rows.get("Ann Reyes").marked);
        assertTrue(rows.get("Ben Cruz").marked);
        assertFalse(rows.get("Cora Diaz").marked);
    }

    @Test
    public void aSearchNarrowsTheListAndOneMatchingNobodyEmptiesIt() throws Exception {
        presence = ContactsTestSupport.presenceService(ContactsTestSupport.ANN, ContactsTestSupport.BEN);
        ContactsTestSupport.syncContacts();
        final HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        final MultiContactView_ page = activity.peopleManager.multiContactView;

        page.setSearchText("cora");
        ContactsTestSupport.await(new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                return page.adapter.items.size() == 1;
            }
        });
        assertTrue(ContactsTestSupport.rows(activity).containsKey("Cora Diaz"));

        page.setSearchText("nobody");
        ContactsTestSupport.await(new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                View list = page.getView().findViewById(R.id.recyclerContainer);
                return list.getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void withoutThePresenceServiceTheContactsAreListedUnmarked() {
        ContactsTestSupport.syncContacts();

        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        Map<String, ContactsTestSupport.Row> rows = ContactsTestSupport.rows(activity);

        assertEquals(3, rows.size());
        for (ContactsTestSupport.Row row : rows.values()) {
            assertFalse(row.name, row.marked);
        }
    }
}
