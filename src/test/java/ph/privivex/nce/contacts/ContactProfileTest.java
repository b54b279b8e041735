package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.Favorites;
import ph.privivex.nce.stubs.presence.PresenceStandIn;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Jobs 02 and 03: a contact's card opens with its numbers, and the card's star adds the contact to
 * the favourites and removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    private PresenceStandIn presence;
    private Map<String, Long> ids;

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.signedUp();
        ids = ContactsTestSupport.threeContacts();
        presence = ContactsTestSupport.presenceService(ContactsTestSupport.ANN, ContactsTestSupport.BEN);
        ContactsTestSupport.syncContacts();
    }

    @After
    public void tearDown() {
        presence.stop();
    }

    private static ContactsProfileView openProfile(HalfPriceAndroidClientActivity activity, String contactId) {
        activity.peopleManager.showContactProfile(contactId);
        final ContactsProfileView[] profile = new ContactsProfileView[1];
        ContactsTestSupport.await(new ContactsTestSupport.Condition() {
            @Override
            public boolean met() {
                profile[0] = HalfPriceAndroidClientActivity.getInstance().peopleManager.contactsProfileView;
                return profile[0] != null && profile[0].cardAdapter != null && profile[0].cardAdapter.getCount() > 0;
            }
        });
        return profile[0];
    }

    private static List<String> storedFavourites() {
        List<String> stored = new ArrayList<String>();
        Cursor cursor = Favorites.getFavorites();
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return stored;
    }

    @Test
    public void theCardOpensWithTheContactsNumbers() {
        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        String annId = String.valueOf(ids.get("Ann Reyes"));

        ContactsProfileView profile = openProfile(activity, annId);

        assertEquals("Ann Reyes", String.valueOf(profile.displayName));
        assertEquals(1, profile.cardAdapter.numbers.size());
        assertTrue(profile.cardAdapter.numbers.get(0).replaceAll("[^0-9]", "").endsWith("9175550101"));
        assertEquals("Voopee", profile.cardAdapter.sources.get(0));
    }

    @Test
    public void theStarAddsTheContactToTheFavouritesAndRemovesItAgain() {
        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        String coraId = String.valueOf(ids.get("Cora Diaz"));
        ContactsProfileView profile = openProfile(activity, coraId);
        MenuItem star = profile.getView().findViewById(R.id.contact_card_toolbar) == null ? null
                : ((android.support.v7.widget.Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar))
                .getMenu().findItem(R.id.addFavorites);
        assertNotNull(star);

        profile.onOptionsItemSelected(star);
        assertNotNull(ContactManager.getInstance().favorites.get(coraId));
        assertTrue(storedFavourites().contains(coraId));
        assertTrue(ContactsTestSupport.rows(activity).get("Cora Diaz").favourite);

        profile.onOptionsItemSelected(star);
        assertNull(ContactManager.getInstance().favorites.get(coraId));
        assertFalse(storedFavourites().contains(coraId));
        assertFalse(ContactsTestSupport.rows(activity).get("Cora Diaz").favourite);
    }

    @Test
    public void aContactNoLongerInThePhoneBookCannotBeAddedToTheFavourites() {
        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        ContactsProfileView profile = openProfile(activity, String.valueOf(ids.get("Ben Cruz")));
        profile.contactId = "999";
        MenuItem star = ((android.support.v7.widget.Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar))
                .getMenu().findItem(R.id.addFavorites);

        profile.onOptionsItemSelected(star);

        assertNull(ContactManager.getInstance().favorites.get("999"));
        assertFalse(storedFavourites().contains("999"));
    }
}
