package ph.privivex.nce.messages;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;

/**
 * Marks the current thread's state with an empty string, using the current address and group.
 */
class SMSDetailsView$59 implements Runnable {
    final SMSDetailsView this$0;

    SMSDetailsView$59(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        NCEMessageServiceImpl.getInstance().markThreadState(this.this$0.getCurrentAddress2(), this.this$0.getCurrentGroupId2(), "");
    }
}
