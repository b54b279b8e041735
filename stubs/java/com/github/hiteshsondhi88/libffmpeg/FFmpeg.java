// Stand-in for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid): the served library installs a
// device (ARM/x86 Android) ffmpeg binary and native helper that cannot load on this host, so here the
// binary is never available: loadBinary reports failure and execute reports failure as the library does
// when the binary is not installed.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFmpeg {

    private static FFmpeg instance;

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (handler != null) {
            handler.onStart();
            handler.onFailure();
            handler.onFinish();
        }
    }

    public void execute(String[] command, FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (handler != null) {
            handler.onStart();
            handler.onFailure("ffmpeg binary not available on this host");
            handler.onFinish();
        }
    }
}
