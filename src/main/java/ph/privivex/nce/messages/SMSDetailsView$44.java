package ph.privivex.nce.messages;

/**
 * Wraps loadMessages so the reload can be run later as a Runnable.
 */
class SMSDetailsView$44 implements Runnable {
    final SMSDetailsView this$0;

    SMSDetailsView$44(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this.this$0.loadMessages();
    }
}
