/*
 * Reads a whole ADTS file into memory and takes the rate and channels from its first header. Each
 * frame's payload becomes one sample of a single MP4 audio track. MediaMuxer state and argument
 * errors come out as IOException, and once created the muxer is released in every case.
 */
package ph.privivex.nce.messages.mms;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Puts the AAC (ADTS) file of a recording into an MP4 file, the form voice clips are sent in.
 */
public class AACToMP4 {

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Takes the AAC frames of the ADTS file (as AACEncoder writes it: 7-byte headers, no CRC) one
     * by one into the MP4's audio track, each 1024 samples long.
     */
    public final void convert(Context context, String aacPath, String mp4Path) throws IOException {
        FileInputStream in = new FileInputStream(aacPath);
        byte[] adts;
        try {
            adts = readStream(in);
        } finally {
            in.close();
        }
        if (adts.length < 7) {
            throw new IOException("no audio in " + aacPath);
        }
        // Only the first header is read, so every frame is taken to share its rate and channels.
        int rateIndex = (adts[2] >> 2) & 0xF;
        int channels = ((adts[2] & 1) << 2) | ((adts[3] & 0xC0) >> 6);
        int sampleRate = AACEncoder.SAMPLE_RATES[rateIndex];
        // For 44100 Hz mono, which is index 4 with one channel, the two csd-0 bytes come to 0x12
        // and 0x08.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        // AudioSpecificConfig: AAC-LC (2), the rate index, the channels
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (0x10 | (rateIndex >> 1)),
                (byte) (((rateIndex & 1) << 7) | (channels << 3))}));
        MediaMuxer muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            int track = muxer.addTrack(format);
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long frames = 0;
            int at = 0;
            while (at + 7 <= adts.length) {
                // The 13-bit length includes the 7-byte header, as AACEncoder writes it.
                int length = ((adts[at + 3] & 3) << 11) | ((adts[at + 4] & 0xFF) << 3) | ((adts[at + 5] & 0xE0) >> 5);
                // A zero, header-only or overrunning length ends the loop, so a cut-off last frame
                // is dropped and the earlier frames are kept.
                if (length <= 7 || at + length > adts.length) {
                    break;
                }
                // Each frame holds 1024 samples, so at 44100 Hz frame 1 starts at 23219 µs and
                // frame 2 at 46439 µs, from integer division by the rate.
                info.set(0, length - 7, frames++ * 1024L * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(track, ByteBuffer.wrap(adts, at + 7, length - 7).slice(), info);
                at += length;
            }
            muxer.stop();
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("conversion of " + aacPath + " failed", e);
        } finally {
            muxer.release();
        }
    }
}
