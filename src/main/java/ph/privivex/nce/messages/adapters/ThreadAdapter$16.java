package ph.privivex.nce.messages.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.messages.FullScreenViewActivity;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Tap handler for MMS media. Video thumbnails start a download; other media opens full screen
 * while its stored timer is not -1.
 */
class ThreadAdapter$16 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder val$holder;
    final /* synthetic */ String val$messageId;
    final /* synthetic */ int val$messageType;
    final /* synthetic */ String val$repeatCount;

    ThreadAdapter$16(final ThreadAdapter x0, final String body, final String val$messageId, final ThreadAdapter.ViewHolder val$holder, final String val$repeatCount, final int val$messageType) {
        this.this$0 = x0;
        this.body = body;
        this.val$messageId = val$messageId;
        this.val$holder = val$holder;
        this.val$repeatCount = val$repeatCount;
        this.val$messageType = val$messageType;
    }

    @Override
    public void onClick(final View view) {
        try {
            // n stays 0 when repeatCount is "0", so the default remaining time becomes 0.
            int n = 0;
            if (!this.this$0.selectionMode) {
                if (SmsMmsUtils.isVideoThumbnail(this.body)) {
                    this.this$0.startVideoDownload(this.body, this.val$messageId, this.val$holder, true);
                }
                else {
                    // Only non-video media that still has a stored timer can be opened
                    final boolean canOpen = !SmsMmsUtils.getJsonValue(this.body, "path").contains(".mp4") && !this.this$0.selectionMode && Prefs.getLong2(this.val$messageId, 0L) != -1L;
                    if (canOpen) {
                        // The message is marked as viewed before the full-screen activity is
                        // launched.
                        NCEMessageServiceImpl.getInstance().markAsViewed("", this.val$messageId, true);
                        if (!this.val$repeatCount.equals("0")) {
                            // For example, repeatCount "2" gives n = 3 and a default of 3000. A
                            // non-numeric value throws NumberFormatException, which the catch does
                            // not handle.
                            n = Integer.parseInt(this.val$repeatCount) + 1;
                        }
                        new StringBuilder(" ::: ").append(Prefs.getLong2(this.val$messageId, (long) (n * 1000)));
                        final String path = SmsMmsUtils.getJsonValue(this.body, "path");
                        final Intent intent = new Intent(view.getContext(), FullScreenViewActivity.class);
                        intent.putExtra("path", ThreadAdapter.collectMessagePaths());
                        // The "position" extra carries the tapped item's path, which picks it out
                        // among the collected paths.
                        intent.putExtra("position", path);
                        intent.putExtra("caption", ThreadAdapter.captions);
                        intent.putExtra("msgId", this.val$messageId);
                        intent.putExtra("body", this.body);
                        intent.putExtra("remainingTime", Prefs.getLong2(this.val$messageId, (long) (n * 1000)));
                        intent.putExtra("messageType", this.val$messageType);
                        view.getContext().startActivity(intent);
                        // Captions are cleared after the intent is built and launched. Clearing
                        // earlier would hand over an empty list.
                        ThreadAdapter.captions.clear();
                    }
                }
            }
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
