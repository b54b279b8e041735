package ph.privivex.nce.contacts;

/**
 * Runnable that stores the root layout height in maxBubbles.
 */
class MaxBubblesRunnable implements Runnable {
    final MessageRecipientSelectionActivity activity;

    MaxBubblesRunnable(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Must run after layout; before then getHeight() returns 0.
        activity.maxBubbles = activity.getView().getHeight();
    }
}
