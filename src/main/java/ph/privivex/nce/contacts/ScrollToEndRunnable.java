/*
 * When run, this scrolls the activity's bubble scroll view fully in the direction given to
 * fullScroll.
 */
package ph.privivex.nce.contacts;

class ScrollToEndRunnable implements Runnable {
    final MessageRecipientSelectionActivity activity;

    ScrollToEndRunnable(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bubbleScrollView.fullScroll(66);
    }
}
