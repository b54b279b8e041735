/*
 * Finishes a deletion in the open thread by leaving selection mode, restarting sync, flagging the
 * thread list for a new query and refreshing the thread adapter. If the thread now counts as
 * emptied, an empty compose box deletes the whole thread or group thread and resets the manager
 * state. Typed text is instead kept as a draft. In every case markThreadDeleted is called last
 * with the address and group id.
 */
package ph.privivex.nce.messages;

import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Runs after messages are deleted from the open thread; deleteCount is the count given at
 * construction.
 */
public class MessagesDeletedListener implements NCEDeleteProcedure.NCEDeleteProcedureListener {
    final SMSDetailsView detailsView;
    final int deleteCount;


    public MessagesDeletedListener(SMSDetailsView detailsView, int deleteCount) {
        this.detailsView = detailsView;
        this.deleteCount = deleteCount;
    }


    @Override
    public final void onDeleteFinished() {
        SMSDetailsView.isInSelectionMode = false;
        this.detailsView.restartSync();
        MessagesThreadView.shouldQueryThreadList = true;
        SMSDetailsView.threadAdapter.notifyDataSetChanged();
        String address = this.detailsView.getCurrentAddress2();
        boolean isGroup = this.detailsView.messageThread.isGroup;
        String groupId = this.detailsView.messageThread.groupId;
        new StringBuilder("getSmsCount()::").append(this.detailsView.getThreadItemCount()).append(" deleteListCount::").append(this.deleteCount);
        // The thread counts as emptied when it has at most one item, or when deleteCount equals
        // its item count and is not 30. For example, 5 items with deleteCount 5 take this branch,
        // while 30 items with deleteCount 30 and 4 items with deleteCount 2 do not.
        if (!(this.detailsView.getThreadItemCount() > 1) || (this.detailsView.getThreadItemCount() == this.deleteCount && this.deleteCount != 30)) {
            if (this.detailsView.composeMessage.getText().toString().equals("")) {
                if (isGroup) {
                    NCEMessageServiceImpl.getInstance().deleteGroupThread(groupId, false);
                } else {
                    NCEMessageServiceImpl.getInstance().deleteThread(address, false);
                }
                // Group threads are keyed by group id and others by address, both here and for the
                // draft below.
                SmsMmsUtils.cancelNotification(isGroup ? groupId : address, isGroup);
                MessagesManager messagesManager = this.detailsView.messagesManager;
                // The state is cleared first and then set to 1 on the view's manager, in that
                // order.
                MessagesManager.clearState();
                this.detailsView.messagesManager.setState(1);
            } else {
                NCEMessageServiceImpl instance = NCEMessageServiceImpl.getInstance();
                instance.updateDraft(isGroup ? groupId : address, this.detailsView.composeMessage.getText().toString(), isGroup);
            }
        }
        NCEMessageServiceImpl.getInstance().markThreadDeleted(address, groupId, false);
    }
}
