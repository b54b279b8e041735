/*
 * Turns raw PCM chunks into an ADTS stream of AAC-LC frames on disk. The codec, output stream and
 * timing state are fields shared by init, encode and uninit, so the calls must come in that order.
 * Encode queues input and drains finished frames after each buffer. After a failed init, encode
 * and uninit write no frames.
 */
package ph.privivex.nce.messages.mms;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM into an AAC (ADTS) file with the platform's AAC encoder: init opens the file,
 * encode takes the PCM of the recording, uninit flushes and closes.
 */
public class AACEncoder {

    private static final String TAG = AACEncoder.class.getSimpleName();
    /**
     * The ADTS sampling-frequency table in index order. writeAdtsHeader writes a rate's index and
     * AACToMP4 reads it back, so the order must not change.
     */
    static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350};

    private MediaCodec codec;
    private FileOutputStream out;
    private int sampleRate;
    private int channels;
    private long presentationUs;
    private int bytesPerSecond;
    private String outputPath;
    private boolean writeFailed;

    public final void init(int bitRate, int channels, int sampleRate, int bitsPerSample, String outputPath) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Example: 44100 Hz mono 16-bit gives 88200 bytes per second, used to turn input byte
        // counts into timestamps.
        this.bytesPerSecond = sampleRate * channels * bitsPerSample / 8;
        this.presentationUs = 0;
        this.outputPath = outputPath;
        this.writeFailed = false;
        try {
            out = new FileOutputStream(outputPath);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (IOException | RuntimeException e) {
            // If the file opened but the codec failed, the stream stays open while the codec is
            // null, so encode returns at once.
            Log.e(TAG, "AAC encoder not ready", e);
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }
    }

    public final void encode(byte[] pcm) {
        if (codec == null || pcm == null) {
            return;
        }
        int offset = 0;
        while (offset < pcm.length && !writeFailed) {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int length = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, length);
                codec.queueInputBuffer(index, 0, length, presentationUs, 0);
                // Timestamps follow the bytes queued: 4096 bytes at 88200 bytes per second advance
                // it by 46439 µs, after integer division.
                presentationUs += 1000000L * length / bytesPerSecond;
                offset += length;
            }
            drain(false);
        }
    }

    public final void uninit() {
        if (codec != null) {
            // If no input buffer frees within 10 ms, no end-of-stream flag is queued, and
            // drain(true) ends only when its tries run out.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            codec.stop();
            codec.release();
            codec = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
        // A frame that could not be written leaves the file incomplete. It is deleted, so the
        // caller's conversion finds no file and no recording is made from it.
        if (writeFailed) {
            new File(outputPath).delete();
        }
    }

    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // At most 100 dequeues per call. Without end of stream, the first empty wait returns so
        // encode can queue more input. At end of stream, empty waits are retried until the end
        // flag comes out.
        for (int tries = 0; tries < 100; tries++) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                continue;
            }
            if (index < 0) {
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size + 7];
                writeAdtsHeader(frame, frame.length);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                try {
                    out.write(frame);
                } catch (IOException e) {
                    Log.e(TAG, "AAC frame not written", e);
                    writeFailed = true;
                }
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /** The 7-byte ADTS header of one AAC-LC frame of the given length. */
    private void writeAdtsHeader(byte[] frame, int length) {
        // A rate not in the table falls back to index 11, the 8000 Hz entry.
        int frequencyIndex = 11;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                frequencyIndex = i;
            }
        }
        int profile = 2;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // Example, 44100 Hz mono: 0x40 for LC, plus 0x10 for index 4, plus 0 for the high channel
        // bit, gives 0x50.
        frame[2] = (byte) (((profile - 1) << 6) + (frequencyIndex << 2) + (channels >> 2));
        // The 13-bit frame length, header included, spans bytes 3 to 5. For 371 its top 2 bits
        // here are 0, byte 4 is 46 and byte 5 gets 3 in its top 3 bits.
        frame[3] = (byte) (((channels & 3) << 6) + (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        // The trailing ones set buffer fullness to 0x7FF, and the low 2 bits of byte 6 say one raw
        // block per frame.
        frame[5] = (byte) (((length & 7) << 5) + 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
