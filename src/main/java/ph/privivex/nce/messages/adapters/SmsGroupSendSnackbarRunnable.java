/*
 * Shows a snackbar saying video group sending cannot be cancelled, anchored on the incoming cancel
 * button of the SmsVideoCancelClickListener's row holder.
 */
package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.managers.SnackBarManager;

class SmsGroupSendSnackbarRunnable implements Runnable {
    final /* synthetic */ SmsVideoCancelClickListener cancelListener;

    SmsGroupSendSnackbarRunnable(final SmsVideoCancelClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void run() {
        SnackBarManager.show(this.cancelListener.holder.incomingCancelButton, "Video group sending cannot be cancelled");
    }
}
