package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;

/**
 * Background thread that deletes a message, updates its part records and sends it again. It uses
 * the static ThreadAdapter.address.
 */
class ThreadAdapter$20 extends Thread {
    final /* synthetic */ ThreadAdapter val$adapter;
    final /* synthetic */ String val$messageId;
    final /* synthetic */ int val$parts;
    final /* synthetic */ int val$messageType;
    final /* synthetic */ String val$threadId;
    final /* synthetic */ boolean val$type;
    final /* synthetic */ String val$path;
    final /* synthetic */ String val$caption;
    final /* synthetic */ String val$url;

    ThreadAdapter$20(final ThreadAdapter x0, final String val$messageId, final int val$parts, final int val$messageType, final String val$threadId, final boolean val$type, final String val$path, final String val$caption, final String val$url) {
        this.val$adapter = x0;
        this.val$messageId = val$messageId;
        this.val$parts = val$parts;
        this.val$messageType = val$messageType;
        this.val$threadId = val$threadId;
        this.val$type = val$type;
        this.val$path = val$path;
        this.val$caption = val$caption;
        this.val$url = val$url;
    }

    @Override
    public void run() {
        // The delete runs before the part updates and the new send, in this order.
        NCEDeleteProcedure.execute(this.val$messageId);
        // messageId must be numeric; otherwise Integer.valueOf throws NumberFormatException and
        // nothing is sent.
        NCEMessageServiceImpl.getInstance().updateMessageParts(Integer.valueOf(this.val$messageId), this.val$parts, ThreadAdapter.address, this.val$messageType, true, 0);
        // The second part update is skipped when parts is 0.
        if (this.val$parts != 0) {
            NCEMessageServiceImpl.getInstance().updateMessageParts(Integer.valueOf(this.val$messageId), this.val$parts, ThreadAdapter.address, this.val$messageType, false, 1);
        }
        this.val$adapter.detailsView.sendMessageWithDefaults(this.val$threadId, ThreadAdapter.address, this.val$type, this.val$path, this.val$caption, this.val$url, "", false, "");
    }

}
