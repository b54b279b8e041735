/*
 * Receives the cursor from the query that counts a one-to-one conversation's remaining messages
 * after its draft was deleted. If none remain, the thread for that address is deleted. The cursor
 * is closed, and the draft-saving flag is cleared. A draft load that was queued during the save is
 * run, and the view's conversation fields are reset when the messages manager's state is 1.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.model.Callback;

class MessagesQueryCallback extends Callback {
    final SaveDraftRunnable task;

    MessagesQueryCallback(SaveDraftRunnable task) {
        this.task = task;
    }

    @Override
    public final void onComplete(Object result) {
        Cursor cursor = (Cursor) result;
        String tag = SMSDetailsView.logTag;
        new StringBuilder("==result null::").append(cursor == null);
        tag = SMSDetailsView.logTag;
        new StringBuilder("==result count::").append(cursor != null && cursor.getCount() == 0);
        // No messages left in the conversation
        if (cursor == null || cursor.getCount() == 0) {
            // The thread is looked up by the task's address alone, because this callback is used
            // only for conversations without a groupId.
            NCEMessageServiceImpl.getInstance().deleteThread(this.task.address, true);
        }
        if (this.task.detailsView.uiHandler != null) {
            // Closing is deferred to the UI handler. When no handler exists, the cursor is closed
            // right here instead.
            this.task.detailsView.uiHandler.post(new QueryCursorCloseRunnable(this, cursor));
        } else if (cursor != null) {
            cursor.close();
        }
        SMSDetailsView.isDraftSaving = false;
        new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
        // A loadDraft that was requested while saving is run now that the save is done, with the
        // flag cleared first so it runs once.
        if (SMSDetailsView.isDraftLoading) {
            SMSDetailsView.isDraftLoading = false;
            this.task.detailsView.loadDraft(this.task.address, this.task.groupId);
        }
        if (this.task.detailsView.messagesManager != null && this.task.detailsView.messagesManager.state == 1) {
            SMSDetailsView.currentAddress = null;
            this.task.detailsView.messageThread = null;
            this.task.detailsView.room = null;
            this.task.detailsView.draftMessage = null;
        }
    }
}
