/*
 * Receives the cursor from the query that counts a group conversation's remaining messages after
 * its draft was deleted. If nothing is left, the group thread is deleted. The cursor is closed
 * through the UI handler, and the draft-saving flag is cleared. A draft load that was queued
 * during the save is then run, and the view's conversation fields are reset when the messages
 * manager's state is 1.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.model.Callback;

class GroupMessagesQueryCallback extends Callback {
    final SaveDraftRunnable task;

    GroupMessagesQueryCallback(SaveDraftRunnable task) {
        this.task = task;
    }

    @Override
    public final void onComplete(Object result) {
        Cursor cursor = (Cursor) result;
        String tag = SMSDetailsView.logTag;
        new StringBuilder("==result null::").append(cursor == null);
        tag = SMSDetailsView.logTag;
        new StringBuilder("==result count::").append(cursor != null && cursor.getCount() == 0);
        // No messages left in the group conversation
        if (cursor == null || cursor.getCount() == 0) {
            NCEMessageServiceImpl.getInstance().deleteGroupThread(this.task.groupId, true);
        }
        if (this.task.detailsView.uiHandler != null) {
            // Closing is posted to uiHandler, so the cursor is closed only after this callback has
            // finished with it.
            this.task.detailsView.uiHandler.post(new GroupQueryCursorCloseRunnable(this, cursor));
        }
        SMSDetailsView.isDraftSaving = false;
        new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
        // isDraftLoading marks a loadDraft request that arrived while a save was running. It is
        // cleared before loadDraft is called, so the queued load runs once.
        if (SMSDetailsView.isDraftLoading) {
            SMSDetailsView.isDraftLoading = false;
            this.task.detailsView.loadDraft(this.task.address, this.task.groupId);
        }
        // When the manager's state is 1, the current address, thread, room and draft text are all
        // dropped together, so none is left pointing at the old conversation.
        if (this.task.detailsView.messagesManager != null && this.task.detailsView.messagesManager.state == 1) {
            SMSDetailsView.currentAddress = null;
            this.task.detailsView.messageThread = null;
            this.task.detailsView.room = null;
            this.task.detailsView.draftMessage = null;
        }
    }
}
