/*
 * A thread that paces itself to one 160-sample frame every 20 ms. For each frame it reads the
 * microphone, zero-fills short reads, and applies gain and mute. It sends the frame as one RTP
 * packet to the resolved remote address only while sending is on and holdRtp is off. The static
 * controls are read afresh each frame. current points at the running sender, so the static effect
 * setters can reach its live effects.
 */
package com.privivex.rtp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Records the microphone (8 kHz mono, 20 ms frames), encodes each frame in the negotiated
 * payload type and sends it as RTP to the other party. The static flags are the call's controls:
 * sending (media on), holdRtp (on hold: frames are not sent), muted (silence is sent), the gains,
 * and the three audio effects (echo canceller, noise suppressor, gain control).
 */
public class RtpStreamSender extends Thread {
    private static final String TAG = RtpStreamSender.class.getSimpleName();
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;
    private static final int FRAME_MILLIS = 20;

    /**
     * Frames are recorded, paced and timestamped whether or not this is on.
     */
    public static volatile boolean sending = false;
    public static volatile boolean holdRequested = false;
    public static volatile boolean holdRtp = false;
    /**
     * Muted frames are still sent, with every sample zero.
     */
    public static volatile boolean muted = false;
    public static volatile boolean released = true;
    /** Gain of the audio route (1 normal, 2 for a headset). */
    public static volatile double gain = 1.0d;
    /** Gain chosen on the call screen. */
    public static volatile double sendAmpFactor = 1.0d;
    /** Audio effect state: 0 not available, 1 off, 2 on. */
    public static int firstEffectMode = effectAvailable(0) ? 1 : 0;
    /**
     * Computed once when the class loads, from what the platform reports as available.
     */
    public static int secondEffectMode = effectAvailable(1) ? 1 : 0;
    public static int thirdEffectMode = effectAvailable(2) ? 1 : 0;

    /**
     * Set when run starts and cleared at its end only if no newer sender has replaced it.
     */
    private static RtpStreamSender current;

    private final DatagramSocket socket;
    private final String remoteHost;
    private final int remotePort;
    private final int payloadType;
    private final G726Codec codec = new G726Codec();
    private volatile boolean running = true;
    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;

    public RtpStreamSender(DatagramSocket socket, String remoteHost, int remotePort, int payloadType) {
        super("RtpStreamSender");
        this.socket = socket;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.payloadType = payloadType;
    }

    /** Whether frames can be encoded in this payload type (G.726-32, PCMU, PCMA). */
    public static boolean canEncode(int payloadType) {
        // These are the three types encode handles by name; its default branch treats any other
        // type as G.726.
        return payloadType == 2 || payloadType == 0 || payloadType == 8;
    }

