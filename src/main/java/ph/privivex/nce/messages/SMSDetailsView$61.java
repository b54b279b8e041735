package ph.privivex.nce.messages;

/**
 * Runnable that hides the SMS layout.
 */
class SMSDetailsView$61 implements Runnable {
    final SMSDetailsView detailsView;

    SMSDetailsView$61(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        String tag = SMSDetailsView.logTag;
        this.detailsView.hideSmsLayout();
    }
}
