/*
 * Finishes audio playback on the post screen. It fills the progress bar and shows the clip length
 * as mm:ss, capped at one minute, then releases the player. A one-shot, one-second timer then
 * resets the progress bar to zero and sets the play drawable back on the button, on the main
 * thread. The timer's subscription is kept in the activity's audioSubscription field.
 */
package ph.privivex.nce.moods.view.activity;

import android.media.MediaPlayer;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import ph.privivex.nce.utils.Common;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	final MoodsPostActivity activity;

	AudioPlaybackCompletionListener(MoodsPostActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {

		if (activity.audioProgress != null) {
			activity.audioProgress.setProgress(activity.audioProgress.getMax());

			if (activity.audioDuration != null) {
				// getDuration is in milliseconds, and any whole-second value above 59 shows the
				// cap. For example, 61000 ms gives 61 and shows 01:00, while 7000 ms shows "00:"
				// followed by padZero(7).
				if (mp.getDuration() / 1000 > 59) {
					activity.audioDuration.setText("01:00");
				} else {
					Common.getInstance();
					activity.audioDuration.setText("00:" + Common.padZero(mp.getDuration() / 1000));
				}
			}
			// The player is released at once; only the view reset waits for the timer.
			activity.releaseAudio();
			Observable<Long> observable = Observable.timer(1L, TimeUnit.SECONDS).onBackpressureDrop();
			// The timer fires on an io thread and is observed on the main thread, because the
			// callback changes views. Those views are null-checked again since a second passes
			// before it runs.
			activity.audioSubscription = observable.subscribeOn(Schedulers.io())
			                                          .observeOn(AndroidSchedulers.mainThread())
			                                          .subscribe(new Action1<Long>() {
																																@Override
																																public void call(Long aLong) {

																																	if (activity.audioProgress != null) {
																																		activity.audioProgress.setProgress(0);
																																	}
																																	if (activity.audioPlay != null) {
																																		// setBackground exists from API 16; older devices
																																		// use setBackgroundDrawable.
																																		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
																																			activity.audioPlay.setBackground(activity.audioPlayDrawable);
																																		} else {
																																			activity.audioPlay.setBackgroundDrawable(activity.audioPlayDrawable);
																																		}
																																	}
																																}
																															}
			                                          );
		}
	}
}
