/*
 * Saves the compose text as a draft for the current recipients and then reloads that draft into
 * the details view. It refreshes the activity's addresses, formats a multi-address string, builds
 * a thread key from the address and group id, and reads that thread's hidden value. A draft is
 * written only when both text and address are non-blank. Text with no address can instead show a
 * snackbar. The draft fields are cleared at the end.
 */
package ph.privivex.nce.contacts;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.StringUtils;

class DraftSaveRunnable implements Runnable {
    final MessageRecipientSelectionActivity activity;
    /**
     * When true, text entered with no recipient posts the no-contact snackbar; when false, that
     * case passes silently.
     */
    final boolean showNoContactWarning;

    DraftSaveRunnable(MessageRecipientSelectionActivity activity, boolean showNoContactWarning) {
        this.activity = activity;
        this.showNoContactWarning = showNoContactWarning;
    }

    @Override
    public void run() {
        // The addresses are refreshed first, so getCurrentAddress below reads the current
        // recipients.
        activity.updateAddresses(false);
        String address = MessageRecipientSelectionActivity.getCurrentAddress();
        // Only strings containing a semicolon, meaning several recipients, go through
        // formatAddresses; a single address is used unchanged.
        activity.draftAddress = address.contains(";") ? StringUtils.formatAddresses(address) : address;
        StringBuilder draftLog = new StringBuilder();
        draftLog.append(" Message recipient draftOnExit :: ");
        draftLog.append(activity.draftText).append(" ");
        draftLog.append(activity.draftAddress.equals("")).append(" ");
        draftLog.append(activity.draftAddress);
        String threadKey = StringUtils.buildThreadKey(activity.draftAddress, activity.groupId);
        // A non-empty query result is used as the hidden flag, and the query runs a second time to
        // fetch it. An empty result defaults the flag to "1".
        String hiddenFlag = NCEMessageServiceImpl.getInstance().queryValue(new String[] { "hidden" },
                threadKey, null, null).equals("") ? "1" : NCEMessageServiceImpl.getInstance().queryValue(
                new String[] { "hidden" }, threadKey, null, null);
        StringBuilder hiddenLog = new StringBuilder();
        hiddenLog.append("isHidden::").append(hiddenFlag).append(" ").append(
                activity.draftText != null && !activity.draftText.trim().equals(
                        "")).append(" ").append(!activity.draftAddress.equals(""));
        StringBuilder exitLog = new StringBuilder();
        exitLog.append("draftOnExit::").append(activity.draftText).append(
                " isRemoving():: ").append(activity.isRemoving());
        // Null text, whitespace-only text or an empty address skips the save.
        if (activity.draftText != null && !activity.draftText.trim().equals("")
                && !activity.draftAddress.equals("")) {
            StringBuilder saveLog = new StringBuilder();
            saveLog.append(" Message recipient saveDraft").append(activity.draftText);
            StringBuilder startSaveLog = new StringBuilder();
            startSaveLog.append("start save draft :: getCurrentAddress::").append(
                    activity.draftAddress).append(" draft::").append(
                    activity.draftText).append(" roomId:: ").append(activity.groupId);
            NCESMSServiceImpl.getInstance().saveDraft(activity.draftAddress,
                    activity.draftText, activity.groupId,
                    null, null, hiddenFlag, true);
        } else if (activity.draftText != null && !activity.draftText.equals("")
                && activity.draftAddress.equals("")
                && showNoContactWarning
                && activity.messageRecipientType == 0) {
            // Reached when there is text, no address, the warning is enabled and the recipient
            // type is 0. This check compares the untrimmed text, so whitespace-only text also
            // qualifies. runOnUiThread makes the snackbar show on the main thread.
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
                    new NoContactSnackRunnable(this));
        }

        // The saving flag is cleared whether or not a draft was written.
        SMSDetailsView.isDraftSaving = false;
        // Any exception while reloading, for example a null details view, is printed and
        // swallowed, so the fields below are still cleared.
        try {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.
                    smsDetailsView.loadDraft(activity.draftAddress, activity.groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared last, since loadDraft above still reads draftAddress. A later run needs
        // updateAddresses to refill both fields.
        activity.draftText = null;
        activity.draftAddress = null;
    }
}
