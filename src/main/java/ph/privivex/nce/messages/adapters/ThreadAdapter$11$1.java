package ph.privivex.nce.messages.adapters;

import ph.privivex.nce.managers.SnackBarManager;

class ThreadAdapter$11$1 implements Runnable {
    final /* synthetic */ ThreadAdapter$11 this$1;

    ThreadAdapter$11$1(final ThreadAdapter$11 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        // The snackbar is anchored to this row's MMS cancel button. It is posted through
        // runOnUiThread.
        SnackBarManager.show(this.this$1.val$holder.outgoingCancelButton, "Video group sending cannot be cancelled");
    }
}
