package ph.privivex.nce.contacts;

/**
 * Runnable that clears the search state and re-attaches the search text watcher.
 */
class ResetSearchRunnable implements Runnable {
    final MessageRecipientSelectionActivity activity;

    ResetSearchRunnable(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.currentSearchText = "";
        activity.searchField.setText("");
        activity.previousSearchText = "";
        // Added after clearing, so the reset starts no search. Each run attaches it again.
        activity.searchField.addTextChangedListener(activity.searchTextWatcher);
    }
}
