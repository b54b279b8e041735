/*
 * Sends one sticker from the message screen and leaves the actual delivery to subclasses through
 * dispatchSticker, openCompose, retrySend, prepareSend and onTimeout. send() first lets the
 * subclass prepare, then copies the current screen, address, group id and compose state, and picks
 * a route: open compose, request a speed chat, create a room on the server, retry, or report an
 * error. createRoom is given this object as its listener, so its answer arrives at handleResponse,
 * which builds the thread for the screen and calls sendSticker. The sending flag, progress dialog
 * and 30-second timer are shared state, and resetState clears all three after any answer or
 * timeout.
 */
package ph.privivex.nce.messages.stickers.stickers.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.SmsMmsUtils;

public abstract class StickerSenderTemplate implements SipManager.RoomResponseListener {

    protected static final String TAG = StickerSenderTemplate.class.getSimpleName();
    /**
     * Set while a room request is pending so sendToServer starts only one at a time; resetState
     * clears it, and the sticker pages read it through isSending.
     */
    public boolean sending;
    Context context;
    StickerSenderListener listener;
    SMSDetailsView smsDetailsView;
    String recipient;
    String address;
    String messageText;
    /**
     * Compose state copied from the message screen by refreshDetails; isSendableState accepts only
     * 1 or 3.
     */
    private int state;
    private ProgressDialog progressDialog;
    /**
     * At most one timer runs: startTimeout does nothing while this is non-null, and resetState
     * cancels and nulls it so the next request can start a fresh one.
     */
    private CountDownTimer countDownTimer;

    StickerSenderTemplate(Context context, String recipient, StickerSenderListener listener) {
        this.context = context;
        this.recipient = recipient;
        this.listener = listener;
    }

    public abstract void openCompose();

    public abstract void dispatchSticker(Room room, String groupThreadId, boolean isForceError, String address);

    public abstract void onTimeout();

    public abstract void retrySend();

    public abstract void prepareSend();

