package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.managers.SnackBarManager;

/**
 * The snackbar is anchored to this row's SMS cancel button. It is posted through runOnUiThread.
 */
class ThreadAdapter$6$1 implements Runnable {
    final /* synthetic */ ThreadAdapter$6 this$1;

    ThreadAdapter$6$1(final ThreadAdapter$6 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        SnackBarManager.show(this.this$1.val$holder.incomingCancelButton, "Video group sending cannot be cancelled");
    }
}
