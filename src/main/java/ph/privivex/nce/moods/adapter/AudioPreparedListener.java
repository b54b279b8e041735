/*
 * Runs when the adapter's media player finishes preparing a clip for the row at position. It
 * records that position on the adapter, sizes the row's seek bar, and starts the adapter's
 * progress updates for the row's seek bar and time view.
 */
package ph.privivex.nce.moods.adapter;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    final MoodsPostsAdapter adapter;
    final int position;
    final SeekBar seekBar;
    final TextView timeView;
    
    AudioPreparedListener(final MoodsPostsAdapter moodsPostsAdapter, final int position, final SeekBar seekBar, final TextView timeView) {
        this.adapter = moodsPostsAdapter;
        this.position = position;
        this.seekBar = seekBar;
        this.timeView = timeView;
    }
    
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Duration is in milliseconds, so dividing by 100 gives tenths of a second; a 30000 ms
        // clip gives a maximum of 300.
        final int maxTenths = mediaPlayer.getDuration() / 100;
        this.adapter.audioItemPosition = this.position;
        this.seekBar.setMax(maxTenths);
        final int progressSeconds = mediaPlayer.getCurrentPosition() / 1000;
        this.seekBar.setProgress(progressSeconds);
        // Kept on the adapter so AudioPlayRunnable can cancel it when another clip starts.
        this.adapter.progressSubscription = this.adapter.startProgressUpdates(mediaPlayer, this.seekBar, this.timeView);
    }
}
