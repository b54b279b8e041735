// Plain stand-in for the unserved YouTube Android Player API (not rebuilt): why a player could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** No YouTube player service on this device. */
    SERVICE_MISSING
}
