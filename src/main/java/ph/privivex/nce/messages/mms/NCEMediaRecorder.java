/*
 * Records mono 16-bit PCM at 8000 Hz into memory, then turns it into an audio file for a message
 * or a greeting. startRecording opens an AudioRecord through initAudioRecord and starts a
 * background thread that copies samples into pcmBuffer while the static MMSAudioDialog.recording
 * flag is true. stopRecording clears that flag, waits for the thread, and passes the normalized
 * buffer to AACEncoder before AACToMP4 converts the result into the final file. Greetings get
 * start and end tones placed around the recording. The dialog's mode picks the output directory
 * and the file name.
 */
package ph.privivex.nce.messages.mms;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.utils.Common;

public class NCEMediaRecorder {

    public static final String TAG = NCEMediaRecorder.class.getSimpleName();

    /**
     * Static, so it holds the directory chosen by the most recently constructed recorder, for
     * every instance.
     */
    public static String outputDirectory;

    /**
     * Also static; each constructor overwrites it for all instances.
     */
    private static int audioSource = 0;

    private final double SQRT_2 = 1.4142135624;
    private File outputFile;
    MMSAudioDialog dialog;
    Handler handler = new Handler();
    ByteArrayOutputStream pcmBuffer;
    AudioRecord audioRecord = null;
    private int bufferBytes;
    private int frameSamples;
    private AACEncoder encoder;
    Thread recordingThread = null;

    private String aacFilePath, mp4FilePath;

    /**
     * Bytes per read, that is, up to 512 samples.
     */
    int readSize = 1024;
    /**
     * Largest absolute sample of the last block read, written by the recording thread.
     */
    int peakLevel = 0;

