package ph.privivex.nce.messages.adapters;

import android.view.View;

/**
 * Same as ThreadAdapter$12, but taps are ignored while the adapter is in selection mode.
 */
class ThreadAdapter$13 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder val$holder;
    final /* synthetic */ String val$messageId;

    ThreadAdapter$13(final ThreadAdapter x0, final String body, final String val$messageId, final ThreadAdapter.ViewHolder val$holder) {
        this.this$0 = x0;
        this.body = body;
        this.val$messageId = val$messageId;
        this.val$holder = val$holder;
    }

    @Override
    public void onClick(final View view) {
        if (!this.this$0.selectionMode) {
            this.this$0.startVideoDownload(this.body, this.val$messageId, this.val$holder, true);
        }
    }
}
