/*
 * Runs off the UI thread when RemoteRetryClickListener retries a failed message. It hands the
 * message back to the adapter's postFailedMessage, along with the uuid column looked up by the
 * message's _id.
 */
package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.utils.SmsMmsUtils;

class RemoteResendRunnable implements Runnable {
    final /* synthetic */ RemoteRetryClickListener retryListener;

    RemoteResendRunnable(final RemoteRetryClickListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void run() {
        // When mediaType is 0, body is passed through unchanged as the text. Any other mediaType
        // means body is JSON holding caption, path, timer and url, and each field is extracted
        // with getJsonValue.
        if (this.retryListener.mediaType == 0) {
            // The uuid query appends messageId directly after "_id =", so it must be the numeric
            // row id as a string.
            this.retryListener.adapter.postFailedMessage(this.retryListener.messageId, this.retryListener.body, false, null, null, NCEMessageServiceImpl.queryColumn(new String[]{"uuid"}, "_id =" + this.retryListener.messageId, null, null), "", this.retryListener.messageType, this.retryListener.status);
        }
        else {
            this.retryListener.adapter.postFailedMessage(this.retryListener.messageId, SmsMmsUtils.getJsonValue(this.retryListener.body, "caption"), false, SmsMmsUtils.getJsonValue(this.retryListener.body, "path"), SmsMmsUtils.getJsonValue(this.retryListener.body, "timer"), NCEMessageServiceImpl.queryColumn(new String[]{"uuid"}, "_id =" + this.retryListener.messageId, null, null), SmsMmsUtils.getJsonValue(this.retryListener.body, "url"), this.retryListener.messageType, this.retryListener.status);
        }
    }
}
