/*
 * Dialog button handler that only dismisses the dialog it is attached to; the stored activity
 * reference is never read in this class.
 */
package ph.privivex.nce.contacts;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    CancelDialogListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
