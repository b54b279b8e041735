/*
 * Drives one play/stop button for a single audio file through an Android MediaPlayer. The button's
 * icon resource id doubles as the play state. The click listener reads it to decide between
 * starting and stopping, and stopPlayback and the player's completion and error callbacks set it
 * back to the play icon. Audio focus is requested from the SIP service's AudioManager once
 * playback starts, and it is given up on a click to stop, on completion or on error. release frees
 * the player, after which isPlaying reports false.
 */
package ph.privivex.nce.messages.mms;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;

import ph.privivex.nce.R;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sip.SipManager;

public class NCEMediaPlayer {

    public static final String TAG = NCEMediaPlayer.class.getSimpleName();

    private ImageButton playButton;
    /**
     * Current icon on playButton; comparing it with the play drawable is how the click listener
     * knows whether playback is running.
     */
    private int iconResId = 0;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private File audioFile;
    AudioManager audioManager;

    public NCEMediaPlayer(ImageButton playButton, File audioFile) {
        this.playButton = playButton;
        this.audioFile = audioFile;
        this.audioManager = SipManager.getInstance().getHalfPriceService().getAudioManager();
        this.iconResId = R.drawable.voopee_ic_voopee_ic_play_001;
        playButton.setImageResource(iconResId);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (iconResId == R.drawable.voopee_ic_voopee_ic_play_001) {
                    // Playback is refused while the call screen is active or a call resume is
                    // pending; only a message is shown.
                    if (CallScreenActivity.isActive || NCEPhoneCallReceiver.resumePending) {
                        SnackBarManager.show(playButton.getRootView(), R.string.secure_stop_playback);
                    } else {
                        // When the player is already playing or there is no file, nothing is
                        // started, yet the icon still switches to stop so the next click stops.
                        if (mediaPlayer.isPlaying() || audioFile == null) {
                            // doing nothing
                        } else {
                            // A failed prepare returns here and leaves the play icon and the
                            // screen flag untouched.
                            if (!startPlayback()) {
                                return;
                            }
                        }
                        iconResId = R.drawable.voopee_ic_voopee_ic_stop_001;
                        playButton.setImageResource(iconResId);
                        playButton.setKeepScreenOn(true);
                    }
                } else {
                    // stopPlayback only resets the icon and stops the player, so focus is
                    // abandoned here to pair with the request made in startPlayback.
                    stopPlayback();
                    audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                }
            }
        });
    }

    /**
     * Restarts from a clean state on each call: stop if running, reset to idle, then set the file
     * path and prepare synchronously. Returns false only when setting the data source or preparing
     * throws IOException.
     */
    public final boolean startPlayback() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset returns the player to the idle state that setDataSource requires, since a
            // player that already played a file would reject a new source otherwise.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioFile.getPath());
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    iconResId = R.drawable.voopee_ic_voopee_ic_play_001;
                    playButton.setImageResource(iconResId);
                    playButton.setKeepScreenOn(false);
                    SipManager.getInstance().getHalfPriceService().getAudioManager().abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ERROR CODE: ").append(what).append(" EXTRA: ").append(extra);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called; the play icon is restored and audio focus given up here instead.
                    iconResId = R.drawable.voopee_ic_voopee_ic_play_001;
                    playButton.setImageResource(iconResId);
                    playButton.setKeepScreenOn(false);
                    SipManager.getInstance().getHalfPriceService().getAudioManager().abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener);
                    return true;
                }
            });
            mediaPlayer.start();
            // Focus is requested only after start, with the stream type chosen by the service's
            // current audio route.
            audioManager.requestAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener, SipManager.getInstance().getHalfPriceService().audioRouteType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (IOException e) {
            String msg = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Resets the icon and the screen flag even when nothing is playing; any exception from stop is
     * swallowed, and true is always returned.
     */
    public final boolean stopPlayback() {
        try {
            iconResId = R.drawable.voopee_ic_voopee_ic_play_001;
            playButton.setImageResource(iconResId);
            playButton.setKeepScreenOn(false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return true;
    }

    /**
     * Nulls the field after releasing it, so repeat calls skip the release; always returns true.
     */
    public final boolean release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return true;
    }

    public final boolean isPlaying() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
