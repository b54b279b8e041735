package ph.privivex.nce.contacts;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for the contact list RecyclerView — shows the contact list
 * when touched, unless scrolling is being ignored.
 */
class ContactListTouchListener implements View.OnTouchListener {
    final MessageRecipientSelectionActivity activity;

    ContactListTouchListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While ignoreScroll is set, touches do not show the list.
        if (!activity.ignoreScroll) {
            activity.hideNoResults();
        }
        // Returns false so the RecyclerView still gets the touch for scrolling and clicks.
        return false;
    }
}
