package ph.privivex.nce.messages.adapters;

import android.view.View;

/**
 * Starts an MMS video download. It passes true, where SmsVideoDownloadClickListener passes false, and it runs
 * even in selection mode.
 */
class MmsVideoDownloadClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder holder;
    final /* synthetic */ String messageId;

    MmsVideoDownloadClickListener(final ThreadAdapter adapter, final String body, final String messageId, final ThreadAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.body = body;
        this.messageId = messageId;
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        this.adapter.startVideoDownload(this.body, this.messageId, this.holder, true);
    }
}
