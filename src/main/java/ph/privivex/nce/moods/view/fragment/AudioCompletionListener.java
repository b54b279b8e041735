/*
 * When the fragment's media player finishes, this listener fills the progress bar, shows the clip
 * length capped at one minute and releases the player. It then starts a one-second timer whose
 * tick runs on the main thread, resets the progress bar to zero and puts the play drawable back on
 * the play button. The timer's subscription is stored in the fragment's audioSubscription field.
 */
package ph.privivex.nce.moods.view.fragment;

import android.media.MediaPlayer;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import ph.privivex.nce.utils.Common;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
  final MoodsViewPostFragment fragment;

  AudioCompletionListener(MoodsViewPostFragment MoodsViewPostFragment) {
    fragment = MoodsViewPostFragment;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    fragment.audioProgress.setProgress(fragment.audioProgress.getMax());

    // getDuration is in milliseconds, so 75000 gives 75 and shows "01:00", while 42000 gives 42,
    // which is formatted by formatSeconds and appended after "00:".
    if ((int) mediaPlayer.getDuration() / 1000 > 59) {
      fragment.audioDuration.setText("01:00");
    } else {
      fragment.audioDuration.setText(
          "00:" + Common.getInstance().formatSeconds((int) mediaPlayer.getDuration() / 1000));
    }

    fragment.releaseMediaPlayer();
    Observable<Long> observable =
        Observable.timer(1L, TimeUnit.SECONDS).onBackpressureDrop();
    fragment.audioSubscription =
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
          public void call(Object obj) {
            fragment.audioProgress.setProgress(0);

            // setBackground exists from API 16 (JELLY_BEAN); older devices need the deprecated
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              fragment.audioPlay.setBackground(fragment.playDrawable);
            } else {
              fragment.audioPlay.setBackgroundDrawable(fragment.playDrawable);
            }
          }
        });
  }
}
