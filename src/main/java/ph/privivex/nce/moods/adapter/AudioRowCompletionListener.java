/*
 * Finishes a row's playback when the media player reaches the end of a clip. It fills the seek
 * bar, writes the final time, stops the adapter's audio and clears its playing id and position.
 * After a one-second timer on the io scheduler, it refreshes the row on the main thread.
 */
package ph.privivex.nce.moods.adapter;

import android.media.MediaPlayer;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ph.privivex.nce.utils.Common;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class AudioRowCompletionListener implements MediaPlayer.OnCompletionListener {
    final MoodsPostsAdapter adapter;
    final View progressView;
    final SeekBar seekBar;
    final TextView timeView;
    
    AudioRowCompletionListener(final MoodsPostsAdapter moodsPostsAdapter, final SeekBar seekBar, final TextView timeView, final View progressView) {
        this.adapter = moodsPostsAdapter;
        this.seekBar = seekBar;
        this.timeView = timeView;
        this.progressView = progressView;
    }
    
    @Override
    @RequiresApi(api = 16)
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Setting progress to getMax shows the bar as complete, whatever value the last progress
        // update left.
        this.seekBar.setProgress(this.seekBar.getMax());
        // Shown times are capped at one minute. A 75000 ms clip gives 75 seconds and shows 01:00,
        // while 42000 ms gives 42 and shows 00: followed by Common.formatTwoDigits(42).
        if (mediaPlayer.getDuration() / 1000 > 59) {
            this.timeView.setText("01:00");
        }
        else {
            Common.getInstance();
            this.timeView.setText("00:" + Common.formatTwoDigits(mediaPlayer.getDuration() / 1000));
        }
        this.adapter.stopAudio(false);
        this.adapter.playingAudioId = "";
        this.adapter.audioPosition = 0;
        // Stored in audioSubscription so AudioPlayRunnable can cancel it if another clip starts first. The
        // callback passes progressView to refreshAudioRow.
        this.adapter.audioSubscription = Observable.timer(1L, TimeUnit.SECONDS).onBackpressureDrop().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(final Object o) {
                AudioRowCompletionListener.this.adapter.refreshAudioRow(AudioRowCompletionListener.this.progressView);
            }
        });
    }
}