    // Copies recorded PCM samples into the buffer while tracking the peak amplitude
    void writeAudioDataToBuffer() {
        byte[] data = new byte[readSize];
        while (MMSAudioDialog.recording) {
            // A negative read result counts as 0 bytes, so that round writes nothing and sets the
            // peak to 0.
            int count = Math.max(audioRecord.read(data, 0, readSize), 0);
            int pad = count % 2;
            int max = 0;
            try {
                for (int i = 0; i < count - pad; i += 2) {
                    pcmBuffer.write(data[i]);
                    pcmBuffer.write(data[i + 1]);
                    // Samples are little-endian: low byte 0x34 with high byte 0x12 gives 4660;
                    // high byte 0xFF with low byte 0x00 gives -256, counted as 256.
                    int val = Math.abs((data[i + 1] << 8) + (data[i] & 0xff));
                    max = (val > max) ? val : max;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            peakLevel = max;
        }
    }

    public NCEMediaRecorder(MMSAudioDialog d) {
        dialog = d;

        this.encoder = new AACEncoder();

        // Message mode picks the audio directory; any other mode picks the greetings directory.
        if (dialog.mode == MMSAudioDialog.modeMessage) {
            this.outputDirectory = Constants.audioDir;
        } else {
            this.outputDirectory = Constants.greetingsDir;
        }

        // Newer API levels use the voice-communication source, except on models whose name has the
        // first listed prefix. Those models and older ones use the uplink source for the second
        // listed prefix and the default source otherwise.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !Build.MODEL.toUpperCase().startsWith("SM-N900")) {
            this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            if (Build.MODEL.toUpperCase().startsWith("GT-I9100")) {
                this.audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
            } else {
                this.audioSource = MediaRecorder.AudioSource.DEFAULT;
            }
        }
    }

    /**
     * Tries each format and rate pair (here only 16-bit at 8000 Hz) and returns true for the first
     * AudioRecord that reaches STATE_INITIALIZED, releasing any that does not. Returns false when
     * none worked, printing the last exception if one was thrown.
     */
    final boolean initAudioRecord() {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int[] mAudioFormats = new int[]{AudioFormat.ENCODING_PCM_16BIT};

        // Create a new AudioRecord instance
        Exception eee = null;
        for (int i = 0; i <= mAudioFormats.length - 1; ++i) {
            int audioFormat = mAudioFormats[i];
            int[] mSampleRates = new int[]{8000};
            for (int j = 0; j <= mSampleRates.length - 1; ++j) {
                int SampleRate = mSampleRates[j];
                try {
                    // bit depth, 16 bits per sample!
                    int bitsPerSample = 16;
                    frameSamples = 960;
                    // 960 × 2 × 16 × 1 / 8 = 3840 bytes, twice the 1920 bytes that 960 mono 16-bit
                    // samples fill.
                    bufferBytes = frameSamples * 2 * bitsPerSample * 1
                            / 8;
                    // mono is * 1, stereo is * 2
                    int minBufferSize = AudioRecord.getMinBufferSize(SampleRate,
                            channelConfig, audioFormat);
                    StringBuilder d = new StringBuilder();
                    d.append("Original buffer size:: ").append(Integer.toString(bufferBytes));
                    // When the platform minimum exceeds 3840 and the model name lacks the listed
                    // string, the buffer is raised to that minimum and frameSamples becomes a
                    // quarter of it; for example, 4096 bytes gives 1024 samples.
                    if (bufferBytes < minBufferSize && !Build.MODEL.contains("I9100")) {
                        // Increase buffer size to the allowed minimum (i.e. it suggested a bigger
                        // amount)
                        bufferBytes = minBufferSize;
                        // We also need to increase the frameSamples.
                        frameSamples = bufferBytes / 4;
                        d = new StringBuilder();
                        d.append("Increase buffer size:: ").append(Integer.toString(bufferBytes));
                    }
                    d = new StringBuilder();
                    d.append("Sampling rate:: ").append(SampleRate).append(" Buffer:: ").append(bufferBytes);
                    audioRecord = new AudioRecord(audioSource,
                            SampleRate, channelConfig, audioFormat, bufferBytes);
                    // If we've made it this far, everything was ok!
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        return true;
                    }
                    audioRecord.release();
                    audioRecord = null;
                } catch (Exception e) {
                    eee = e;
                }
            }
        }
        if (eee != null) {
            eee.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the microphone and copies its samples into pcmBuffer on a thread of its own until
     * stopRecording. recording stays false when no recorder could be opened.
     */
    public final void startRecording() {
        // A second call while recording is ignored.
        if (MMSAudioDialog.recording) {
            return;
        }
        if (!initAudioRecord()) {
            MMSAudioDialog.recording = false;
            return;
        }
        // A fresh buffer on each start, so earlier audio is never mixed into the new take.
        pcmBuffer = new ByteArrayOutputStream();
        peakLevel = 0;
        audioRecord.startRecording();
        // The flag must be true before the thread starts, or its read loop would exit at once.
        MMSAudioDialog.recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writeAudioDataToBuffer();
                } catch (RuntimeException e) {
                    // A failed read ends the thread.
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    public final void stopRecording() {
        // Clearing the shared flag first lets the thread's loop finish its current read and exit;
        // join then waits, so every byte is in pcmBuffer before it is read below.
        MMSAudioDialog.recording = false;
        // Nothing happens here unless a recorder is open, so stop without a successful start does
        // nothing.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            if (recordingThread != null) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            recordingThread = null;
            byte[] buffer = pcmBuffer.toByteArray();
            // 20480 bytes are 10240 samples, 1.28 seconds at 8000 Hz; shorter takes produce no
            // file, and outputFile keeps whatever it held before.
            if (buffer.length >= 20480) {
                aacFilePath = outputDirectory + "Acme_VOX_" + Common.getInstance().generateFileId() + ".aac";
                if (dialog.mode == MMSAudioDialog.modeMessage) {
                    mp4FilePath = this.outputDirectory + "Acme_VOX_" + Common.getInstance().generateFileId() + ".mp4";
                } else {
                    // Greetings always reuse one fixed name, so each new greeting replaces the
                    // previous temporary file.
                    mp4FilePath = outputDirectory + "greetings_temp.m4a";
                }
                // The encoder is set up for the AAC path here and closed with uninit after its
                // single encode call.
                encoder.init(98304, 1, 8000, 16, aacFilePath);
                AACToMP4 converter = new AACToMP4();
                if (dialog.mode == MMSAudioDialog.modeGreetings) {
                    // Both tone resources are read whole into byte arrays, and the streams are
                    // closed in finally whatever the result of the reads.
                    InputStream istream1 = VoopeeApplication.getAppContext().getResources().openRawResource(VoopeeApplication.getAppContext().getResources().getIdentifier("raw/voopee_vm_greeting_start_tone", "raw", VoopeeApplication.getAppContext().getPackageName()));
                    InputStream istream2 = VoopeeApplication.getAppContext().getResources().openRawResource(VoopeeApplication.getAppContext().getResources().getIdentifier("raw/voopee_vm_greeting_end_tone", "raw", VoopeeApplication.getAppContext().getPackageName()));
                    byte[] istream1data = null;
                    byte[] istream2data = null;
                    try {
                        istream1data = AACToMP4.readStream(istream1);
                        istream2data = AACToMP4.readStream(istream2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            istream1.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            istream2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    byte[] data = buffer;
                    data = normalize(data);
                    // Layout of combined: start tone, then the normalized recording, then the end
                    // tone, copied back to back.
                    byte[] combined = new byte[data.length + istream1data.length + istream2data.length];
                    System.arraycopy(istream1data, 0, combined, 0, istream1data.length);
                    System.arraycopy(data, 0, combined, istream1data.length, data.length);
                    System.arraycopy(istream2data, 0, combined, istream1data.length + data.length, istream2data.length);
                    encoder.encode(combined);
                } else {
                    // Message mode encodes only the normalized recording; pcmBuffer still holds
                    // the same bytes as buffer.
                    encoder.encode(normalize(pcmBuffer.toByteArray()));
                }
                encoder.uninit();

                try {
                    AACToMP4 c = new AACToMP4();
                    // The AAC file is converted into mp4FilePath, which becomes outputFile, and
                    // the intermediate AAC file is deleted; on IOException outputFile is left
                    // unchanged.
                    c.convert(HalfPriceAndroidClientActivity.getInstance(), aacFilePath, mp4FilePath);
                    outputFile = new File(mp4FilePath);
                    new File(aacFilePath).delete();
                    StringBuilder result = new StringBuilder().append(mp4FilePath).append(" created");
                    c = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The buffer is closed and dropped whether or not a file was made.
            if (pcmBuffer != null) {
                try {
                    pcmBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pcmBuffer = null;
            }
        }
    }

    public final File getOutputFile() {
        if (outputFile != null) return outputFile;
        return null;
    }

    /**
     * Deletes the file from disk but keeps the reference, so getOutputFile still returns it.
     */
    public final void deleteOutputFile() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }


    /**
     * Scales every 16-bit little-endian sample by one factor derived from the peak: 32767 / max
     * with integer division, halved, then clamped to 1.0 through 10.0. For example, a peak of 8000
     * gives 4 × 0.5 = 2.0; a peak of 1000 gives 32 × 0.5 = 16, clamped to 10; a peak of 20000
     * gives 0.5, raised to 1.0, so the samples stay unchanged. Because the division floors, a
     * boosted peak never exceeds 16383.
     */
    private static byte[] normalize(byte[] in) {
        int bytes_read = in.length;
        int pad = bytes_read % 2;
        int max = 0;
        long sum = 0;
        for (int i = 0; i < bytes_read - pad; i += 2) {
            int val = (in[i] & 0xff) | (in[i + 1] << 8);
            val = Math.abs(val);
            sum += val * val;
            max = (val > max) ? val : max;
        }
        // Divides by the sample count, which stays above zero because callers pass at least 20480
        // bytes.
        sum /= bytes_read / 2;
        sum = (long) Math.sqrt(sum);

        double mult = 1.0;
        // A peak of 0 or 1 keeps the factor at 1.0.
        if (max > 1) {
            mult = (Short.MAX_VALUE / max) * 0.5;
            if (mult < 1.0) {
                mult = 1.0;
            } else if (mult > 10.0) {
                mult = 10.0;
            }
        }

        // An odd trailing input byte is not copied and stays 0 in out.
        byte[] out = new byte[bytes_read];
        for (int i = 0; i < bytes_read - pad; i += 2) {
            int val = (in[i] & 0xff) | (in[i + 1] << 8);
            // The compound assignment truncates the double product back to int; for example, -3 ×
            // 2.5 gives -7.
            val *= mult;
            out[i] = (byte) (val);
            out[i + 1] = (byte) (val >> 8);
        }
        return out;
    }
}
