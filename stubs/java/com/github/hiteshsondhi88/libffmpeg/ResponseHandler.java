// Stand-in for FFmpegAndroid's ResponseHandler (see FFmpeg): the start/finish callbacks of every handler.
package com.github.hiteshsondhi88.libffmpeg;

interface ResponseHandler {

    void onStart();

    void onFinish();
}
