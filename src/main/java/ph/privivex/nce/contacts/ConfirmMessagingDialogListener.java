/*
 * Dialog confirm handler that clears the shared group-details flag, dismisses the dialog, turns
 * off the show-media-info setting when the file-info checkbox is ticked, and then forwards audio
 * with a null argument.
 */
package ph.privivex.nce.contacts;

import android.content.DialogInterface;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.more.settings.NceAppSettings;

class ConfirmMessagingDialogListener implements DialogInterface.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    ConfirmMessagingDialogListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleared before sending, so the flag is already false while forwardAudio runs.
        SMSDetailsView.goToGroupDetails = false;
        dialog.dismiss();
        // A ticked box stores a false show-media-info setting; an unticked box leaves the stored
        // setting unchanged.
        if (activity.fileInfoCheckBox.isChecked()) {
            HalfPriceAndroidClientActivity.getInstance();
            NceAppSettings.Messaging.setShowMediaInfo(false);
        }
        activity.forwardAudio(null);
    }
}
