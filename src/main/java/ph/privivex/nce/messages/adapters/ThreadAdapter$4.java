package ph.privivex.nce.messages.adapters;

import android.text.TextUtils;
import android.view.View;

/**
 * Resend handler for a failed message. An empty or null body does nothing.
 */
class ThreadAdapter$4 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String val$address;
    final /* synthetic */ String val$body;
    final /* synthetic */ int val$mediaType;
    final /* synthetic */ String val$messageId;
    final /* synthetic */ int val$messageType;
    final /* synthetic */ int val$status;

    ThreadAdapter$4(final ThreadAdapter x0, final String val$body, final int val$mediaType, final String val$messageId, final String val$address, final int val$messageType, final int val$status) {
        this.this$0 = x0;
        this.val$body = val$body;
        this.val$mediaType = val$mediaType;
        this.val$messageId = val$messageId;
        this.val$address = val$address;
        this.val$messageType = val$messageType;
        this.val$status = val$status;
    }

    @Override
    public void onClick(final View view) {
        if (!TextUtils.isEmpty(this.val$body)) {
            // The resend runs on its own named thread, which keeps it off the UI thread.
            new Thread(new ThreadAdapter$4$1(this), "ResendFailedSmsLocalThread")
                    .start();
        }
    }
}
