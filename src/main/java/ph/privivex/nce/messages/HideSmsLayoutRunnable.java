/*
 * Wraps the details view's hideSmsLayout in a Runnable, so it runs wherever and whenever this task
 * is posted.
 */
package ph.privivex.nce.messages;

class HideSmsLayoutRunnable implements Runnable {
    final SMSDetailsView detailsView;

    HideSmsLayoutRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        this.detailsView.hideSmsLayout();
    }
}
