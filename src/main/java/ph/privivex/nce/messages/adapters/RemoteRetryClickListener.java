/*
 * Click handler for a failed message's retry control. It stores the message's fields, and each tap
 * starts a new thread named ResendFailedSmsRemoteThread running RemoteResendRunnable, which reads
 * them back.
 */
package ph.privivex.nce.messages.adapters;

import android.text.TextUtils;
import android.view.View;

class RemoteRetryClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String address;
    final /* synthetic */ String body;
    /**
     * A value of 0 marks body as plain text; any other value makes the runnable read body as JSON.
     */
    final /* synthetic */ int mediaType;
    final /* synthetic */ String messageId;
    final /* synthetic */ int messageType;
    final /* synthetic */ int status;

    RemoteRetryClickListener(final ThreadAdapter adapter, final String body, final int mediaType, final String messageId, final String address, final int messageType, final int status) {
        this.adapter = adapter;
        this.body = body;
        this.mediaType = mediaType;
        this.messageId = messageId;
        this.address = address;
        this.messageType = messageType;
        this.status = status;
    }

    @Override
    public void onClick(final View view) {
        // Taps on a row with a null or empty body do nothing. Each other tap starts a separate
        // thread, so repeated taps resend repeatedly.
        if (!TextUtils.isEmpty(this.body)) {
            new Thread(new RemoteResendRunnable(this), "ResendFailedSmsRemoteThread")
                    .start();
        }
    }
}
