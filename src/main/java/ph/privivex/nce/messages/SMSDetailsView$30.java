package ph.privivex.nce.messages;

import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Runs after messages are deleted from the open thread; val$deleteCount is the count given at
 * construction.
 */
public class SMSDetailsView$30 implements NCEDeleteProcedure.NCEDeleteProcedureListener {
    final SMSDetailsView this$0;
    final int val$deleteCount;


    public SMSDetailsView$30(SMSDetailsView this$0, int i) {
        this.this$0 = this$0;
        this.val$deleteCount = i;
    }


    @Override
    public final void onDeleteFinished() {
        String tag = SMSDetailsView.logTag;
        SMSDetailsView.isInSelectionMode = false;
        this.this$0.restartSync();
        MessagesThreadView.shouldQueryThreadList = true;
        SMSDetailsView.threadAdapter.notifyDataSetChanged();
        String address = this.this$0.getCurrentAddress2();
        boolean isGroup = this.this$0.messageThread.isGroup;
        String groupId = this.this$0.messageThread.groupId;
        String countTag = SMSDetailsView.logTag;
        new StringBuilder("getSmsCount()::").append(this.this$0.getThreadItemCount()).append(" deleteListCount::").append(this.val$deleteCount);
        // The thread is handled further only when at most one item remains, or when every item was
        // deleted and that count is not exactly 30.
        if (!(this.this$0.getThreadItemCount() > 1) || (this.this$0.getThreadItemCount() == this.val$deleteCount && this.val$deleteCount != 30)) {
            // An empty compose box removes the whole thread and its notification and returns the
            // manager to state 1; typed text is kept as a draft instead.
            if (this.this$0.composeMessage.getText().toString().equals("")) {
                if (isGroup) {
                    NCEMessageServiceImpl.getInstance().deleteGroupThread(groupId, false);
                } else {
                    NCEMessageServiceImpl.getInstance().deleteThread(address, false);
                }
                SmsMmsUtils.cancelNotification(isGroup ? groupId : address, isGroup);
                MessagesManager messagesManager = this.this$0.messagesManager;
                MessagesManager.clearState();
                this.this$0.messagesManager.setState(1);
            } else {
                NCEMessageServiceImpl instance = NCEMessageServiceImpl.getInstance();
                instance.updateDraft(isGroup ? groupId : address, this.this$0.composeMessage.getText().toString(), isGroup);
            }
        }
        // Runs on every path, whether or not the thread itself was removed.
        NCEMessageServiceImpl.getInstance().markThreadDeleted(address, groupId, false);
    }
}