    /**
     * Any Throwable from an availability check counts as not available, giving mode 0.
     */
    private static boolean effectAvailable(int which) {
        try {
            switch (which) {
                case 0:
                    return AcousticEchoCanceler.isAvailable();
                case 1:
                    return NoiseSuppressor.isAvailable();
                default:
                    return AutomaticGainControl.isAvailable();
            }
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setFirstEffectEnabled(boolean enabled) {
        // Mode 0 stays 0, so an unavailable effect is never marked on; the live effect of the
        // current sender, if any, is switched either way. The mode applies to recorders opened
        // later.
        if (firstEffectMode != 0) {
            firstEffectMode = enabled ? 2 : 1;
        }
        RtpStreamSender sender = current;
        if (sender != null && sender.echoCanceler != null) {
            sender.echoCanceler.setEnabled(enabled);
        }
    }

    public static void setSecondEffectEnabled(boolean enabled) {
        if (secondEffectMode != 0) {
            secondEffectMode = enabled ? 2 : 1;
        }
        RtpStreamSender sender = current;
        if (sender != null && sender.noiseSuppressor != null) {
            sender.noiseSuppressor.setEnabled(enabled);
        }
    }

    public static void setThirdEffectEnabled(boolean enabled) {
        if (thirdEffectMode != 0) {
            thirdEffectMode = enabled ? 2 : 1;
        }
        RtpStreamSender sender = current;
        if (sender != null && sender.gainControl != null) {
            sender.gainControl.setEnabled(enabled);
        }
    }

    public final void halt() {
        running = false;
        interrupt();
    }

    private void openRecorder() {
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 160 * 2 * 4 bytes, four frames, or the platform minimum if
            // that is larger.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, FRAME_SAMPLES * 2 * 4));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return;
            }
            // Effects attach to this recording's session; create may return null, which leaves
            // that effect absent while its mode is unchanged.
            int session = audioRecord.getAudioSessionId();
            if (firstEffectMode != 0) {
                echoCanceler = AcousticEchoCanceler.create(session);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(firstEffectMode == 2);
                }
            }
            if (secondEffectMode != 0) {
                noiseSuppressor = NoiseSuppressor.create(session);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(secondEffectMode == 2);
                }
            }
            if (thirdEffectMode != 0) {
                gainControl = AutomaticGainControl.create(session);
                if (gainControl != null) {
                    gainControl.setEnabled(thirdEffectMode == 2);
                }
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Log.e(TAG, "recorder", e);
            // On failure the recorder is released and left null, and run then sends silent frames.
            if (audioRecord != null) {
                audioRecord.release();
            }
            audioRecord = null;
        }
    }

    private void closeRecorder() {
        try {
            // Effects are released before the recorder they were created on.
            if (echoCanceler != null) {
                echoCanceler.release();
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
            }
            if (gainControl != null) {
                gainControl.release();
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "recorder", e);
        }
        audioRecord = null;
    }

    /**
     * PCMU and PCMA give 160 octets per frame, one per sample; G.726 packs two codewords per
     * octet, giving 80.
     */
    private byte[] encode(short[] frame) {
        switch (payloadType) {
            case 0: {
                byte[] out = new byte[frame.length];
                for (int i = 0; i < frame.length; i++) {
                    out[i] = G711.linearToUlaw(frame[i]);
                }
                return out;
            }
            case 8: {
                byte[] out = new byte[frame.length];
                for (int i = 0; i < frame.length; i++) {
                    out[i] = G711.linearToAlaw(frame[i]);
                }
                return out;
            }
            default:
                return codec.encode(frame, frame.length);
        }
    }

    @Override
    public void run() {
        // Published first, so the effect setters reach this sender as soon as it runs.
        current = this;
        InetAddress remote;
        try {
            // The name is resolved once; if that fails the thread ends before opening the
            // recorder.
            remote = InetAddress.getByName(remoteHost);
        } catch (IOException e) {
            Log.e(TAG, "remote " + remoteHost, e);
            return;
        }
        openRecorder();
        Random random = new Random();
        // Random starting SSRC, sequence and timestamp; the timestamp is kept as an unsigned
        // 32-bit value in a long.
        int ssrc = random.nextInt();
        int sequence = random.nextInt(0x10000);
        long timestamp = random.nextInt() & 0xFFFFFFFFL;
        short[] frame = new short[FRAME_SAMPLES];
        long next = System.currentTimeMillis();
        try {
            while (running && !socket.isClosed()) {
                int read = 0;
                if (audioRecord != null) {
                    read = audioRecord.read(frame, 0, FRAME_SAMPLES);
                }
                // A short or failed (negative) read leaves the rest of the frame zero; with no
                // recorder every frame is silence, yet pacing and timestamps continue.
                if (read < FRAME_SAMPLES) {
                    for (int i = Math.max(read, 0); i < FRAME_SAMPLES; i++) {
                        frame[i] = 0;
                    }
                }
                // With a headset gain of 2 and a screen factor of 1.5, a sample of 12000 becomes
                // 36000 and is clamped to 32767.
                double factor = gain * sendAmpFactor;
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    int value = muted ? 0 : (int) (frame[i] * factor);
                    frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                }
                // The sequence advances only for sent packets, while the timestamp advances 160
                // per frame, so after a hold the sequence numbers continue without a gap while the
                // timestamp jumps.
                if (sending && !holdRtp) {
                    byte[] packet = RtpPacket.build(payloadType, sequence, timestamp, ssrc, encode(frame));
                    try {
                        socket.send(new DatagramPacket(packet, packet.length, remote, remotePort));
                    } catch (IOException e) {
                        // A send error on a closed socket ends the loop; other errors are logged
                        // and the sequence still advances.
                        if (socket.isClosed()) {
                            break;
                        }
                        Log.e(TAG, "send", e);
                    }
                    sequence = (sequence + 1) & 0xFFFF;
                }
                timestamp = (timestamp + FRAME_SAMPLES) & 0xFFFFFFFFL;
                // The schedule is absolute, so small delays do not add up; more than 200 ms
                // behind, it restarts from now instead of sending a burst to catch up.
                next += FRAME_MILLIS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                } else if (wait < -200) {
                    next = System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            // halted
        } finally {
            // Runs after halt's interrupt ends a sleep as well as after a normal exit; the
            // recorder and effects are freed, and current is cleared only if it still points here.
            closeRecorder();
            if (current == this) {
                current = null;
            }
        }
    }
}
