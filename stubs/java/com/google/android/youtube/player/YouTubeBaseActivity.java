// Plain stand-in for the unserved YouTube Android Player API (not rebuilt): the activity base that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
