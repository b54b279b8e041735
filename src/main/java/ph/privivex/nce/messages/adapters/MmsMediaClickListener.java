/*
 * Handles a tap on an MMS media item while the adapter is not in selection mode. A video thumbnail
 * starts a download through the adapter. Other media that is not an .mp4 and not marked -1 in
 * Prefs is marked viewed, then opened in FullScreenViewActivity with the adapter's collected
 * paths, the shared captions and a remaining time.
 */
package ph.privivex.nce.messages.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.messages.FullScreenViewActivity;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.SmsMmsUtils;

class MmsMediaClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder holder;
    final /* synthetic */ String messageId;
    final /* synthetic */ int messageType;
    final /* synthetic */ String repeatCount;

    MmsMediaClickListener(final ThreadAdapter adapter, final String body, final String messageId, final ThreadAdapter.ViewHolder holder, final String repeatCount, final int messageType) {
        this.adapter = adapter;
        this.body = body;
        this.messageId = messageId;
        this.holder = holder;
        this.repeatCount = repeatCount;
        this.messageType = messageType;
    }

    @Override
    public void onClick(final View view) {
        try {
            // defaultSeconds stays 0 when repeatCount is "0", so the default remaining time becomes 0.
            int defaultSeconds = 0;
            if (!this.adapter.selectionMode) {
                if (SmsMmsUtils.isVideoThumbnail(this.body)) {
                    // The MMS listener passes true as the last argument, while the SMS listener
                    // passes false for the same call.
                    this.adapter.startVideoDownload(this.body, this.messageId, this.holder, true);
                }
                else {
                    // Only non-video media that still has a stored timer can be opened
                    final boolean canOpen = !SmsMmsUtils.getJsonValue(this.body, "path").contains(".mp4") && !this.adapter.selectionMode && Prefs.getLong2(this.messageId, 0L) != -1L;
                    if (canOpen) {
                        // The message is marked viewed before the timer is read and the viewer is
                        // started.
                        NCEMessageServiceImpl.getInstance().markAsViewed("", this.messageId, true);
                        if (!this.repeatCount.equals("0")) {
                            // For example, repeatCount "2" gives defaultSeconds = 3 and a default of 3000. A
                            // non-numeric value throws NumberFormatException, which the catch does
                            // not handle.
                            defaultSeconds = Integer.parseInt(this.repeatCount) + 1;
                        }
                        new StringBuilder(" ::: ").append(Prefs.getLong2(this.messageId, (long) (defaultSeconds * 1000)));
                        final String path = SmsMmsUtils.getJsonValue(this.body, "path");
                        final Intent intent = new Intent(view.getContext(), FullScreenViewActivity.class);
                        // The path extra carries the adapter's collected list, while position
                        // carries this item's own path rather than an index.
                        intent.putExtra("path", ThreadAdapter.collectMessagePaths());
                        intent.putExtra("position", path);
                        intent.putExtra("caption", ThreadAdapter.captions);
                        intent.putExtra("msgId", this.messageId);
                        intent.putExtra("body", this.body);
                        // Prefs is read with defaultSeconds * 1000 as its default, so repeatCount
                        // "5" gives a fallback of 6000 milliseconds.
                        intent.putExtra("remainingTime", Prefs.getLong2(this.messageId, (long) (defaultSeconds * 1000)));
                        intent.putExtra("messageType", this.messageType);
                        view.getContext().startActivity(intent);
                        // The static list is shared by every row. It is cleared only after
                        // startActivity returns; if that call throws, the list is left as it was.
                        ThreadAdapter.captions.clear();
                    }
                }
            }
        }
        catch (ActivityNotFoundException ex) {
            // Only a missing viewer activity is caught, and the tap then just logs the trace.
            ex.printStackTrace();
        }
    }
}
