/*
 * Fills Robolectric's phone providers through PhoneProviders with three contacts, three SMS across
 * two addresses and three calls, then checks three readers of them. NCERecentServiceSync copies
 * the call log into RecentsDb; ContactsDataAccess loads the phonebook and maps numbers to
 * contacts; NCESmsSyncServiceImpl copies native SMS into the app's threads. NCEDatabase and
 * RecentsDb are closed before the fixture is built and after each test, and
 * PhoneProviders.register is called before any row is added.
 */
package ph.privivex.nce.database;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.client.service.NCERecentServiceSync;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.stubs.phone.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone's providers, filled with three contacts, two SMS conversations and three calls, are
 * read by the app: the recents sync, the phonebook access and the SMS copy.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneProvidersReadTest {

    @Before
    public void setUp() {
        NCEDatabase.close();
        RecentsDb.close();
        PhoneProviders.register();
        PhoneProviders.addContact("Alice", "+639175550101");
        PhoneProviders.addContact("Bob", "09175550102");
        PhoneProviders.addContact("Carol", "09175550103");
        PhoneProviders.addSms("+639175550101", "hi Alice", Telephony.Sms.MESSAGE_TYPE_INBOX, false, 1000L);
        PhoneProviders.addSms("+639175550101", "hi back", Telephony.Sms.MESSAGE_TYPE_SENT, true, 2000L);
        PhoneProviders.addSms("09175550102", "hi Bob", Telephony.Sms.MESSAGE_TYPE_INBOX, true, 3000L);
        // Call dates 10000, 20000 and 30000 make the missed call to the third contact the newest.
        PhoneProviders.addCall("+639175550101", CallLog.Calls.INCOMING_TYPE, 10000L, 30);
        PhoneProviders.addCall("09175550102", CallLog.Calls.OUTGOING_TYPE, 20000L, 45);
        PhoneProviders.addCall("09175550103", CallLog.Calls.MISSED_TYPE, 30000L, 0);
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
        RecentsDb.close();
    }

    @Test
    public void recentsSyncCopiesTheCallLog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NCERecentServiceSync.class);
        intent.putExtra("needsThread", false);
        // create then startCommand with flags 0 and start id 1 drives the service's start path on
        // the test thread.
        Robolectric.buildService(NCERecentServiceSync.class, intent).create().startCommand(0, 1);

        Cursor all = RecentsDb.getInstance().getAllRecents();
        assertEquals(3, all.getCount());
        // The first row is the call dated 30000, so recents come out newest first; column 1 holds
        // the number.
        all.moveToFirst();
        assertEquals("09175550103", all.getString(1));
        // The log entry was added with a number only, so the name must be joined in from the
        // contact with a matching number.
        assertEquals("Carol", all.getString(all.getColumnIndex("name")));
        all.close();

        Cursor missed = RecentsDb.getInstance().getMissedCalls();
        // Of the three calls only one is of the missed type.
        assertEquals(1, missed.getCount());
        missed.close();
    }

    @Test
    public void phonebookIsReadForPresenceAndGroups() {
        final String[][] entries = new String[1][];
        // The one-slot array lets the anonymous callback write a local; entries[0] is read right
        // after, so the callback must run before loadContacts returns.
        ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
            @Override
            public void onResult(String[] result) {
                entries[0] = result;
            }
        });
        assertEquals(3, entries[0].length);
        // each number with the name the presence subscribe goes to
        List<String> names = Arrays.asList(entries[0][0].split("\0")[1], entries[0][1].split("\0")[1],
                entries[0][2].split("\0")[1]);
        // Field 1 after the NUL split is the number without a leading +63 or 0: "+639175550101"
        // and "09175550102" both become ten digits starting 917.
        assertTrue(names.containsAll(Arrays.asList("9175550101", "9175550102", "9175550103")));

        // The two numbers, one in international and one in local form, are joined by ";" and each
        // must map to its contact.
        Map<String, Object[]> group = ContactsDataAccess.getContactMappings("+639175550101;09175550102");
        assertEquals(2, group.size());
    }

    @Test
    public void nativeSmsAreCopiedIntoTwoConversations() {
        // The selection leaves out rows of type 3, and rows are read oldest date first.
        NCESmsSyncServiceImpl.getInstance().syncNativeSms("type <> 3", false, "date ASC");

        Cursor threads = RuntimeEnvironment.getApplication().getContentResolver()
                .query(NCEMessagingContract.Sms.threadsUri, null, null, null, null);
        // Two conversations: the two messages with +639175550101 share one thread, and the message
        // from 09175550102 forms the other.
        assertEquals(2, threads.getCount());
        threads.close();
    }
}
