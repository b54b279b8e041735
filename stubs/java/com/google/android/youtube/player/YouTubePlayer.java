// Plain stand-in for the unserved YouTube Android Player API (not rebuilt): the player and its initialization callbacks.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String videoId);

    void play();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        default void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {
        }
    }
}
