/*
 * Dialog button handler that dismisses the dialog and then clears the shared group-details flag.
 * The confirm-messaging handler does the same two steps in the opposite order.
 */
package ph.privivex.nce.contacts;

import android.content.DialogInterface;

import ph.privivex.nce.messages.SMSDetailsView;

class ResetGroupDetailsDialogListener implements DialogInterface.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    ResetGroupDetailsDialogListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SMSDetailsView.goToGroupDetails = false;
    }
}
