/*
 * Plays one YouTube video, chosen by id, in its own activity using the YouTube Android Player API.
 * onCreate reads the id from the launching intent, binds the player view and starts initialization
 * with this activity as the listener. On success the video is cued and played, unless the player
 * restored its own state.
 */
package ph.privivex.nce.moods.view.activity;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import ph.privivex.nce.R;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    String videoId;

    @BindView(R.id.youtube_view)
    YouTubePlayerView youTubePlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        // bind must follow setContentView so the generated binding can find youtube_view in the
        // inflated layout.
        ButterKnife.bind(this);

        if (getIntent() != null) {
            // If the videoId extra is absent, videoId stays null, and that null is what reaches
            // cueVideo later.
            videoId = getIntent().getStringExtra("videoId");
        }

        new StringBuilder("videoId :: ").append(videoId);

        // Validate the developer key, then initialize the player view with this listener
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public final void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        // restored is true when the player comes back from saved state. In that case the player
        // keeps its current video and is not cued again.
        if (!restored) {
            youTubePlayer.cueVideo(videoId);
            youTubePlayer.play();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
    }
}
