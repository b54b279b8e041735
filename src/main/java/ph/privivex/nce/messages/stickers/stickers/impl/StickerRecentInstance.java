/*
 * Sends a sticker picked from the recent list, where recipient holds its path. It follows the same
 * address routing as the other template instances, but passes the path as the attachment argument
 * rather than as the message text. Outside the post screen, prepareSend makes sure a bitmap for
 * the sticker is cached and records which path to send in MessagesCache.stickerPaths. On timeout
 * it only shows a message.
 */
package ph.privivex.nce.messages.stickers.stickers.impl;

import android.content.Context;
import android.graphics.Bitmap;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.utils.BitmapUtils;

public class StickerRecentInstance extends StickerSenderTemplate {

    public StickerRecentInstance(Context context, String recipient, StickerSenderListener listener) {
        super(context, recipient, listener);
    }

    @Override
    public final void onTimeout() {
        listener.showMessage(2131624686);
    }

    @Override
    public final void openCompose() {
        if (!address.contains(";")) {
            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
            // The path goes in the fourth argument, with empty text, so the view sends it as the
            // sticker attachment.
            smsDetailsView.sendMessageWithDefaults("", address, true, recipient, "0", "", "", true, "");
        } else if (smsDetailsView.messageThread != null && smsDetailsView.messageThread.type == 0 && "0".equals(smsDetailsView.messageThread.status)) {
            sendSpeedChat(address);
        } else sendToServer();
    }

    @Override
    public final void retrySend() {
        // Retries as an MMS with empty text and the path as the attachment, then reports
        // completion.
        smsDetailsView.sendMmsMessage("", true, recipient, "");
        listener.onDone();
    }

    @Override
    public final void prepareSend() {
        // In the post screen, the sticker is only shown there. No caching happens in that case.
        if (context instanceof MoodsPostActivity) {
            ((MoodsPostActivity) context).showSticker(recipient);
            listener.onDone();
        } else {
            Bitmap image;
            String path = recipient;
//            Cache the sticker bitmap under its _mySticker key unless it is cached already
            String key = path + "_mySticker";
            // The cache key is the last path segment plus the suffix: "/st/abc.png" gives
            // "/st/abc.png_mySticker", and the key is "abc.png_mySticker".
            if (VoopeeApplication.mmsPhotoFetcher.getBitmap(key.substring(key.lastIndexOf("/") + 1)) == null) {
                // On a cache miss, the image is prepared from the path. The result holds the
                // bitmap at index 0 and a new path at index 1, and the key is rebuilt from that
                // new path.
                Object[] result = BitmapUtils.prepareImageNoBitmap(path, 1, null, false, BitmapUtils.thumbnailLimit);
                if (result != null) {
                    image = (Bitmap) result[0];
                    path = (String) result[1];
//                Save new Mood MyStickers cache key ref and corresponding bitmap
                    key = path + "_mySticker";
                    VoopeeApplication.mmsPhotoFetcher.putBitmap(key.substring(key.lastIndexOf("/") + 1), image);
                    // stickerPaths maps the original value to the path that will be sent: the
                    // prepared path after a miss, or the original itself on a hit. If preparation
                    // returns null, nothing is recorded.
                    MessagesCache.getInstance().stickerPaths.put(recipient, path);
                }
            } else MessagesCache.getInstance().stickerPaths.put(recipient, path);
        }
    }

    @Override
    public final void dispatchSticker(Room room, String targetAddress, boolean fromPushMessage, String msgText) {
        smsDetailsView.sendSmsMessage(recipient, msgText, true, null, "0", "", "", true, false, room, targetAddress, fromPushMessage, "");
    }

}
