package ph.privivex.nce.messages.adapters;

import android.view.View;

/**
 * Starts an SMS video download. It passes false, where ThreadAdapter$12 passes true, and it runs
 * even in selection mode.
 */
class ThreadAdapter$7 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String body;
    final /* synthetic */ ThreadAdapter.ViewHolder val$holder;
    final /* synthetic */ String val$messageId;

    ThreadAdapter$7(final ThreadAdapter x0, final String body, final String val$messageId, final ThreadAdapter.ViewHolder val$holder) {
        this.this$0 = x0;
        this.body = body;
        this.val$messageId = val$messageId;
        this.val$holder = val$holder;
    }

    @Override
    public void onClick(final View view) {
        this.this$0.startVideoDownload(this.body, this.val$messageId, this.val$holder, false);
    }
}
