package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Resends a failed message on a background thread. Plain text goes as-is; media fields are read
 * from the JSON body.
 */
class ThreadAdapter$5$1 implements Runnable {
    final /* synthetic */ ThreadAdapter$5 this$1;

    ThreadAdapter$5$1(final ThreadAdapter$5 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        // For mediaType 0, the body is sent unchanged with null path and timer and an empty url.
        if (this.this$1.val$mediaType == 0) {
            this.this$1.this$0.postFailedMessage(this.this$1.val$messageId, this.this$1.val$body, false, null, null, NCEMessageServiceImpl.queryColumn(new String[]{"uuid"}, "_id =" + this.this$1.val$messageId, null, null), "", this.this$1.val$messageType, this.this$1.val$status);
        }
        else {
            this.this$1.this$0.postFailedMessage(this.this$1.val$messageId, SmsMmsUtils.getJsonValue(this.this$1.val$body, "caption"), false, SmsMmsUtils.getJsonValue(this.this$1.val$body, "path"), SmsMmsUtils.getJsonValue(this.this$1.val$body, "timer"), NCEMessageServiceImpl.queryColumn(new String[]{"uuid"}, "_id =" + this.this$1.val$messageId, null, null), SmsMmsUtils.getJsonValue(this.this$1.val$body, "url"), this.this$1.val$messageType, this.this$1.val$status);
        }
    }
}
