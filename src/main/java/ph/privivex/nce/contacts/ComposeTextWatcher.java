/*
 * Text watcher on the compose field that asks the activity to resize the compose view on every
 * text change, but only after the field has been laid out.
 */
package ph.privivex.nce.contacts;

/**
 * TextWatcher for the compose message field — adjusts the compose view height
 * when text changes.
 */
class ComposeTextWatcher implements android.text.TextWatcher {
    final MessageRecipientSelectionActivity activity;

    ComposeTextWatcher(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        StringBuilder heightLog = new StringBuilder();
        heightLog.append(activity.composeMessage.getHeight()).append(" Height");
        StringBuilder maxHeightLog = new StringBuilder();
        maxHeightLog.append("max height").append(activity.maxComposeHeight);
        // A height of zero means the field has not been measured yet, so adjustComposeHeight is
        // skipped until a real height exists.
        if(activity.composeMessage.getHeight() != 0) {
            activity.adjustComposeHeight();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(android.text.Editable s) {
    }
}
