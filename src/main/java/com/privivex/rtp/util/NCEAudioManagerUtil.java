package com.privivex.rtp.util;

import android.media.AudioManager;

import com.privivex.rtp.NCERtpInjector;

/**
 * Sets the audio manager's mode (normal, ringtone, in call, in communication).
 */
public final class NCEAudioManagerUtil {

    private NCEAudioManagerUtil() {
    }

    public static void setAudioMode(int mode) {
        AudioManager audioManager = NCERtpInjector.getAudioManager();
        if (audioManager != null && audioManager.getMode() != mode) {
            audioManager.setMode(mode);
        }
    }
}
