package ph.privivex.nce.messages.adapters;

import android.view.View;

/**
 * Click handler for the row. Taps do nothing while the adapter is in selection mode.
 */
class ThreadAdapter$17 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String msgType;
    final /* synthetic */ int position;

    ThreadAdapter$17(final ThreadAdapter x0, final String msgType, final int position) {
        this.this$0 = x0;
        this.msgType = msgType;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        if (!this.this$0.selectionMode) {
            new StringBuilder("msgType :::  ").append(this.msgType);
        }
    }
}
