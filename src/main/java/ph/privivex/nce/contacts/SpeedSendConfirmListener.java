/*
 * Confirm handler for the speed-send dialog that adds the pending recipient to the message. It
 * saves the confirm choice when the invite checkbox is ticked and returns early if no number is
 * pending. With a pending name, it builds and caches a contact bubble and then refreshes the
 * header, attach buttons and contact lists. Without a name, it adds the number, or each part of a
 * semicolon-separated list, as a typed recipient. It ends by clearing the search field and
 * dismissing the invite dialog.
 */
package ph.privivex.nce.contacts;

import android.content.DialogInterface;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.contacts.adapters.ContactSelectionRecyclerAdapter;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.utils.StringUtils;

class SpeedSendConfirmListener implements DialogInterface.OnClickListener {
    final MessageRecipientSelectionActivity activity;

    SpeedSendConfirmListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        StringBuilder newSmsLog = new StringBuilder();
        newSmsLog.append("new sms ba to? ").append(
                String.valueOf(activity.messageRecipientType == 0));

        StringBuilder audioDialogLog = new StringBuilder();
        audioDialogLog.append("mmsAudioDialog.isShowing():: ").append(String.valueOf(MMSAudioDialog.dialogShowing));

        // Save the confirm checkbox choice
        if (activity.inviteCheckBox.isChecked()) {
            NceAppSettings.Messaging.saveSpeedSendConfirmChoice(HalfPriceAndroidClientActivity.getInstance());
        }

        // Speed send confirmed — add the selected contact as recipient
        if (activity.pendingNumber == null) {
            // Returning here also skips clearing the search field and dismissing the invite
            // dialog.
            return;
        }

        if (activity.pendingName != null) {
            // Add as a contact bubble
            View bubble = activity.createContactBubble(
                    activity.pendingContactId, activity.pendingName,
                    activity.pendingNumber);
            // The bubble is appended after every existing member, at an index equal to the current
            // child count.
            View addedBubble = activity.addBubble(bubble,
                    activity.membersContainer.getChildCount());
            // The cache entry is keyed by the normalised number and the contact id as a string,
            // and it points at the bubble that addBubble returned.
            ContactSelectionRecyclerAdapter.cacheView(
                    StringUtils.normalizeNumber(activity.pendingNumber),
                    String.valueOf(activity.pendingContactId),
                    addedBubble);
            activity.updateAttachButtons();
            activity.updateHeader();
            activity.contactAdapter.notifyDataSetChanged();
            activity.contactAdapter.peopleAdapter.notifyDataSetChanged();
        } else {
            // No name — just a plain number
            StringBuilder numberLog = new StringBuilder();
            numberLog.append("mSpeedSendOk mSpeedSendContactNumber::").append(
                    activity.pendingNumber);

            // For example, "111;222" splits into two numbers that are checked and added one by
            // one.
            if (activity.pendingNumber.contains(";")) {
                String[] numbers = activity.pendingNumber.split(";");
                int numbersLen = numbers.length;
                int count = 0;
                while (count < numbersLen) {
                    String number = numbers[count];
                    MessagesCache.getInstance();
                    // A number is added only when the recipient map exists and lacks its
                    // normalised form, so numbers already in the map are skipped. When the map is
                    // null, no number is added.
                    if (MessagesCache.getRecipientMap() != null) {
                        MessagesCache.getInstance();
                        if (!MessagesCache.getRecipientMap().containsKey(
                                StringUtils.normalizeNumber(number))) {
                            activity.addTypedRecipient(number);
                        }
                    }
                    ++count;
                }
                // Multi-number input refreshes only the thread adapter, whatever the selection
                // mode.
                activity.threadAdapter.notifyDataSetChanged();
            } else {
                activity.addTypedRecipient(activity.pendingNumber);
                // In selection mode 2 only the thread adapter is refreshed; in other modes both
                // contact adapters are.
                if (MessageRecipientSelectionActivity.selectionMode == 2) {
                    activity.threadAdapter.notifyDataSetChanged();
                } else {
                    activity.contactAdapter.notifyDataSetChanged();
                    activity.contactAdapter.peopleAdapter.notifyDataSetChanged();
                }
            }
        }

        activity.searchField.setText("");
        activity.inviteDialog.dismiss();
    }
}
