package ph.privivex.nce.messages;

/**
 * After the list grew while its last message was shown, keeps the last message in view.
 */
class ScrollToLastMessageRunnable implements Runnable {
    final ThreadListLayoutChangeListener listener;

    ScrollToLastMessageRunnable(ThreadListLayoutChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        SMSDetailsView detailsView = this.listener.detailsView;
        if (detailsView.smsThreadDetailsListView != null && detailsView.smsThreadDetailsListView.getAdapter() != null
                && detailsView.smsThreadDetailsListView.getAdapter().getItemCount() > 0) {
            detailsView.smsThreadDetailsListView.scrollToPosition(detailsView.smsThreadDetailsListView.getAdapter().getItemCount() - 1);
        }
    }
}
