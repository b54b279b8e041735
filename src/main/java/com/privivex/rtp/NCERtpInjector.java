package com.privivex.rtp;

import android.content.Context;
import android.media.AudioManager;

/**
 * Gives the RTP package the application context (for the audio manager) once, at start-up.
 */
public final class NCERtpInjector {
    private static Context context;

    private NCERtpInjector() {
    }

    public static void init(Context appContext) {
        context = appContext != null ? appContext.getApplicationContext() != null
                ? appContext.getApplicationContext() : appContext : null;
    }

    public static Context getContext() {
        return context;
    }

    public static AudioManager getAudioManager() {
        return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }
}
