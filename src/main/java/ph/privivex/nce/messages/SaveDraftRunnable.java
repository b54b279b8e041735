/*
 * Saves or discards the compose box's text as the draft for one conversation, identified by
 * address and, for groups, by groupId. An empty compose box deletes the draft and then queries the
 * messages that remain. The cursor goes to MessagesQueryCallback or GroupMessagesQueryCallback,
 * which finish the work. Non-empty text inserts a new draft or updates a changed one. Every path
 * ends the same way: it clears isDraftSaving, runs a draft load queued during the save, and resets
 * the view's conversation fields when the messages manager's state is 1. These final steps run
 * either here or in the callback.
 */
package ph.privivex.nce.messages;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class SaveDraftRunnable implements Runnable {
    final String address;
    final SMSDetailsView detailsView;
    final String groupId;
    /**
     * mode is only compared with 0, and the result of that comparison is the last argument passed
     * to saveDraft.
     */
    final int mode;
    /**
     * Set to true and never changed, so an empty compose box always leads to the
     * remaining-messages query.
     */
    final boolean queryDb = true;

    SaveDraftRunnable(SMSDetailsView detailsView, String address, String groupId, int mode) {
        this.detailsView = detailsView;
        this.address = address;
        this.groupId = groupId;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Without an address nothing is saved or deleted; only the final steps run.
        if (TextUtils.isEmpty(this.address)) {
            SMSDetailsView.isDraftSaving = false;
            new StringBuilder("saveDraft hasPendingLoadOfDraft ::").append(SMSDetailsView.isDraftLoading);
            if (SMSDetailsView.isDraftLoading) {
                SMSDetailsView.isDraftLoading = false;
                this.detailsView.loadDraft(this.address, this.groupId);
            }
            if (this.detailsView.messagesManager != null && this.detailsView.messagesManager.state == 1) {
                SMSDetailsView.currentAddress = null;
                this.detailsView.messageThread = null;
                this.detailsView.room = null;
                this.detailsView.draftMessage = null;
                return;
            }
            return;
        }
        // Entries 1 and 4 of this array are handed to saveDraft when a new draft is inserted.
        String[] dataUsed = SmsMmsUtils.parseGroupId(this.groupId);
        String where = StringUtils.buildThreadSelection(this.address, this.groupId);
        // Reads the conversation's hidden column. An empty result falls back to "1", and the value
        // is stored with a new draft.
        String hidden = NCEMessageServiceImpl.getInstance().querySingleValue(new String[]{"hidden"}, where, null, null);
        if (hidden.equals("")) {
            hidden = "1";
        }
        // A missing compose view, or text made only of whitespace, counts as empty. For example, "
        // " trims to "" and deletes the draft.
        if (this.detailsView.composeMessage == null || TextUtils.isEmpty(this.detailsView.composeMessage.getText().toString().trim())) {
            NCEMessageServiceImpl.getInstance().deleteDraft(this.address, this.groupId);
            if (this.queryDb) {
                // Check whether the conversation still has messages once the draft is gone
                if (TextUtils.isEmpty(this.groupId)) {
                    // Without a service instance no query can run, so the final steps that a
                    // callback would perform run here instead.
                    if (NCEMessageServiceImpl.getInstance() != null) {
                        // For a one-to-one conversation, only messages from this address with a
                        // null group_id are matched.
                        NCEMessageServiceImpl.getInstance().query(new MessagesQueryCallback(this), NCEMessagingContract.Sms.messagesSmsUri, StringUtils.buildAddressSelection(this.address) + " and group_id is null", null);
                    } else {
                        SMSDetailsView.isDraftSaving = false;
                        new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
                        if (SMSDetailsView.isDraftLoading) {
                            SMSDetailsView.isDraftLoading = false;
                            this.detailsView.loadDraft(this.address, this.groupId);
                        }
                        if (this.detailsView.messagesManager != null && this.detailsView.messagesManager.state == 1) {
                            SMSDetailsView.currentAddress = null;
                            this.detailsView.messageThread = null;
                            this.detailsView.room = null;
                            this.detailsView.draftMessage = null;
                        }
                    }
                } else if (NCEMessageServiceImpl.getInstance() != null) {
                    // For a group, the selection matches this address and the exact groupId.
                    // sqlEscapeString quotes the groupId, so quote marks inside it cannot break
                    // the SQL.
                    NCEMessageServiceImpl.getInstance().query(new GroupMessagesQueryCallback(this), NCEMessagingContract.Sms.messagesSmsUri, StringUtils.buildAddressSelection(this.address) + " and " + "group_id" + "=" + DatabaseUtils.sqlEscapeString(this.groupId), null);
                } else {
                    SMSDetailsView.isDraftSaving = false;
                    new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
                    if (SMSDetailsView.isDraftLoading) {
                        SMSDetailsView.isDraftLoading = false;
                        this.detailsView.loadDraft(this.address, this.groupId);
                    }
                    if (this.detailsView.messagesManager != null && this.detailsView.messagesManager.state == 1) {
                        SMSDetailsView.currentAddress = null;
                        this.detailsView.messageThread = null;
                        this.detailsView.room = null;
                        this.detailsView.draftMessage = null;
                    }
                }
            } else {
                SMSDetailsView.isDraftSaving = false;
                new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
                if (SMSDetailsView.isDraftLoading) {
                    SMSDetailsView.isDraftLoading = false;
                    this.detailsView.loadDraft(this.address, this.groupId);
                }
                if (this.detailsView.messagesManager != null && this.detailsView.messagesManager.state == 1) {
                    SMSDetailsView.currentAddress = null;
                    this.detailsView.messageThread = null;
                    this.detailsView.room = null;
                    this.detailsView.draftMessage = null;
                }
            }
        } else {
            new StringBuilder("saveDraft address::").append(this.address).append(" composeMessage.getText().toString()::").append(this.detailsView.composeMessage.getText().toString());
            // With no stored draft (null or ""), a new row is inserted. Otherwise the row is
            // updated only when the text differs, so unchanged text writes nothing.
            if (this.detailsView.draftMessage == null || this.detailsView.draftMessage.equals("")) {
                NCESMSServiceImpl.getInstance().saveDraft(this.address, this.detailsView.composeMessage.getText().toString(), this.groupId, dataUsed[1], dataUsed[4], hidden, this.mode == 0);
            } else if (!this.detailsView.draftMessage.equals(this.detailsView.composeMessage.getText().toString())) {
                NCEMessageServiceImpl.getInstance().updateDraft(this.address, this.detailsView.composeMessage.getText().toString(), this.groupId);
            }
            // No query follows in this branch, so the final steps run at once.
            SMSDetailsView.isDraftSaving = false;
            new StringBuilder("saveDraft hasPendingLoadOfDraft::").append(SMSDetailsView.isDraftLoading);
            if (SMSDetailsView.isDraftLoading) {
                SMSDetailsView.isDraftLoading = false;
                this.detailsView.loadDraft(this.address, this.groupId);
            }
            if (this.detailsView.messagesManager != null && this.detailsView.messagesManager.state == 1) {
                SMSDetailsView.currentAddress = null;
                this.detailsView.messageThread = null;
                this.detailsView.room = null;
                this.detailsView.draftMessage = null;
            }
        }
    }
}
