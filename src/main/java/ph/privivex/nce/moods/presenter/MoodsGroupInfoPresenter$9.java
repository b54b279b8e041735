package ph.privivex.nce.moods.presenter;

import android.os.CountDownTimer;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Waits for the group photo being uploaded: its upload event lets the presenter save the group
 * with the photo; without one in time the save is reported as failed.
 */
public class MoodsGroupInfoPresenter$9 {

    static final long UPLOAD_TIMEOUT_MILLIS = 60000L;

    final MoodsGroupInfoPresenter this$0;

    public MoodsGroupInfoPresenter$9(MoodsGroupInfoPresenter presenter) {
        this.this$0 = presenter;
    }

    public final Subscription start() {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this$0)) {
            eventBus.register(this$0);
        }
        if (MoodsGroupInfoPresenter.countDownTimer != null) {
            MoodsGroupInfoPresenter.countDownTimer.cancel();
        }
        final CountDownTimer timer = new CountDownTimer(UPLOAD_TIMEOUT_MILLIS, UPLOAD_TIMEOUT_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                MoodsGroupInfoPresenter.countDownTimer = null;
                this$0.showErrorMessage("Error");
            }
        };
        MoodsGroupInfoPresenter.countDownTimer = timer;
        timer.start();
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                timer.cancel();
                if (MoodsGroupInfoPresenter.countDownTimer == timer) {
                    MoodsGroupInfoPresenter.countDownTimer = null;
                }
            }
        });
    }
}
