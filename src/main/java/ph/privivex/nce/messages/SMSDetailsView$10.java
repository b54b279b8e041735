package ph.privivex.nce.messages;

import android.widget.EditText;

import ph.privivex.nce.customviews.OptimizedEditText;

/**
 * reservedHeight receives the editor's line count, not pixels, and is set before
 * updateComposeLayout is called.
 */
class SMSDetailsView$10 implements OptimizedEditText.OnLayoutListener {
    final SMSDetailsView this$0;

    SMSDetailsView$10(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onLayout(EditText view) {
        this.this$0.reservedHeight = view.getLineCount();
        SMSDetailsView.updateComposeLayout(this.this$0);
    }
}
