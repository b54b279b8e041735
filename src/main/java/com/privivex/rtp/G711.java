/*
 * Each encoder takes the sign, clips the magnitude, finds the segment from the highest set bit and
 * keeps four mantissa bits. Each decoder rebuilds the segment's base value plus the mantissa, one
 * sample per octet.
 */
package com.privivex.rtp;

/**
 * G.711 mu-law (payload type 0) and A-law (payload type 8) sample conversion.
 */
final class G711 {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Tracing silence: the sign is 0, and 0 plus the bias leaves only bit 7 set, so the loop runs
     * down to exponent 0 with mantissa 0, and the complement gives 0xFF.
     */
    static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        // The shift keeps the four bits just below the leading one, which the exponent already
        // implies.
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte value) {
        // Decoding 0xFF gives u = 0 and t = BIAS, so the result is 0, the same silence the encoder
        // maps to 0xFF.
        int u = ~value & 0xFF;
        int t = ((u & 0x0F) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? (BIAS - t) : (t - BIAS));
    }

    static byte linearToAlaw(int sample) {
        // Here the sign bit is set for non-negative samples; negative ones are negated, and no
        // bias is added.
        int sign = (~sample >> 8) & 0x80;
        if (sign == 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        int compressed;
        // The loop stops at exponent 1, so magnitudes of 256 and up use segments 1 to 7; smaller
        // ones fall to segment 0 as sample >> 4, so 100 gives 6.
        if (sample >= 256) {
            int exponent = 7;
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 1; mask >>= 1) {
                exponent--;
            }
            int mantissa = (sample >> (exponent + 3)) & 0x0F;
            compressed = (exponent << 4) | mantissa;
        } else {
            compressed = sample >> 4;
        }
        return (byte) (compressed ^ (sign ^ 0x55));
    }

    static short alawToLinear(byte value) {
        int a = (value ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int segment = (a & 0x70) >> 4;
        switch (segment) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= segment - 1;
        }
        // After the XOR, a set top bit marks a positive sample.
        return (short) ((a & 0x80) != 0 ? t : -t);
    }
}
