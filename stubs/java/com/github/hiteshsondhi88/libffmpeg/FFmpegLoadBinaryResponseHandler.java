// Stand-in for FFmpegAndroid's FFmpegLoadBinaryResponseHandler (see FFmpeg).
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {

    void onFailure();

    void onSuccess();
}
