package ph.privivex.nce.contacts;

import android.view.View;

/**
 * Click listener that takes the click without any action.
 */
class PlaceholderClickListener implements View.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    PlaceholderClickListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing, but attaching it still makes the view clickable, so touches stop here.
     */
    @Override
    public void onClick(View view) {
        // No action
    }
}
