/*
 * Sends a sticker chosen from search results, where recipient holds its image URL. Every send hook
 * runs startSearch, which works on a background thread. It gets the image from ImageLoader or by
 * download, prepares it into a local sticker file, and caches the bitmap and path. Then, on the UI
 * thread, it records the sticker as recent and sends it the way the current compose state allows.
 * stickerPath carries the result between the worker and the UI runnables. In the post screen,
 * prepareSend runs the same preparation but only shows the sticker there.
 */
package ph.privivex.nce.messages.stickers.stickers.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.SmsMmsUtils;

public class StickerSearchInstance extends StickerSenderTemplate {

    /**
     * Written on the worker thread and read by the UI runnable posted after it. Each new run
     * overwrites it.
     */
    private String stickerPath;
    /**
     * Allows at most one preparation at a time. startSearch calls made while it is alive are
     * dropped, not queued.
     */
    private Thread searchThread;

    public StickerSearchInstance(Context context, String recipient, StickerSenderListener listener) {
        super(context, recipient, listener);
    }

    @Override
    public final void onTimeout() {
        listener.showMessage(2131624686);
    }

    @Override
    public final void openCompose() {
        // A single address starts the search with no room, so the address is read later from the
        // current recipient selection. A group address goes straight to the server.
        if (!address.contains(";"))
            startSearch((Room) null);
        else sendToServer();
    }

    @Override
    public final void retrySend() {
        startSearch((Room) null);
    }

    @Override
    public final void prepareSend() {
        if (context instanceof MoodsPostActivity) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    new StringBuilder("selected image url: ").append(recipient);
                    // If no bitmap comes back, prepareImage is given the URL parsed as a Uri
                    // instead.
                    Bitmap image = ImageLoader.getInstance().loadImageSync(recipient);
                    Object[] imgObj = null;
                    if (image != null)
                        imgObj = BitmapUtils.prepareImage(null, 0, null, false, 300, image);
                    else if (recipient != null) {
                        new StringBuilder("download image: ").append(recipient);
                        imgObj = BitmapUtils.prepareImage(null, 0, Uri.parse(recipient), false, 300, image);
                    }
                    assert imgObj != null;
                    // The first result's path (index 1) is prepared again. The bitmap at index 0
                    // and the path at index 1 of this second result become the sticker. If that
                    // result or its bitmap is missing, the run ends without calling onDone.
                    imgObj = BitmapUtils.prepareImageNoBitmap((String) imgObj[1], 1, null, false, 0);
                    if (imgObj != null && imgObj[0] != null) {
                        image = (Bitmap) imgObj[0];
                        stickerPath = (String) imgObj[1];
//                Save new Mood MyStickers cache key ref and corresponding bitmap
                        String key = stickerPath + "_mySticker";
                        MessagesCache.getInstance().stickerPaths.put(stickerPath, stickerPath);
                        // The bitmap is cached under the last segment of the path plus
                        // "_mySticker", e.g. "/x/s1.png" gives "s1.png_mySticker". stickerPaths
                        // maps the path to itself.
                        VoopeeApplication.mmsPhotoFetcher.putBitmap(key.substring(key.lastIndexOf("/") + 1), image);
                        new StringBuilder("quick search sticker path :: ").append(stickerPath);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Posted back to the main thread because it touches the activity
                                // and the listener. context must be an Activity for this cast.
                                RecentEmoticonsTable.addRecentStickerName(stickerPath);
                                ((MoodsPostActivity) context).showSticker(stickerPath);
                                listener.onDone();

                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public final void dispatchSticker(Room room, String targetAddress, boolean fromPushMessage, String msgText) {
        new StringBuilder("buildStickerSend: ").append(room).append(" - ").append(msgText);
        startSearch(room);
    }

    private void startSearch(Room room) {
        // A new worker is started only when none exists or the previous one has finished.
        if (searchThread == null || !searchThread.isAlive()) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("selected image url: ").append(recipient);
                    Bitmap image = ImageLoader.getInstance().loadImageSync(recipient);
                    Object[] imgObj = null;
                    if (image != null)
                        imgObj = BitmapUtils.prepareImage(null, 0, null, false, 300, image);
                    else if (recipient != null) {
                        new StringBuilder("download image: ").append(recipient);
                        imgObj = BitmapUtils.prepareImage(null, 0, Uri.parse(recipient), false, 300, image);
                    }
                    assert imgObj != null;
                    // The downloaded or cached image becomes a prepared file first. Its path is
                    // then run through prepareImageNoBitmap to get the final bitmap and path.
                    imgObj = BitmapUtils.prepareImageNoBitmap((String) imgObj[1], 1, null, false, 0);
                    if (imgObj != null && imgObj[0] != null) {
                        image = (Bitmap) imgObj[0];
                        stickerPath = (String) imgObj[1];
//                Save new Mood MyStickers cache key ref and corresponding bitmap
                        String key = stickerPath + "_mySticker";
                        MessagesCache.getInstance().stickerPaths.put(stickerPath, stickerPath);
                        // Same cache key rule as in prepareSend: the last path segment plus
                        // "_mySticker".
                        VoopeeApplication.mmsPhotoFetcher.putBitmap(key.substring(key.lastIndexOf("/") + 1), image);
                        new StringBuilder("quick search sticker path :: ").append(stickerPath);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new StringBuilder("buildImageFromSearch: path = ").append(stickerPath);
                                RecentEmoticonsTable.addRecentStickerName(stickerPath);
                                // The details view is fetched again on the UI thread, and its
                                // compose state is read before the branch is chosen.
                                SMSDetailsView smsDetailsView = refreshDetails();
                                int composeState = smsDetailsView.composeState;
                                if (isComposeVisible()) {
                                    String address = null;
                                    if (room != null) {
                                        // The room id uses '_' between addresses. It becomes the
                                        // ';' form, e.g. "b_a" becomes "b;a", before
                                        // sortAndJoinAddresses.
                                        address = SmsMmsUtils.sortAndJoinAddresses(room.roomId.replace("_", ";"));
                                    } else {
                                        address = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.getCurrentAddress();
                                    }
                                    // With compose visible, the routing is the same as in the
                                    // other instances, with stickerPath sent as the attachment.
                                    if (!address.contains(";")) {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
                                        smsDetailsView.sendMessageWithRoom("", address, true, stickerPath, "0", "", "", null, null, "");
                                    } else if (smsDetailsView.messageThread != null && smsDetailsView.messageThread.type == 0 && "0".equals(smsDetailsView.messageThread.status)) {
                                        sendSpeedChat(address);
                                    } else sendToServer();
                                } else if (room == null && isSendableState(composeState)) {
                                    smsDetailsView.sendMmsMessage("", true, stickerPath, "");
                                    listener.onDone();
                                } else if (room != null) {
                                    new StringBuilder("3rd: StickerPath: ").append(recipient);
                                    // A room send passes the room and its name, with the address
                                    // built from the room id.
                                    smsDetailsView.sendMessageWithRoom("", SmsMmsUtils.sortAndJoinAddresses(room.roomId.replace("_", ";")), true, stickerPath, "0", "", "", room, room.roomName, "");
                                } else SnackBarManager.show(context instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent : HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624863);
                            }
                        });
                    }
                }
            });
            // The thread is kept in searchThread so that later calls can see whether it is still
            // running.
            searchThread.start();
        }
    }
}
