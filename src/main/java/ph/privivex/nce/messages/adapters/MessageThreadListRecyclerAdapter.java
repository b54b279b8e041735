/*
 * Binds a RecyclerView to a conversation cursor. Each row is turned into a MessageThread by
 * threadFromCursor and drawn by the ThreadViewHolder of MessageThreadRecyclerAdapter, and taps are
 * handed to MessagesThreadView. setCursor owns the cursor: it closes the one it replaces and
 * registers a ContentObserver that requeries and redraws on change. Selection lives in three
 * collections keyed the same way and changed together by toggleSelection, which finds a
 * conversation by scanning the cursor and then restores the cursor's position.
 */
package ph.privivex.nce.messages.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * The messages page: one row a conversation, straight from the conversation cursor (the columns of
 * NCEMessageServiceImpl.THREAD_PROJECTION). A tap opens the conversation, a long press starts
 * selecting; in selection mode a tap selects. Selected conversations are kept by group id or
 * address.
 */
public class MessageThreadListRecyclerAdapter extends RecyclerView.Adapter<MessageThreadRecyclerAdapter.ThreadViewHolder> {

    private final Context context;
    private final MessagesThreadView view;

    public Cursor cursor;
    /**
     * setSelectionMode does not notify the adapter, so rows already on screen keep their old
     * checkbox visibility until the caller refreshes them.
     */
    public boolean isSelectionMode;
    /**
     * Recomputed on every setCursor and after every successful requery.
     */
    public boolean hasThreads;

    /** Selected conversations: key (group id or address) -> the conversation. */
    public final Map<String, MessageThread> selectionMap = new LinkedHashMap<>();
    /**
     * Selected keys in the order they were picked; toggleSelection adds a key only when
     * selectionMap lacks it, so no key appears twice.
     */
    public final List<String> selectedAddresses = new ArrayList<>();
    /** Unread counts of the selected conversations. */
    public final Map<String, Integer> unreadCounts = new HashMap<>();

    public MessageThreadListRecyclerAdapter(Context context, Cursor cursor, MessagesThreadView view) {
        this.context = context;
        this.view = view;
        // changeObserver is declared below, but field initializers run before the constructor
        // body, so setCursor already sees a non-null observer here.
        setCursor(cursor);
    }

