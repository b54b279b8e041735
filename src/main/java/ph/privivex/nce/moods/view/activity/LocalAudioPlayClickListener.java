/*
 * Toggles playback of a local audio file from the play/pause button, using the button's current
 * background as the state. The play drawable means start or resume, and any other background means
 * pause. Starting is refused with a snackbar while a call screen is active or a call resume is
 * pending.
 */
package ph.privivex.nce.moods.view.activity;

import android.os.Build;
import android.view.View;

import java.io.File;

import ph.privivex.nce.R;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

public class LocalAudioPlayClickListener implements View.OnClickListener {
	final       MoodsPostActivity activity;
	final       File              file;

	public LocalAudioPlayClickListener(MoodsPostActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void onClick(View view) {

		// This is an identity comparison, so it holds only while the activity keeps using the same
		// drawable instances.
		if (view.getBackground() == activity.audioPlayDrawable) {
			if (CallScreenActivity.isActive || NCEPhoneCallReceiver.resumePending) {
				SnackBarManager.show(activity.parent, StringUtils.getString(R.string.call_in_progress));
				boolean isActive = CallScreenActivity.isActive;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(activity.audioPauseDrawable);
				} else {
					view.setBackgroundDrawable(activity.audioPauseDrawable);
				}
				// Resume is chosen only when a paused player with a known duration and a saved
				// seek position exists. For example, a player paused at 4000 ms of 9000 resumes,
				// while a seek position of 0 starts playAudio on the file's absolute path.
				if (activity.mediaPlayer != null && !activity.mediaPlayer.isPlaying() && activity.mediaPlayer.getDuration() > 0 && activity.audioSeekPosition > 0) {
					activity.resumeAudio();
					new StringBuilder("resume duration : ").append(activity.mediaPlayer.getDuration());
				} else {
					activity.playAudio(file.getAbsolutePath());
					new StringBuilder("play currentPos : ").append(activity.mediaPlayer.getCurrentPosition());
				}
			}
		} else {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(activity.audioPlayDrawable);
			} else {
				view.setBackgroundDrawable(activity.audioPlayDrawable);
			}
			activity.pauseAudio();
		}
	}
}
