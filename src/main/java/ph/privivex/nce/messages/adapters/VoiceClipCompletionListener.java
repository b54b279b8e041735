/*
 * Runs when a voice clip finishes playing. Through the SIP service, when present, it restores the
 * audio mode, abandons audio focus, and releases the proximity lock and sensor listener. It then
 * resets the play button, refreshes the adapter, stops its progress callbacks and clears the
 * static playing id and time.
 */
package ph.privivex.nce.messages.adapters;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManager;

class VoiceClipCompletionListener implements MediaPlayer.OnCompletionListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ ImageButton playStopButton;

    VoiceClipCompletionListener(final ThreadAdapter adapter, final ImageButton playStopButton) {
        this.adapter = adapter;
        this.playStopButton = playStopButton;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The audio mode is left alone while CallScreenActivity is active.
        if (!(SipManager.getInstance() == null || SipManager.getInstance().getHalfPriceService() == null || CallScreenActivity.isActive)) {
            SipManager.getInstance().getHalfPriceService().restoreAudioMode();
        }
        ((AudioManager) (SipManager.getInstance() == null || SipManager.getInstance().getHalfPriceService() == null ? VoopeeApplication.getAppContext().getSystemService("audio") : SipManager.getInstance().getHalfPriceService().getAudioManager())).abandonAudioFocus(SipManager.getInstance() == null || SipManager.getInstance().getHalfPriceService() == null ? null : SipManager.getInstance().getHalfPriceService().audioFocusChangeListener);
        this.playStopButton.setBackgroundDrawable(this.adapter.idleBackground);
        this.playStopButton.setKeepScreenOn(false);
        if (!(SipManager.getInstance() == null || SipManager.getInstance().getHalfPriceService() == null)) {
            SipManager.getInstance().getHalfPriceService().releaseProximityLock();
            SipManager.getInstance().getHalfPriceService().unregisterSensorListener();
        }
        this.adapter.notifyDataSetChanged();
        this.playStopButton.setKeepScreenOn(false);
        // Removes pending progress updates so the finished clip's time stops changing.
        this.adapter.progressHandler.removeCallbacks(this.adapter.progressRunnable);
        // Empty strings, not null, mark that no clip is playing.
        ThreadAdapter.playingMessageId = "";
        ThreadAdapter.playingTimeText = "";
    }
}
