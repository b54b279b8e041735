package ph.privivex.nce.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.stubs.presence.PresenceStandIn;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Job 30: what another user publishes on the presence service (its mood message and photo) reaches
 * the contacts page once the app asks the service again.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceMoodTest {

    private static final String PHOTO = "http://127.0.0.1/photos/ben.png";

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

    @Test
    public void aMoodPublishedByBenShowsInTheList() throws Exception {
        HalfPriceAndroidClientActivity activity = ContactsTestSupport.contactsPage();
        String benId = String.valueOf(ids.get("Ben Cruz"));

        assertEquals(200, ContactsTestSupport.publish(ContactsTestSupport.BEN, "At the beach", PHOTO));
        ContactsTestSupport.syncContacts();
        activity.peopleManager.multiContactView.loadContacts();
        ContactsTestSupport.idle();

        assertEquals("At the beach", ContactManager.getInstance().contactMoods.get(benId));
        assertEquals(Integer.valueOf(1), ContactManager.getInstance().presenceByContactId.get(benId));
        assertEquals(PHOTO, ContactsTestSupport.rows(activity).get("Ben Cruz").photo);
    }

    @Test
    public void aNumberWithoutAnAccountCannotPublish() throws Exception {
        String coraId = String.valueOf(ids.get("Cora Diaz"));

        assertEquals(403, ContactsTestSupport.publish(ContactsTestSupport.CORA, "Hello", PHOTO));
        ContactsTestSupport.syncContacts();

        assertNull(ContactManager.getInstance().contactMoods.get(coraId));
        assertNull(ContactManager.getInstance().voopeeContactsById.get(coraId));
    }
}
