/*
 * Fills in the StickerSenderTemplate hooks for one sticker value, held in recipient, and hands it
 * to the messaging view. openCompose chooses a route by address. A single address (no ';') sets
 * the messages manager to state 2 and sends through sendMessageWithRoom. A group address goes to
 * speed chat when the open thread has type 0 and status "0", and to the server otherwise. In the
 * post screen, prepareSend only shows the sticker there.
 */
package ph.privivex.nce.messages.stickers.stickers.impl;

import android.content.Context;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;

public class StickerDynamicInstance extends StickerSenderTemplate {

    public StickerDynamicInstance(Context context, String recipient, StickerSenderListener listener) {
        super(context, recipient, listener);
    }

    @Override
    public final void onTimeout() {
        // A timeout still dispatches the sticker, with no room and no message text, to the current
        // address, and then shows a message.
        sendSticker(null, null, true, address);
        listener.showMessage(2131624686);
    }

    @Override
    public final void openCompose() {
        // A ';' separates several addresses, so its absence means a single recipient.
        if (!address.contains(";")) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
            smsDetailsView.sendMessageWithRoom(recipient, address, true, null, "0", "", "", null, null, "");
        } else if (smsDetailsView.messageThread != null && smsDetailsView.messageThread.type == 0 && "0".equals(smsDetailsView.messageThread.status)) {
            sendSpeedChat(address);
        } else sendToServer();
    }

    @Override
    public final void retrySend() {
        smsDetailsView.sendMmsMessage(recipient, true, null, "");
        // onDone tells the caller that this send path is finished.
        listener.onDone();
    }

    @Override
    public final void prepareSend() {
        new StringBuilder("buildInstance: ").append(context instanceof MoodsPostActivity);
        // In the post screen, the sticker is only shown for the post and the caller is told it is
        // done. Other contexts do nothing here.
        if (context instanceof MoodsPostActivity) {
            ((MoodsPostActivity) context).showSticker(recipient);
            listener.onDone();
        }
    }

    @Override
    public final void dispatchSticker(Room room, String targetAddress, boolean fromPushMessage, String msgText) {
        // The sticker value goes as the first argument, with msgText, the room and the target
        // passed through.
        smsDetailsView.sendSmsMessage(recipient, msgText, true, null, "0", "", "", true, false, room, targetAddress, fromPushMessage, "");
    }
}
