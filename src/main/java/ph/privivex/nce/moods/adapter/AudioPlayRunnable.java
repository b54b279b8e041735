/*
 * Switches the adapter's shared audio player to a new clip. If the player is already playing, it
 * is stopped and the adapter's progress and audio subscriptions are cancelled and cleared. The
 * player is then reset, pointed at audioUrl, prepared synchronously and started. Any exception
 * from these steps is printed and swallowed, so the caller sees no failure.
 */
package ph.privivex.nce.moods.adapter;

class AudioPlayRunnable implements Runnable {
    final MoodsPostsAdapter adapter;
    final String audioUrl;
    
    AudioPlayRunnable(final MoodsPostsAdapter moodsPostsAdapter, final String audioUrl) {
        this.adapter = moodsPostsAdapter;
        this.audioUrl = audioUrl;
    }
    
    @Override
    public void run() {
        try {
            if (this.adapter.audioPlayer != null && this.adapter.audioPlayer.isPlaying()) {
                this.adapter.audioPlayer.stop();
                if (this.adapter.progressSubscription != null && !this.adapter.progressSubscription.isUnsubscribed()) {
                    this.adapter.progressSubscription.unsubscribe();
                    this.adapter.progressSubscription = null;
                }
                if (this.adapter.audioSubscription != null && !this.adapter.audioSubscription.isUnsubscribed()) {
                    this.adapter.audioSubscription.unsubscribe();
                    this.adapter.audioSubscription = null;
                }
            }
            // reset must come before setDataSource, since a MediaPlayer only accepts a new data
            // source in its idle state.
            this.adapter.audioPlayer.reset();
            this.adapter.audioPlayer.setDataSource(this.audioUrl);
            this.adapter.audioPlayer.prepare();
            this.adapter.audioPlayer.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
