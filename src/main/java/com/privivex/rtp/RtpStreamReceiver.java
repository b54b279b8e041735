/*
 * A thread that reads datagrams with a 200 ms timeout, so halt or a closed socket ends the loop.
 * It keeps RTP packets of the payload type given at construction, decodes them with G711 or its
 * own G726Codec, scales them by receiveAmpFactor and writes them to an AudioTrack. The track is
 * opened when run starts and is stopped and released in the finally block. If the track cannot be
 * opened, packets are still received, timed and decoded but not played.
 */
package com.privivex.rtp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives the other party's RTP on the call's socket, decodes the negotiated payload type and
 * plays it on the voice-call stream.
 */
public class RtpStreamReceiver extends Thread {
    private static final String TAG = RtpStreamReceiver.class.getSimpleName();
    private static final int SAMPLE_RATE = 8000;

    /** Gain chosen on the call screen for what is heard. */
    public static volatile double receiveAmpFactor = 1.0d;

    private final DatagramSocket socket;
    private final int payloadType;
    /**
     * One decoder per receiver, because G.726 state follows a single stream; it is used only for
     * payload types other than 0 and 8.
     */
    private final G726Codec codec = new G726Codec();
    private volatile boolean running = true;
    /**
     * Set only for RTP packets of the expected type, including those whose payload then turns out
     * empty.
     */
    private volatile long lastPacketTime = 0;
    private AudioTrack audioTrack;

    public RtpStreamReceiver(DatagramSocket socket, int payloadType) {
        super("RtpStreamReceiver");
        this.socket = socket;
        this.payloadType = payloadType;
    }

    /** When the last packet arrived (ms), 0 before the first. */
    public final long getLastPacketTime() {
        return lastPacketTime;
    }

    /**
     * The loop sees running turn false at the latest after one receive timeout.
     */
    public final void halt() {
        running = false;
        interrupt();
    }

    private void openTrack() {
        try {
            int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 160 * 2 * 8 = 2560 bytes, eight 20 ms frames of 16-bit
            // samples, or the platform minimum if that is larger.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 160 * 2 * 8), AudioTrack.MODE_STREAM);
            // A track that fails to initialize is released and left null, and run carries on
            // without playback.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                audioTrack = null;
                return;
            }
            audioTrack.play();
        } catch (RuntimeException e) {
            Log.e(TAG, "track", e);
            audioTrack = null;
        }
    }

    /**
     * Types 0 and 8 give one sample per octet; every other type goes to G.726, which gives two
     * samples per octet.
     */
    private short[] decode(byte[] data, int offset, int length) {
        switch (payloadType) {
            case 0: {
                short[] out = new short[length];
                for (int i = 0; i < length; i++) {
                    out[i] = G711.ulawToLinear(data[offset + i]);
                }
                return out;
            }
            case 8: {
                short[] out = new short[length];
                for (int i = 0; i < length; i++) {
                    out[i] = G711.alawToLinear(data[offset + i]);
                }
                return out;
            }
            default:
                return codec.decode(data, offset, length);
        }
    }

    @Override
    public void run() {
        openTrack();
        // The buffer is reused for every receive; decode copies the payload into a new array
        // before the next receive overwrites it.
        byte[] buffer = new byte[2048];
        try {
            // A failure here is only logged, and the loop then receives without a timeout.
            socket.setSoTimeout(200);
        } catch (IOException e) {
            Log.e(TAG, "timeout", e);
        }
        try {
            while (running && !socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    // An IOException on a closed socket ends the loop; any other is logged and
                    // receiving continues.
                    if (socket.isClosed()) {
                        break;
                    }
                    Log.e(TAG, "receive", e);
                    continue;
                }
                int length = packet.getLength();
                // Packets of another payload type are dropped without decoding.
                if (!RtpPacket.isRtp(buffer, length) || RtpPacket.payloadType(buffer) != payloadType) {
                    continue;
                }
                lastPacketTime = System.currentTimeMillis();
                int offset = RtpPacket.payloadOffset(buffer, length);
                int end = RtpPacket.payloadEnd(buffer, length);
                // A padding count or header that covers the whole datagram leaves nothing to play.
                if (end <= offset) {
                    continue;
                }
                short[] samples = decode(buffer, offset, end - offset);
                // Read once per packet, so a change takes effect from the next packet; a factor of
                // 2.0 turns 20000 into 40000, which is clamped to 32767.
                double factor = receiveAmpFactor;
                if (factor != 1.0d) {
                    for (int i = 0; i < samples.length; i++) {
                        int value = (int) (samples[i] * factor);
                        samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                    }
                }
                // Without a track, decoding still runs, keeping the G.726 state in step with the
                // stream.
                if (audioTrack != null) {
                    audioTrack.write(samples, 0, samples.length);
                }
            }
        } finally {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                } catch (RuntimeException e) {
                    Log.e(TAG, "track", e);
                }
                audioTrack = null;
            }
        }
    }
}
