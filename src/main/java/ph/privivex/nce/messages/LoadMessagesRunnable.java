/*
 * Defers a call to the details view's loadMessages until wherever this runnable is posted runs it.
 */
package ph.privivex.nce.messages;

class LoadMessagesRunnable implements Runnable {
    final SMSDetailsView detailsView;

    LoadMessagesRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        this.detailsView.loadMessages();
    }
}
