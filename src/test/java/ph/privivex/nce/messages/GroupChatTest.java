package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.adapters.MessageThreadListRecyclerAdapter;
import ph.privivex.nce.messages.adapters.MessageThreadRecyclerAdapter;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Job 08, group chats: a message received in a group shows as the group's conversation under the
 * group's name; a group message sent without the chat service is kept and marked failed.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private static final String GROUP_ID = "fam1a";
    private static final String MEMBERS = "09175550101;09175550102";

    @Before
    public void setUp() {
        NCEDatabase.close();
        PhoneProviders.register();
    }

    @After
    public void tearDown() {
        NCEDatabase.close();
    }

    private static List<Message> groupMessages() {
        final java.util.concurrent.atomic.AtomicReference<Cursor> result = new java.util.concurrent.atomic.AtomicReference<>();
        NCEMessageServiceImpl.getInstance().query(new ph.privivex.nce.model.Callback() {
            @Override
            public void onResult(Object cursor) {
                result.set((Cursor) cursor);
            }
        }, android.net.Uri.withAppendedPath(NCEMessagingContract.Sms.groupLimitedUri, GROUP_ID), null, "30");
        MessagesTestSupport.await(new MessagesTestSupport.Condition() {
            @Override
            public boolean met() {
                return result.get() != null;
            }
        });
        return NCEMessagesImpl.readMessages(result.get());
    }

    @Test
    public void aMessageReceivedInAGroupShowsUnderTheGroupsName() {
        NCEMessageServiceImpl.getInstance().createGroupThread(MEMBERS, GROUP_ID, "Family");
        NCESMSServiceImpl.getInstance().insertReceivedMessage("m1", "09175550102", GROUP_ID, "dinner at 7", 1000L, "Family");

        Cursor conversations = MessagesTestSupport.conversations();
        MessageThreadListRecyclerAdapter adapter = new MessageThreadListRecyclerAdapter(
                RuntimeEnvironment.getApplication(), conversations, null);
        assertEquals(1, adapter.getItemCount());
        MessageThreadRecyclerAdapter.ThreadViewHolder row = adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Family", ((TextView) row.itemView.findViewById(R.id.thread_name)).getText().toString());
        assertEquals("dinner at 7", ((TextView) row.itemView.findViewById(R.id.thread_snippet)).getText().toString());
        TextView unread = row.itemView.findViewById(R.id.thread_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());

        List<Message> messages = groupMessages();
        assertEquals(1, messages.size());
        assertEquals("dinner at 7", messages.get(0).body);
    }

    @Test
    public void aGroupMessageSentWithoutTheChatServiceIsMarkedFailed() {
        NCEMessageServiceImpl.getInstance().createGroupThread(MEMBERS, GROUP_ID, "Family");
        NCESMSServiceImpl.getInstance().sendGroupMessage(MEMBERS, "on my way", GROUP_ID, "Family",
                false, null, "0", null, "", false, null, false, null);

        List<Message> messages = groupMessages();
        assertEquals(1, messages.size());
        assertEquals("on my way", messages.get(0).body);
        assertEquals(5, messages.get(0).messageType);
    }

    @Test
    public void anEmptyGroupMessageIsNotSent() {
        NCEMessageServiceImpl.getInstance().createGroupThread(MEMBERS, GROUP_ID, "Family");
        NCESMSServiceImpl.getInstance().sendGroupMessage(MEMBERS, " ", GROUP_ID, "Family",
                false, null, "0", null, "", false, null, false, null);

        assertTrue(groupMessages().isEmpty());
    }
}
