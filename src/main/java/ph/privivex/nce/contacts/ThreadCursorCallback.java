/*
 * Takes a thread cursor from a callback, rebuilds the thread address set unless the same cursor is
 * already loaded, and stores the cursor on the activity. Work before runOnUiThread happens on the
 * calling thread. The posted runnable then shows or hides the empty state, and either hands the
 * cursor to the shared conversations object or refreshes the activity's thread list.
 */
package ph.privivex.nce.contacts;

import android.database.Cursor;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.NCEConversationsImpl;
import ph.privivex.nce.model.Callback;

class ThreadCursorCallback extends Callback {
    final MessageRecipientSelectionActivity activity;
    final boolean retainCursor;

    ThreadCursorCallback(MessageRecipientSelectionActivity activity, boolean retainCursor) {
        this.activity = activity;
        this.retainCursor = retainCursor;
    }

    @Override
    public final void onResult(Object result) {
        final Cursor cursor = (Cursor) result;
        // Recipients are not reloaded when the same non-empty cursor arrives again while the cache is not empty
        boolean skipLoad = false;
        if (activity.threadCursor != null) {
            MessagesCache.getInstance();
            // A null cached-message list leaves this false, so a null cache counts as not empty.
            boolean cacheEmpty = false;
            if (MessagesCache.getCachedMessages() != null) {
                MessagesCache.getInstance();
                cacheEmpty = MessagesCache.getCachedMessages().size() == 0;
            }
            if (!cacheEmpty && (activity.threadCursor == null || activity.threadCursor.getCount() != 0) && activity.threadCursor.equals(cursor)) {
                skipLoad = true;
            }
        }
        // A null or closed cursor is never read, but it is still stored below.
        if (!skipLoad && !(cursor == null || cursor.isClosed())) {
            MessageRecipientSelectionActivity.buildThreadAddresses(cursor);
        }
        // The cursor is stored before the runnable is posted, so the runnable reads it through
        // activity.threadCursor.
        activity.threadCursor = cursor;
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty state appears only when no search is running, the cursor exists with
                // zero rows and selection mode is 2. All other views are hidden first, so only the
                // no-contacts layout stays visible.
                if (activity.isSearching() || cursor == null || cursor.getCount() != 0 || MessageRecipientSelectionActivity.selectionMode != 2) {
                    activity.hideNoResults();
                } else {
                    if (activity.contactList != null) {
                        activity.contactList.setVisibility(View.GONE);
                    }
                    if (activity.loadingProgress != null) {
                        activity.loadingProgress.setVisibility(View.GONE);
                    }
                    if (activity.noContactsLayout != null) {
                        activity.noContactsLayout.setVisibility(View.GONE);
                    }
                    if (activity.noResultsLayout != null) {
                        activity.noResultsLayout.setVisibility(View.GONE);
                    }
                    if (activity.noContactsLayout != null) {
                        activity.noContactsLayout.setVisibility(View.VISIBLE);
                    }
                }
                if (retainCursor) {
                    // The shared cursor is replaced only when it is null or differs from the
                    // activity's cursor.
                    if (NCEConversationsImpl.getInstance().conversationsCursor == null || (activity.threadCursor != null && !activity.threadCursor.equals(NCEConversationsImpl.getInstance().conversationsCursor))) {
                        NCEConversationsImpl.getInstance().setConversationsCursor(activity.threadCursor);
                    }
                } else if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 8 && activity.isInForeground()) {
                    try {
                        // Thread.interrupted also clears the UI thread's interrupt flag. Any
                        // exception from the refresh is printed and not rethrown.
                        if (!Thread.interrupted()) {
                            activity.initThreadList();
                            activity.updateHeader();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
