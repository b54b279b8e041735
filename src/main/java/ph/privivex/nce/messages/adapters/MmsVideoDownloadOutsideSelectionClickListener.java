package ph.privivex.nce.messages.adapters;

import android.view.View;

/**
 * Same as MmsVideoDownloadClickListener, but taps are ignored while the adapter is in selection mode.
 */
class MmsVideoDownloadOutsideSelectionClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder holder;
    final /* synthetic */ String messageId;

    MmsVideoDownloadOutsideSelectionClickListener(final ThreadAdapter adapter, final String body, final String messageId, final ThreadAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.body = body;
        this.messageId = messageId;
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        if (!this.adapter.selectionMode) {
            this.adapter.startVideoDownload(this.body, this.messageId, this.holder, true);
        }
    }
}
