/*
 * Background thread that deletes a message and sends it again. It runs the delete procedure for
 * the message id and updates the message's part records through the message service. It then has
 * the adapter's details view send the same thread, type, path, caption and url anew. The steps run
 * one after another on this thread, so the resend starts only after the delete and the updates
 * return. The destination is ThreadAdapter's static address, read when run() executes.
 */
package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;

class DeletePartsAndResendThread extends Thread {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String messageId;
    final /* synthetic */ int parts;
    final /* synthetic */ int messageType;
    final /* synthetic */ String threadId;
    final /* synthetic */ boolean type;
    final /* synthetic */ String path;
    final /* synthetic */ String caption;
    final /* synthetic */ String url;

    DeletePartsAndResendThread(final ThreadAdapter adapter, final String messageId, final int parts, final int messageType, final String threadId, final boolean type, final String path, final String caption, final String url) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.parts = parts;
        this.messageType = messageType;
        this.threadId = threadId;
        this.type = type;
        this.path = path;
        this.caption = caption;
        this.url = url;
    }

    @Override
    public void run() {
        NCEDeleteProcedure.execute(this.messageId);
        // messageId must be a decimal integer string. Otherwise Integer.valueOf throws
        // NumberFormatException, the thread ends, and no resend is made.
        NCEMessageServiceImpl.getInstance().updateMessageParts(Integer.valueOf(this.messageId), this.parts, ThreadAdapter.address, this.messageType, true, 0);
        // The second update, with false and 1, runs only for a non-zero part count. With zero
        // parts only the call above runs.
        if (this.parts != 0) {
            NCEMessageServiceImpl.getInstance().updateMessageParts(Integer.valueOf(this.messageId), this.parts, ThreadAdapter.address, this.messageType, false, 1);
        }
        this.adapter.detailsView.sendMessageWithDefaults(this.threadId, ThreadAdapter.address, this.type, this.path, this.caption, this.url, "", false, "");
    }

}
