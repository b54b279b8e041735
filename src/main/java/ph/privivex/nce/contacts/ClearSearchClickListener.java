/*
 * Click handler that empties the activity's search field by setting its text to an empty string
 * whenever the view is clicked.
 */
package ph.privivex.nce.contacts;

import android.view.View;

class ClearSearchClickListener implements View.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    ClearSearchClickListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.searchField.setText("");
    }
}
