/*
 * Cancels a video transfer shown in the holder's outgoing views. A url containing http is treated
 * as a download and cancelled. Otherwise, a path containing VID_THUMBNAIL is treated as an upload:
 * a database lookup for a group_id decides between cancelling it and posting a snackbar runnable.
 * The outgoing info, cancel button and progress views are then updated to match.
 */
package ph.privivex.nce.messages.adapters;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.utils.SmsMmsUtils;

class MmsVideoCancelClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder holder;
    final /* synthetic */ String messageId;
    final /* synthetic */ int messageType;

    MmsVideoCancelClickListener(final ThreadAdapter adapter, final String body, final ThreadAdapter.ViewHolder holder, final String messageId, final int messageType) {
        this.adapter = adapter;
        this.body = body;
        this.holder = holder;
        this.messageId = messageId;
        this.messageType = messageType;
    }

    @Override
    public void onClick(final View view) {
        final String url = SmsMmsUtils.getJsonValue(this.body, "url");
        final String path = SmsMmsUtils.getJsonValue(this.body, "path");
        boolean groupSending = false;
        if (url.contains("http")) {
            NCESMSServiceImpl.getInstance().cancelVideoDownload(url);
            // Brings the download layout back after the download is cancelled.
            this.holder.outgoingDownloadLayout.setVisibility(View.VISIBLE);
        }
        else if (path.contains("VID_THUMBNAIL")) {
            NCEMessageServiceImpl.getInstance();
            final String[] columns = { "group_id" };
            final StringBuilder sb = new StringBuilder("uuid LIKE '%");
            // The third underscore-separated part of messageId is matched, so "x_y_z" gives z. An
            // id with fewer than two underscores throws ArrayIndexOutOfBoundsException.
            sb.append(this.messageId.split("_")[2]);
            sb.append("%' AND group_id IS NOT NULL");
            final String groupId = NCEMessageServiceImpl.queryValue(columns, sb.toString(), null, null);
            // An empty result means no row matched the uuid with a non-null group_id.
            if (!groupId.equals("")) {
                groupSending = true;
            }
            // Uploads that belong to a group send cannot be cancelled
            if (groupSending) {
                // The runnable holds this listener and is posted to the activity's UI thread.
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new MmsGroupSendSnackbarRunnable(this));
            }
            else {
                NCESMSServiceImpl.getInstance().cancelVideoUpload(path, this.messageId);
            }
        }
        // This check runs after either branch, and also when neither branch matched.
        if (!SmsMmsUtils.getJsonValue(this.body, "size").equals("0") && this.messageType == 1) {
            this.holder.outgoingVideoInfo.setVisibility(View.VISIBLE);
        }
        // For a group send, the cancel button and progress stay visible because nothing was
        // cancelled.
        if (!groupSending) {
            this.holder.outgoingCancelButton.setVisibility(View.GONE);
            this.holder.outgoingProgress.setVisibility(View.GONE);
            this.holder.outgoingProgressText.setVisibility(View.GONE);
        }
    }
}