    /** Reads the conversations again when they change, as a cursor adapter that requeries does. */
    private final ContentObserver changeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // requery returns false when it fails, and then the row count and the list stay as
            // they were. The Handler on the main looper keeps notifyDataSetChanged on the UI
            // thread.
            if (cursor != null && !cursor.isClosed() && cursor.requery()) {
                hasThreads = cursor.getCount() > 0;
                notifyDataSetChanged();
            }
        }
    };

    public final void setCursor(Cursor cursor) {
        // The old cursor is released only when it differs from the new one, so passing the same
        // cursor again neither closes it nor registers the observer a second time.
        if (this.cursor != null && this.cursor != cursor) {
            this.cursor.unregisterContentObserver(changeObserver);
            if (!this.cursor.isClosed()) {
                this.cursor.close();
            }
        }
        if (cursor != null && cursor != this.cursor) {
            cursor.registerContentObserver(changeObserver);
        }
        this.cursor = cursor;
        // A null or closed cursor counts as having no conversations.
        hasThreads = cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
        notifyDataSetChanged();
    }

    public final void setSelectionMode(boolean selectionMode) {
        isSelectionMode = selectionMode;
    }

    /** Selects the conversation, or drops it when it is selected. */
    public final void toggleSelection(boolean isGroup, String key) {
        // A null key is ignored, so the collections never hold a null key.
        if (key == null) {
            return;
        }
        // A second toggle on the same key removes it from all three collections, which keeps them
        // in step.
        if (selectionMap.containsKey(key)) {
            selectionMap.remove(key);
            selectedAddresses.remove(key);
            unreadCounts.remove(key);
            return;
        }
        // The key may not match any row; it is still selected, with a null conversation and an
        // unread count of 0.
        MessageThread thread = findThread(key);
        selectionMap.put(key, thread);
        selectedAddresses.add(key);
        unreadCounts.put(key, thread != null ? thread.unreadCount : 0);
    }

    private MessageThread findThread(String key) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        // The cursor's position is saved because the scan moves it; the finally block restores it
        // on every return path.
        int position = cursor.getPosition();
        try {
            if (cursor.moveToFirst()) {
                do {
                    MessageThread thread = threadFromCursor(cursor);
                    // The key is chosen the same way as in onBindViewHolder, group id for a group
                    // and address otherwise, so the two always agree.
                    if (key.equals(thread.isGroup ? thread.groupId : thread.address)) {
                        return thread;
                    }
                } while (cursor.moveToNext());
            }
            return null;
        } finally {
            cursor.moveToPosition(position);
        }
    }

    /** The unread messages of the selected conversations. */
    public final int getUnreadTotal() {
        // Missing counts count as 0. For example, two selected conversations with 3 and 0 unread
        // give 3.
        int total = 0;
        for (Integer count : unreadCounts.values()) {
            total += count != null ? count : 0;
        }
        return total;
    }

    /** The conversation of the cursor's current row. */
    public final MessageThread threadFromCursor(Cursor cursor) {
        MessageThread.Builder builder = new MessageThread.Builder();
        // Columns are read by fixed index, so this depends on the order of the cursor's
        // projection; several indexes in the range are not read at all.
        String address = cursor.getString(1);
        String groupId = cursor.getString(7);
        builder.threadId = cursor.getInt(0);
        builder.recipientId = address;
        builder.addresses = address;
        builder.snippet = cursor.getString(2);
        builder.lastMessageDate = cursor.getLong(3);
        builder.messageCount = cursor.getInt(4);
        builder.isLocalThread = cursor.getInt(5);
        builder.unreadCount = cursor.getInt(6);
        builder.groupId = TextUtils.isEmpty(groupId) ? null : groupId;
        // A conversation is a group either by a non-empty group id or by an address list such as
        // "111;222", even when it has no group id.
        builder.isGroupThread = !TextUtils.isEmpty(groupId) || (address != null && address.contains(";"));
        builder.subject = cursor.getString(9);
        builder.typeId = cursor.getInt(10);
        builder.lastUpdate = cursor.getLong(13);
        // Index 23 is read without a column-count check, so the cursor must have at least 24
        // columns.
        builder.rejoinPending = cursor.getInt(23);
        String snippet = builder.snippet;
        // A snippet starting with "{" is treated as a JSON media body and only its caption is
        // shown; builder.snippet keeps the raw text.
        if (snippet != null && snippet.startsWith("{")) {
            snippet = SmsMmsUtils.getJsonCaption(snippet);
        }
        builder.lastMessageText = snippet;
        String groupName = cursor.getColumnCount() > 22 ? cursor.getString(22) : null;
        // A group falls back to the raw address list when it has no name. A single conversation
        // uses the contact's display name or the number.
        builder.contactName = builder.isGroupThread ? (TextUtils.isEmpty(groupName) ? address : groupName)
                : SmsMmsUtils.getDisplayNameOrNumber(address);
        return builder.build();
    }

    @Override
    public int getItemCount() {
        // A closed cursor shows no rows instead of throwing.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public MessageThreadRecyclerAdapter.ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout and holder are shared with MessageThreadRecyclerAdapter.
        return new MessageThreadRecyclerAdapter.ThreadViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_thread, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageThreadRecyclerAdapter.ThreadViewHolder holder, int position) {
        // moveToPosition fails when the position is out of range, for example if the cursor shrank
        // after a requery; the row then keeps whatever it last showed.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return;
        }
        // Listeners are rebuilt on every bind, so a recycled holder always acts on its current
        // row's conversation.
        final MessageThread thread = threadFromCursor(cursor);
        String key = thread.isGroup ? thread.groupId : thread.address;
        holder.bind(thread, isSelectionMode, key != null && selectionMap.containsKey(key));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.openThread(thread);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                view.toggleThreadSelection(thread);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }
}
