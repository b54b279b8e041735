/*
 * Sends the activity's shared content to a room through the main activity's message details view,
 * using one of three send forms. Afterwards it sets the messages manager to state 2 and shows the
 * details screen.
 */
package ph.privivex.nce.contacts;

import java.io.File;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;

class MessageSendRunnable implements Runnable {
    final MessageRecipientSelectionActivity activity;
    final String messageText;
    final Room room;
    final boolean useDetail;
    final String detail;

    MessageSendRunnable(MessageRecipientSelectionActivity activity, String messageText, Room room, boolean useDetail, String detail) {
        this.activity = activity;
        this.messageText = messageText;
        this.room = room;
        this.useDetail = useDetail;
        this.detail = detail;
    }

    @Override
    public void run() {
        // Sticker content is passed as the first argument with the flag set. A file under the
        // stickers directory is passed as the fourth argument with an empty first one. Anything
        // else is passed as the first argument with the flag cleared.
        if (activity.isSticker) {
            // The detail is passed when useDetail is true or a room is given, and it is null only
            // when both are absent.
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMessageWithRoom(activity.sharedPath, messageText, true, null, null, "", "", room, (useDetail ? detail : room != null ? detail : null), activity.shortUrl);
        } else if (activity.sharedPath.contains(Constants.stickersDir) && new File(activity.sharedPath).exists()) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMessageWithRoom("", messageText, true, activity.sharedPath, null, "", "", room, (useDetail ? detail : room != null ? detail : null), activity.shortUrl);
            // An existing sticker file is also recorded as a recent sticker, and the cool bar is
            // marked for refresh.
            RecentEmoticonsTable.addRecentStickerId(activity.sharedPath);
            CoolBarDialog.pendingRefresh = true;
        } else {
            // pendingMessage is set before sending.
            activity.pendingMessage = activity.sharedPath;
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.sendMessageWithRoom(activity.sharedPath, messageText, false, null, null, "", "", room, (useDetail ? detail : room != null ? detail : null), activity.shortUrl);
        }
        // State is set before the conversation is shown, whichever branch sent.
        activity.messagesManager.state = 2;
        activity.messagesManager.showSmsDetails();
    }
}
