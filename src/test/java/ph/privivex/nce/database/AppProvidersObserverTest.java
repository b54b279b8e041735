/*
 * Registers a ContentObserver on each of six provider URIs, inserts one row through the
 * ContentResolver, then drains the main looper so the observer's onChange runs and re-queries. The
 * test passes when that re-query returns exactly the inserted value. NCEDatabase is closed before
 * and after every test so no test reuses another's open database. The second test watches the
 * threads URI while two inbox messages from one address are inserted, and expects one thread whose
 * snippet is the later body.
 */
package ph.privivex.nce.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.database.model.NCEContactsContract;
import ph.privivex.nce.database.model.NCEGroupContract;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.database.model.NCEMoodMessageDBModel;
import ph.privivex.nce.database.model.NCEPresenceContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row written through each of the app's six providers reaches an observer of that provider's
 * URI, which reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProvidersObserverTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        NCEDatabase.close();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    /** Reads the observed URI again on every change, as the app's observers do. */
    private static final class ReadingObserver extends ContentObserver {
        /**
         * Holds the rows from the latest onChange only: it is cleared on each call, so a second
         * notification replaces the list instead of appending, and the size checks can expect 1
         * even if a provider notifies more than once.
         */
        final List<String> seen = new ArrayList<>();
        private final ContentResolver resolver;
        private final Uri uri;
        private final String column;

        ReadingObserver(ContentResolver resolver, Uri uri, String column) {
            // A main-looper handler means onChange is posted, not run during insert; it runs only
            // when the test idles that looper.
            super(new Handler(Looper.getMainLooper()));
            this.resolver = resolver;
            this.uri = uri;
            this.column = column;
        }

        @Override
        public void onChange(boolean selfChange) {
            seen.clear();
            // Only the one column is projected, so getString(0) reads it.
            Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
            while (cursor.moveToNext()) {
                seen.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    /**
     * Each call builds its own observer and unregisters it at the end, so observers do not pile up
     * across the six calls in one test.
     */
    private void assertSeen(Uri uri, String column, ContentValues row) {
        ReadingObserver observer = new ReadingObserver(resolver, uri, column);
        // Passing true also delivers changes notified on URIs below this one, such as the new
        // row's own URI returned by insert.
        resolver.registerContentObserver(uri, true, observer);
        // A null URI would mean the provider refused or failed the insert.
        assertNotNull(resolver.insert(uri, row));
        // Runs the posted onChange now; without this, seen stays empty and the size check fails.
        shadowOf(Looper.getMainLooper()).idle();
        resolver.unregisterContentObserver(observer);
        assertEquals(1, observer.seen.size());
        // The value read back must equal the inserted one, compared as strings through
        // getAsString.
        assertEquals(row.getAsString(column), observer.seen.get(0));
    }

    @Test
    public void eachProviderNotifiesItsObserver() {
        ContentValues contact = new ContentValues();
        contact.put("contact_id", "3");
        contact.put("display_name", "Alice");
        contact.put("number", "+63 917 555 0101");
        assertSeen(NCEContactsContract.Contacts.contactsUri, "display_name", contact);

        ContentValues group = new ContentValues();
        group.put("display_name", "Team");
        assertSeen(NCEGroupContract.Groups.groupsUri, "display_name", group);

        ContentValues message = new ContentValues();
        message.put("address", "639175550101");
        message.put("body", "hello");
        message.put("date", 1000L);
        message.put("type", 1);
        assertSeen(NCEMessagingContract.Sms.messagesSmsUri, "body", message);

        ContentValues moodMessage = new ContentValues();
        moodMessage.put("mood_id", "5");
        moodMessage.put("message", "happy");
        assertSeen(NCEMoodMessageDBModel.Mood.moodsUri, "message", moodMessage);

        ContentValues mood = new ContentValues();
        mood.put("contact_id", "3");
        mood.put("mood_message", "away");
        assertSeen(NCEPresenceContract.NCEMood.moodUri, "mood_message", mood);

        ContentValues presence = new ContentValues();
        presence.put("contact_id", "3");
        presence.put("msisdn", "639175550101");
        assertSeen(NCEPresenceContract.NCEPresence.presenceUri, "msisdn", presence);
    }

    @Test
    public void aMessageWrittenThroughTheProviderOpensItsConversation() {
        // Watches threads rather than messages: inserting into the inbox URI must also create or
        // update a conversation and notify its URI.
        ReadingObserver threads = new ReadingObserver(resolver, NCEMessagingContract.Sms.threadsUri, "snippet");
        resolver.registerContentObserver(NCEMessagingContract.Sms.threadsUri, true, threads);
        ContentValues message = new ContentValues();
        message.put("address", "639175550101");
        message.put("body", "first");
        message.put("date", 1000L);
        // Both inserts reuse the same ContentValues with the same address, so both messages belong
        // in one thread.
        resolver.insert(NCEMessagingContract.Sms.messagesInboxUri, message);
        message.put("body", "second");
        message.put("date", 2000L);
        resolver.insert(NCEMessagingContract.Sms.messagesInboxUri, message);
        shadowOf(Looper.getMainLooper()).idle();

        // One thread with snippet "second": the snippet follows the newer message (date 2000 after
        // 1000), so either a thread per message or a snippet kept from the first insert fails
        // here.
        assertEquals(1, threads.seen.size());
        assertEquals("second", threads.seen.get(0));
    }
}
