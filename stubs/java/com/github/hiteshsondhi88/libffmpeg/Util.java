// Stand-in for FFmpegAndroid's Util (see FFmpeg): the served class is package-private, so its
// destroyProcess is given here, ending the ffmpeg process it is handed, if there is one.
package com.github.hiteshsondhi88.libffmpeg;

public class Util {

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
