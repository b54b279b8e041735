/*
 * Shows a snackbar saying video group sending cannot be cancelled, anchored on the outgoing cancel
 * button of the cancel listener's row holder.
 */
package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.managers.SnackBarManager;

class MmsGroupSendSnackbarRunnable implements Runnable {
    final /* synthetic */ MmsVideoCancelClickListener cancelListener;

    MmsGroupSendSnackbarRunnable(final MmsVideoCancelClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void run() {
        SnackBarManager.show(this.cancelListener.holder.outgoingCancelButton, "Video group sending cannot be cancelled");
    }
}
