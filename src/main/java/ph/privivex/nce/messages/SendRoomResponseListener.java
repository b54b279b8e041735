/*
 * Reacts to the SIP room response for a message being sent, and every outcome dismisses the send
 * progress. Response code 200 stops there. Code 404 sets the current thread's status to "1" and
 * reloads it through the messages manager. Any other code, a missing code or a null room calls
 * sendComposedMessage with the thread's address and true, then shows a could-not-send snack bar.
 */
package ph.privivex.nce.messages;

import android.text.TextUtils;

import ph.privivex.nce.R;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.StringUtils;

class SendRoomResponseListener implements SipManager.RoomResponseListener {
    final SMSDetailsView detailsView;

    SendRoomResponseListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void handleResponse(Room room) {
        if (room != null) {
            // A null or empty responseCode counts as 0, so it falls into the default branch.
            switch (TextUtils.isEmpty(room.responseCode) ? 0 : Integer.valueOf(room.responseCode).intValue()) {
                case 200:
                    this.detailsView.dismissSendProgress();
                    return;
                case 404:
                    this.detailsView.dismissSendProgress();
                    if (this.detailsView.messageThread != null) {
                        this.detailsView.messageThread.status = "1";
                        if (this.detailsView.messagesManager != null) {
                            // Reloads the thread held by the manager's own details view, passing
                            // true. Without a manager, the status change is kept but nothing is
                            // reloaded.
                            this.detailsView.messagesManager.loadThread(this.detailsView.messagesManager.smsDetailsView.messageThread, true);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    this.detailsView.dismissSendProgress();
                    // When messageThread is null, a null address is passed.
                    this.detailsView.sendComposedMessage(null, this.detailsView.messageThread != null ? this.detailsView.messageThread.address : null, true);
                    SnackBarManager.show(this.detailsView.smsThreadDetailsListView, StringUtils.getString(R.string.could_not_send_your_message));
                    return;
            }
        }
        // A null room ends up here and is handled the same way as the default branch.
        this.detailsView.dismissSendProgress();
        this.detailsView.sendComposedMessage(null, this.detailsView.messageThread != null ? this.detailsView.messageThread.address : null, true);
        SnackBarManager.show(this.detailsView.smsThreadDetailsListView, StringUtils.getString(R.string.could_not_send_your_message));
    }
}
