/*
 * Shows MessageThread objects in the shared conversation row. A published filter result in shown
 * takes the place of the full list until the next filter. Filtering lowercases the trimmed query
 * and matches it as a substring of four text fields; when the owner is a MessagesThreadView it
 * reads that view's static thread list instead of threads. The owner is typed as Object and
 * checked with instanceof for each action. Checkbox state comes from the owner's list adapter
 * selectionMap, so both adapters show the same selection.
 */
package ph.privivex.nce.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesThreadView;

/**
 * The conversations as a list, searchable by name, number or last message: the search results of
 * the messages page and the conversations of the compose screen. A tap opens the conversation on
 * the messages page and picks it on the compose screen; a long press selects it.
 */
public class MessageThreadRecyclerAdapter extends RecyclerView.Adapter<MessageThreadRecyclerAdapter.ThreadViewHolder>
        implements Filterable {

    private final Context context;
    /**
     * Only a MessagesThreadView or a MessageRecipientSelectionActivity gets behaviour; with any
     * other owner rows are never checked and taps do nothing.
     */
    private final Object owner;

    /** All conversations; the filter shows a part of them. */
    public List<MessageThread> threads;
    /**
     * Null until a filter publishes. After that, later changes to threads appear only after
     * filtering again, for example with an empty query, which publishes every conversation.
     */
    private List<MessageThread> shown;
    private boolean selectMode;

    public MessageThreadRecyclerAdapter(Context context, List<MessageThread> threads, Object owner) {
        this.context = context;
        this.threads = threads != null ? threads : new ArrayList<MessageThread>();
        this.owner = owner;
    }

    private List<MessageThread> rows() {
        // The empty fallback covers threads being set to null from outside.
        return shown != null ? shown : threads != null ? threads : new ArrayList<MessageThread>();
    }

    public final void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Unlike the list adapter's setSelectionMode, this redraws the rows at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThreadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_thread, parent, false));
    }

    @Override
    public void onBindViewHolder(ThreadViewHolder holder, int position) {
        final MessageThread thread = rows().get(position);
        // toggleSelection never stores a null key, so a row without a group id or address shows
        // unchecked.
        holder.bind(thread, selectMode, owner instanceof MessagesThreadView && ((MessagesThreadView) owner).getThreadListAdapter() != null
                && ((MessagesThreadView) owner).getThreadListAdapter().selectionMap.containsKey(thread.isGroup ? thread.groupId : thread.address));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (owner instanceof MessagesThreadView) {
                    ((MessagesThreadView) owner).openThread(thread);
                } else if (owner instanceof MessageRecipientSelectionActivity) {
                    ((MessageRecipientSelectionActivity) owner).onThreadSelected(thread);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (owner instanceof MessagesThreadView) {
                    ((MessagesThreadView) owner).toggleThreadSelection(thread);
                    return true;
                }
                // Returning false leaves the long press unconsumed for other owners.
                return false;
            }
        });
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<MessageThread> result = new ArrayList<>();
                // For example, "  Ann " becomes "ann"; a null constraint becomes the empty query.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                // the messages page searches the conversations it was last handed (onConversationsLoaded)
                List<MessageThread> source = owner instanceof MessagesThreadView ? MessagesThreadView.getThreadList() : threads;
                // The filter works on a copy, so the loop on the worker thread does not walk the
                // source list itself.
                List<MessageThread> all = source != null ? new ArrayList<>(source) : new ArrayList<MessageThread>();
                for (MessageThread thread : all) {
                    // An empty query keeps every conversation; "ann" keeps a contact named
                    // "Joanne".
                    if (query.length() == 0 || matches(thread.contactName, query) || matches(thread.groupName, query)
                            || matches(thread.address, query) || matches(thread.lastMessageText, query)) {
                        result.add(thread);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result gives a non-null empty list, so no rows are shown rather than
                // the full list.
                shown = (List<MessageThread>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean matches(CharSequence value, String query) {
        // Both sides are lowercased in the default locale, so matching ignores case.
        return value != null && value.toString().toLowerCase().contains(query);
    }

    /** One conversation row: avatar, name, last message, date and unread count. */
    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView snippet;
        final TextView date;
        final TextView unread;
        final CheckBox selected;

        public ThreadViewHolder(View itemView) {
            super(itemView);
            // The view ids must exist in the row layout; a missing one leaves that field null and
            // bind would throw.
            avatar = itemView.findViewById(R.id.thread_avatar);
            name = itemView.findViewById(R.id.thread_name);
            snippet = itemView.findViewById(R.id.thread_snippet);
            date = itemView.findViewById(R.id.thread_date);
            unread = itemView.findViewById(R.id.thread_unread);
            selected = itemView.findViewById(R.id.thread_selected);
        }

        void bind(MessageThread thread, boolean selectMode, boolean isSelected) {
            // The title prefers a group's name, then the contact name, then the raw address.
            CharSequence title = thread.isGroup && !TextUtils.isEmpty(thread.groupName) ? thread.groupName
                    : !TextUtils.isEmpty(thread.contactName) ? thread.contactName : thread.address;
            name.setText(title);
            // The extracted caption in lastMessageText is preferred over the raw snippet.
            snippet.setText(thread.lastMessageText != null ? thread.lastMessageText : thread.snippet);
            // A date of 0 or less shows nothing; otherwise a relative text such as "5 minutes
            // ago".
            date.setText(thread.date > 0 ? DateUtils.getRelativeTimeSpanString(thread.date) : "");
            if (thread.unreadCount > 0) {
                unread.setText(String.valueOf(thread.unreadCount));
                unread.setVisibility(View.VISIBLE);
            } else {
                // The count is cleared and hidden so a recycled row does not keep another
                // conversation's number.
                unread.setText("");
                unread.setVisibility(View.GONE);
            }
            selected.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The checked state is set even while the box is hidden, so it is already right when
            // selection mode turns on.
            selected.setChecked(isSelected);
        }
    }
}
