/*
 * Counts down 30 seconds in one-second ticks while a message is being sent. If the timer finishes,
 * the send is treated as failed, just like an unknown room response: progress is dismissed,
 * sendComposedMessage is called with the thread address and true, and a snack bar is shown.
 */
package ph.privivex.nce.messages;

import ph.privivex.nce.R;
import android.os.CountDownTimer;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

class SendTimeoutTimer extends CountDownTimer {
    final SMSDetailsView detailsView;

    SendTimeoutTimer(SMSDetailsView detailsView) {
        // 30000 ms in total, with a tick every 1000 ms.
        super(30000L, 1000L);
        this.detailsView = detailsView;
    }

    @Override
    public final void onFinish() {
        // onFinish runs only if the timer has not been cancelled before the 30 seconds are up.
        this.detailsView.dismissSendProgress();
        this.detailsView.sendComposedMessage(null, this.detailsView.messageThread != null ? this.detailsView.messageThread.address : null, true);
        SnackBarManager.show(this.detailsView.smsThreadDetailsListView, StringUtils.getString(R.string.could_not_send_your_message));
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
    }
}
