package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ph.privivex.nce.R;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.messages.adapters.MessageThreadListRecyclerAdapter;
import ph.privivex.nce.messages.adapters.MessageThreadRecyclerAdapter;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 07, the messages page: the phone's SMS (stand-in provider) are copied into the app's store
 * and listed one row a conversation, newest first, with the number of unread messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadListTest {

    @Before
    public void setUp() {
        NCEDatabase.close();
        PhoneProviders.register();
        PhoneProviders.addSms("09175550101", "are you there?", Telephony.Sms.MESSAGE_TYPE_INBOX, false, 1000L);
        PhoneProviders.addSms("09175550101", "call me", Telephony.Sms.MESSAGE_TYPE_INBOX, false, 2000L);
        PhoneProviders.addSms("09175550102", "see you", Telephony.Sms.MESSAGE_TYPE_SENT, true, 3000L);
        PhoneProviders.addSms("09175550102", "ok", Telephony.Sms.MESSAGE_TYPE_INBOX, true, 4000L);
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    @Test
    public void listsTheConversationsWithTheirUnreadCounts() {
        NCESmsSyncServiceImpl.getInstance().syncNativeSms("type <> 3", false, "date ASC");

        Cursor conversations = MessagesTestSupport.conversations();
        MessageThreadListRecyclerAdapter adapter = new MessageThreadListRecyclerAdapter(
                RuntimeEnvironment.getApplication(), conversations, null);
        assertEquals(2, adapter.getItemCount());

        Map<String, String> unreadBySnippet = new HashMap<>();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MessageThreadRecyclerAdapter.ThreadViewHolder row = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(row, i);
            TextView snippet = row.itemView.findViewById(R.id.thread_snippet);
            TextView unread = row.itemView.findViewById(R.id.thread_unread);
            unreadBySnippet.put(snippet.getText().toString(),
                    unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "");
        }
        // newest conversation first; its last message is the snippet
        assertEquals("2", unreadBySnippet.get("call me"));
        assertEquals("", unreadBySnippet.get("ok"));
        assertTrue(adapter.hasThreads);
    }

    @Test
    public void beforeTheCopyNoConversationIsListed() {

        Cursor conversations = MessagesTestSupport.conversations();
        MessageThreadListRecyclerAdapter adapter = new MessageThreadListRecyclerAdapter(
                RuntimeEnvironment.getApplication(), conversations, null);
        assertEquals(0, adapter.getItemCount());
    }
}