    /**
     * Final so the order is fixed: prepareSend runs before refreshDetails reads the screen, and
     * the route depends on the values read there. When the context is MoodsPostActivity, nothing
     * happens after refreshDetails.
     */
    public final void send() {

        prepareSend();
        refreshDetails();
        new StringBuilder("State: ").append(state);

        if (!(context instanceof MoodsPostActivity)) {
            if (isComposeVisible()) {
                openCompose();
            } else if (hasRoomThread(smsDetailsView)) {
                String currentAddress = smsDetailsView.getCurrentAddress2();
                // A room thread whose roomState is 0 gets a speed chat request; otherwise the
                // repeated room checks hold, since hasRoomThread just passed, so the sticker goes
                // through sendToServer.
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.roomState == 0) {
                    sendSpeedChat(currentAddress);
                } else if (!TextUtils.isEmpty(smsDetailsView.messageThread.roomId) && smsDetailsView.messageThread.roomId.matches(".*[a-zA-Z]+.*") && smsDetailsView.messageThread.unregistered == 0) {
                    sendToServer();
                }
            } else if (isSendableState(state)) {
                retrySend();
            } else {
                listener.onError(R.string.invalid_mms_msg);
            }
        }
    }

    /**
     * Fills smsDetailsView, messageText (the recipient selection's groupId), address and state
     * from the main activity's messages manager, so each send works on current values;
     * smsDetailsView keeps its old value when the activity or manager is null.
     */
    final SMSDetailsView refreshDetails() {
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
            smsDetailsView = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView;
        }
        MessageRecipientSelectionActivity messageRecipientSelectionActivity = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection;
        messageText = messageRecipientSelectionActivity.groupId;
        messageRecipientSelectionActivity = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection;
        address = MessageRecipientSelectionActivity.getCurrentAddress();
        state = smsDetailsView.composeState;
        return smsDetailsView;
    }

    static boolean isComposeVisible() {
        return HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactPanel.isShown();
    }

    static boolean isSendableState(int state) {
        return state == 1 || state == 3;
    }

    /**
     * True only for a thread with a non-empty roomId that contains at least one ASCII letter and
     * has unregistered equal to 0.
     */
    private boolean hasRoomThread(SMSDetailsView smsDetailsView) {
        return smsDetailsView != null
                && smsDetailsView.messageThread != null
                && !TextUtils.isEmpty(smsDetailsView.messageThread.roomId)
                && smsDetailsView.messageThread.roomId.matches(".*[a-zA-Z]+.*")
                && smsDetailsView.messageThread.unregistered == 0;
    }

    /**
     * Send to nce-speed chat only
     */
    final void sendSpeedChat(String address) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the dialog and CountDownTimer are created here;
                // the cast above requires the context to be an Activity.
                showProgress();
                startTimeout();
            }
        });
        // Only semicolons become underscores here, so "+12;+34" is sent as "+12_+34", whereas
        // sendToServer also strips the plus signs.
        NCESpeedChatServiceImpl.getInstance().requestSpeedChat(address.replace(";", "_"));
    }

    @Override
    public void handleResponse(Room room) {
        if (room != null) {
            new StringBuilder("handleResponse: Status = ").append(room.status);
            // The status text is parsed as an int: "200" takes the room branch and "404" the
            // unregistered branch, while an empty status counts as 0 and, like any other code or a
            // null room, forces a failed sticker and error 600. A non-numeric status makes
            // Integer.valueOf throw. Every branch calls resetState first, stopping the timer and
            // the dialog.
            switch (TextUtils.isEmpty(room.status) ? 0 : Integer.valueOf(room.status)) {
                case HttpURLConnection.HTTP_OK:
                    resetState();

                    // With no network, an empty group id, or one without a letter, the method ends
                    // here after the reset and no sticker is dispatched.
                    if (!Utils.isNetworkAvailable() || TextUtils.isEmpty(messageText) || !messageText.matches(".*[a-zA-Z]+.*")) {
                        return;
                    }
                    MessageThread messageThread = new MessageThread();
                    // The cascading label is written on its own thread, so this thread goes on to
                    // build the message thread and dispatch.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SmsMmsUtils.addCascadingLabel(context, messageText, room.roomId,
                                    room.ownerNumber != null && SmsMmsUtils.isOtherNumber(room.ownerNumber));
                        }
                    }).start();
                    messageThread.address = address;
                    messageThread.roomId = room.roomId;
                    messageThread.name = room.name;
                    messageThread.description = room.description;
                    messageThread.memberCount = TextUtils.isEmpty(room.memberCount) ? 0 : Integer.valueOf(room.memberCount);
                    messageThread.roomState = 1;
                    // telcoType is 1 only when the room has an owner number that isOtherNumber
                    // accepts; an empty memberCount above is stored as 0.
                    messageThread.telcoType = room.ownerNumber != null && SmsMmsUtils.isOtherNumber(room.ownerNumber) ? 1 : 0;
                    messageThread.owner = room.owner;
                    messageThread.isRoom = true;
                    messageThread.unregistered = 0;
                    smsDetailsView.setMessageThread(messageThread);
                    sendSticker(room, room.roomId, false, address);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    resetState();

                    // Unlike the 200 branch, a group id without letters is accepted here.
                    if (!Utils.isNetworkAvailable() || TextUtils.isEmpty(messageText)) {
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SmsMmsUtils.addCascadingLabel(context, messageText, "", false);
                        }
                    }).start();
                    MessageThread messageThread1 = new MessageThread();
                    messageThread1.roomId = "";
                    messageThread1.name = context.getString(R.string.not_nce_user);
                    messageThread1.address = address;
                    messageThread1.isRoom = true;
                    // Marks the thread as a non-user room with an empty roomId, and that empty id
                    // is also passed as the group id.
                    messageThread1.unregistered = 1;
                    smsDetailsView.setMessageThread(messageThread1);
                    sendSticker(room, "", false, address);
                    break;

                default:
                    resetState();
                    sendSticker(null, null, true, address);
                    listener.onError(R.string.error_600);
                    break;
            }
        } else {
            resetState();
            sendSticker(null, null, true, address);
            listener.onError(R.string.error_600);
        }
    }

    /**
     * Requests a speed chat room for the current address
     */
    final void sendToServer() {
        // The flag blocks a second createRoom while one is pending, and roomCreated is reset
        // before the new request.
        if (!sending) {
            sending = true;
            showProgress();
            listener.onSendStarted();
            NCESpeedChatServiceImpl.getInstance().roomCreated = false;
            // Semicolons become underscores and plus signs are removed, so "+12;+34" becomes
            // "12_34".
            String formattedAddress = address.replaceAll(";", "_").replaceAll("\\+", "");
            NCESpeedChatServiceImpl.getInstance().createRoom(formattedAddress, this);
            startTimeout();
        }
    }

    public final void sendSticker(Room room, String groupThreadId, boolean isForceError, String address) {
        new StringBuilder("sendSticker: room = ").append(room).append(" - forcedFailedMsg = ").append(isForceError).append(" - address = ").append(address);
        // Without a message screen nothing is dispatched and the manager's state is unchanged;
        // otherwise the manager is set to state 2 before the subclass delivers.
        if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
            dispatchSticker(room, groupThreadId, isForceError, address);
        }
    }

    /**
     * Runs on every answer and on timeout; it also drops the room transaction stored under the
     * normalized address.
     */
    private void resetState() {
        sending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (SipManager.getInstance() != null && HalfPriceService.sipManager != null) {
            HalfPriceService.sipManager.getRoomTransactionMap().remove(SmsMmsUtils.normalizeAddressList(address));
        }
    }

    private void showProgress() {
        // Reuses a dialog that is already showing; otherwise it shows an indeterminate,
        // non-cancelable one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.Sending), true, false);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Timeout of 30 seconds to ensure there will be message if no response from server
     */
    private void startTimeout() {
        if (countDownTimer == null) {
            // 30000 ms in total with 1000 ms ticks, which are ignored; only onFinish acts.
            countDownTimer = new CountDownTimer(30000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The reset comes first, so the subclass's onTimeout and the 601 error run
                    // with the dialog gone and sending cleared.
                    resetState();
                    onTimeout();
                    listener.onError(R.string.error_601);
                }
            };
            countDownTimer.start();
        }
    }
}
