/*
 * Toggles playback of a post's audio from the play/pause button, reading the state from the
 * button's background. The play drawable starts or resumes playback, and any other background
 * pauses it. Unlike the local-file listener, it does no active-call check before playing.
 */
package ph.privivex.nce.moods.view.activity;

import android.net.Uri;
import android.os.Build;
import android.view.View;

import ph.privivex.nce.sip.SettingsProvider;

class PostAudioPlayClickListener implements View.OnClickListener {


	final MoodsPostActivity activity;
	final String            mediaPath;

	PostAudioPlayClickListener(MoodsPostActivity activity, String mediaPath) {
		this.activity = activity;
		this.mediaPath = mediaPath;
	}

	@Override
	public void onClick(View view) {

		if (view.getBackground() == activity.audioPlayDrawable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(activity.audioPauseDrawable);
			} else {
				view.setBackgroundDrawable(activity.audioPauseDrawable);
			}

			// Resume needs a paused player with a known duration and a saved seek position above
			// 0; otherwise playback starts from the source path.
			if (activity.mediaPlayer != null && !activity.mediaPlayer.isPlaying() && activity.mediaPlayer.getDuration() > 0 && activity.audioSeekPosition > 0) {
				activity.resumeAudio();
				new StringBuilder("resume currentPos : ").append(activity.mediaPlayer.getCurrentPosition());

			} else {
				// A path starting with a digit is joined to the DFS base URL with a slash. Any
				// other value is parsed as a URI and only its path part is played. mediaPath must
				// be non-empty, because its first character is read.
				activity.playAudio(Character.isDigit(mediaPath.charAt(0)) ? SettingsProvider.DFS_URL + "/" + mediaPath : Uri.parse(mediaPath).getPath());
				new StringBuilder("play currentPos : ").append(activity.mediaPlayer.getCurrentPosition());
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
