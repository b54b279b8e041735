/*
 * Encoder and decoder run the same steps for each sample. They predict from past values, compute a
 * step size, quantize the difference or take the codeword, reconstruct the difference, and then
 * update. Because all fields carry from one sample to the next, an encoder and a decoder agree
 * only if they process the same codeword sequence from the same starting state.
 */
package com.privivex.rtp;

/**
 * G.726 at 32 kbit/s (RTP payload type 2): 4-bit ADPCM codewords for 16-bit linear samples at
 * 8 kHz. One instance keeps the adaptive state of one direction of one stream. Codewords are
 * packed two to an octet, first codeword in the low nibble (RFC 3551, 4.5.4).
 */
public final class G726Codec {
    /**
     * Powers of two for quan, which turns a magnitude into its bit length: quan(5, POWER2, 15)
     * stops at 8, index 3.
     */
    private static final int[] POWER2 = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
            0x1000, 0x2000, 0x4000};
    /**
     * These are decision levels in the log domain; quantize returns how many of them the
     * normalized difference reaches.
     */
    private static final int[] QTAB = {-124, 80, 178, 246, 300, 349, 400};
    /**
     * These three tables are indexed by the 4-bit codeword and give the log of the reconstructed
     * difference, the scale-factor input and the speed-control input; the second half mirrors the
     * first for the negative codes.
     */
    private static final int[] DQLNTAB = {-2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135,
            4, -2048};
    private static final int[] WITAB = {-12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112, 64, 41, 18,
            -12};
    private static final int[] FITAB = {0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600, 0x200, 0x200,
            0x200, 0, 0, 0};

    /**
     * These are the slow (yl) and fast (yu) scale factors. With these starting values stepSize
     * gives 544, because yl >> 6 is 544 and its difference from yu is 0.
     */
    private int yl = 34816;
    private int yu = 544;
    /**
     * Short-term and long-term averages of FITAB values; how far they diverge drives ap.
     */
    private int dms = 0;
    private int dml = 0;
    /**
     * Speed control: at 256 or more, stepSize uses yu alone.
     */
    private int ap = 0;
    /**
     * These hold the pole (a) and zero (b) coefficients, the signs of the last two dqsez values,
     * and the histories of the reconstructed signal and the quantized difference in float form.
     * That form has the exponent in bits 6 to 9 and a six-bit mantissa, with negatives lowered by
     * 0x400. 0x20 stands for zero.
     */
    private final int[] a = new int[2];
    private final int[] pk = new int[2];
    private final int[] sr = {32, 32};
    private final int[] b = new int[6];
    private final int[] dq = {32, 32, 32, 32, 32, 32};
    /**
     * Tone flag, set in update when a2 falls below -11776.
     */
    private int td = 0;

    /**
     * Linear search returning the index of the first entry greater than val, or size if there is
     * none.
     */
    private static int quan(int val, int[] table, int size) {
        int i;
        for (i = 0; i < size; i++) {
            if (val < table[i]) {
                break;
            }
        }
        return i;
    }

    /**
     * Multiplies a coefficient by a float-form history value through separate exponents and
     * mantissas; the product is negated when exactly one input is negative.
     */
    private static int fmult(int an, int srn) {
        int anmag = an > 0 ? an : ((-an) & 0x1FFF);
        int anexp = quan(anmag, POWER2, 15) - 6;
        int anmant = anmag == 0 ? 32 : (anexp >= 0 ? anmag >> anexp : anmag << -anexp);
        int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
        int wanmant = (anmant * (srn & 63) + 0x30) >> 4;
        int retval = (short) (wanexp >= 0 ? ((wanmant << wanexp) & 0x7FFF) : (wanmant >> -wanexp));
        return ((an ^ srn) < 0) ? -retval : retval;
    }

    private int predictorZero() {
        // Sixth-order zero part of the prediction, summed over the dq history with coefficients
        // scaled down by 4.
        int sezi = fmult(b[0] >> 2, dq[0]);
        for (int i = 1; i < 6; i++) {
            sezi += fmult(b[i] >> 2, dq[i]);
        }
        return sezi;
    }

    private int predictorPole() {
        return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
    }

    private int stepSize() {
        if (ap >= 256) {
            return yu;
        }
        // Below 256, ap moves the result from yl >> 6 toward yu by (ap >> 2) sixty-fourths of the
        // gap.
        int y = yl >> 6;
        int dif = yu - y;
        int al = ap >> 2;
        if (dif > 0) {
            y += (dif * al) >> 6;
        } else if (dif < 0) {
            y += (dif * al + 0x3F) >> 6;
        }
        return y;
    }

    private static int quantize(int d, int y) {
        // Takes the log of |d| as exponent times 128 plus a seven-bit mantissa, then subtracts y
        // >> 2 to normalize by the step size. Negative differences map to 15 - i, and a difference
        // below the first level gives 15 whatever its sign.
        int dqm = Math.abs(d);
        int exp = quan(dqm >> 1, POWER2, 15);
        int mant = ((dqm << 7) >> exp) & 0x7F;
        int dl = (exp << 7) + mant;
        int dln = dl - (y >> 2);
        int i = quan(dln, QTAB, 7);
        if (d < 0) {
            return (7 << 1) + 1 - i;
        } else if (i == 0) {
            return (7 << 1) + 1;
        }
        return i;
    }

    private static int reconstruct(boolean sign, int dqln, int y) {
        // The inverse: it adds y >> 2 back and takes the antilog, and a negative log means
        // magnitude zero. Negative values come back as magnitude minus 0x8000, which is why
        // callers mask with 0x3FFF.
        int dql = dqln + (y >> 2);
        if (dql < 0) {
            return sign ? -0x8000 : 0;
        }
        int dex = (dql >> 7) & 15;
        int dqt = 128 + (dql & 127);
        int value = (short) ((dqt << 7) >> (14 - dex));
        return sign ? value - 0x8000 : value;
    }

    /**
     * Called once per sample after the codeword is known; it overwrites every field the next
     * prediction reads.
     */
    private void update(int y, int wi, int fi, int dqv, int srv, int dqsez) {
        int pk0 = dqsez < 0 ? 1 : 0;
        int mag = dqv & 0x7FFF;
        int ylint = yl >> 15;
        int ylfrac = (yl >> 10) & 0x1F;
        int thr1 = (32 + ylfrac) << ylint;
        int thr2 = ylint > 9 ? 31 << 10 : thr1;
        int dqthr = (thr2 + (thr2 >> 1)) >> 1;
        // tr is 1 only when a tone was flagged and the difference exceeds a threshold derived from
        // yl; it clears all predictor coefficients and forces ap to 256.
        int tr = (td == 0 || mag <= dqthr) ? 0 : 1;

        // yu moves 1/32 of the way to wi and is held in 544..5120; yl then follows yu at 1/64 per
        // sample.
        yu = y + ((wi - y) >> 5);
        if (yu < 544) {
            yu = 544;
        } else if (yu > 5120) {
            yu = 5120;
        }
        yl += yu + ((-yl) >> 6);

        int a2p = 0;
        if (tr == 1) {
            a[0] = 0;
            a[1] = 0;
            for (int i = 0; i < 6; i++) {
                b[i] = 0;
            }
        } else {
            // pks1 is 1 when dqsez changed sign since the last sample; a2 and a1 step by sign
            // agreement, and a1 is then bounded by 15360 - a2.
            int pks1 = pk0 ^ pk[0];
            a2p = a[1] - (a[1] >> 7);
            if (dqsez != 0) {
                int fa1 = pks1 != 0 ? a[0] : -a[0];
                if (fa1 < -8191) {
                    a2p -= 0x100;
                } else if (fa1 > 8191) {
                    a2p += 0xFF;
                } else {
                    a2p += fa1 >> 5;
                }
                if ((pk0 ^ pk[1]) != 0) {
                    if (a2p <= -12160) {
                        a2p = -12288;
                    } else if (a2p >= 12416) {
                        a2p = 12288;
                    } else {
                        a2p -= 0x80;
                    }
                } else if (a2p <= -12416) {
                    a2p = -12288;
                } else if (a2p >= 12160) {
                    a2p = 12288;
                } else {
                    a2p += 0x80;
                }
            }
            a[1] = (short) a2p;
            a[0] -= a[0] >> 8;
            if (dqsez != 0) {
                if (pks1 == 0) {
                    a[0] += 192;
                } else {
                    a[0] -= 192;
                }
            }
            int a1ul = 15360 - a2p;
            if (a[0] < -a1ul) {
                a[0] = -a1ul;
            } else if (a[0] > a1ul) {
                a[0] = a1ul;
            }
            for (int i = 0; i < 6; i++) {
                // Each zero coefficient leaks 1/256 and moves 128 toward agreement between the new
                // difference and its history entry, except when the difference is zero.
                b[i] -= b[i] >> 8;
                if ((dqv & 0x7FFF) != 0) {
                    if ((dqv ^ dq[i]) >= 0) {
                        b[i] += 128;
                    } else {
                        b[i] -= 128;
                    }
                }
                b[i] = (short) b[i];
            }
        }

        // The history shifts, then the new value is stored in float form; for mag 5 the exponent
        // is 3 and (5 << 6) >> 3 is 40, so dq[0] becomes 232.
        for (int i = 5; i > 0; i--) {
            dq[i] = dq[i - 1];
        }
        if (mag == 0) {
            dq[0] = dqv >= 0 ? 0x20 : (short) 0xFC20;
        } else {
            int exp = quan(mag, POWER2, 15);
            dq[0] = (short) (dqv >= 0 ? (exp << 6) + ((mag << 6) >> exp) : (exp << 6) + ((mag << 6) >> exp) - 0x400);
        }

        sr[1] = sr[0];
        if (srv == 0) {
            sr[0] = 0x20;
        } else if (srv > 0) {
            int exp = quan(srv, POWER2, 15);
            sr[0] = (short) ((exp << 6) + ((srv << 6) >> exp));
        } else if (srv > -32768) {
            int m = -srv;
            int exp = quan(m, POWER2, 15);
            sr[0] = (short) ((exp << 6) + ((m << 6) >> exp) - 0x400);
        } else {
            sr[0] = (short) 0xFC20;
        }

        pk[1] = pk[0];
        pk[0] = pk0;

        if (tr == 1) {
            td = 0;
        } else if (a2p < -11776) {
            td = 1;
        } else {
            td = 0;
        }

        // dms follows FITAB at 1/32 and dml, scaled by 4, at 1/128. ap grows toward 0x200 when the
        // step is small, a tone is flagged or the averages differ by an eighth of dml, and decays
        // toward 0 otherwise.
        dms += (fi - dms) >> 5;
        dml += ((fi << 2) - dml) >> 7;

        if (tr == 1) {
            ap = 256;
        } else if (y < 1536) {
            ap += (0x200 - ap) >> 4;
        } else if (td == 1) {
            ap += (0x200 - ap) >> 4;
        } else if (Math.abs((dms << 2) - dml) >= (dml >> 3)) {
            ap += (0x200 - ap) >> 4;
        } else {
            ap += (-ap) >> 4;
        }
    }

    /** One 16-bit sample to one 4-bit codeword. */
    public int encode(int sample) {
        // The input is cut to 14 bits; decode shifts back by 2.
        int sl = sample >> 2;
        int sezi = predictorZero();
        int sez = sezi >> 1;
        int se = (sezi + predictorPole()) >> 1;
        int d = sl - se;
        int y = stepSize();
        int i = quantize(d, y);
        int dqv = reconstruct((i & 8) != 0, DQLNTAB[i], y);
        int srv = dqv < 0 ? se - (dqv & 0x3FFF) : se + dqv;
        // The reconstructed signal minus the pole part, whose sign drives the coefficient updates.
        int dqsez = srv + sez - se;
        // WITAB values are scaled by 32 before update compares them with y.
        update(y, WITAB[i] << 5, FITAB[i], dqv, srv, dqsez);
        return i;
    }

    /** One 4-bit codeword to one 16-bit sample. */
    public int decode(int code) {
        int i = code & 0x0F;
        int sezi = predictorZero();
        int sez = sezi >> 1;
        int se = (sezi + predictorPole()) >> 1;
        int y = stepSize();
        int dqv = reconstruct((i & 0x08) != 0, DQLNTAB[i], y);
        int srv = dqv < 0 ? se - (dqv & 0x3FFF) : se + dqv;
        int dqsez = srv - se + sez;
        update(y, WITAB[i] << 5, FITAB[i], dqv, srv, dqsez);
        int out = srv << 2;
        // Clamped because srv << 2 can exceed the 16-bit range.
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out));
    }

    /** Encodes samples[0..count) into count / 2 octets. */
    public byte[] encode(short[] samples, int count) {
        // Rounds up, so an odd count leaves the high nibble of the last octet 0; three samples
        // fill two octets.
        byte[] out = new byte[(count + 1) / 2];
        for (int n = 0; n < count; n++) {
            int code = encode(samples[n]);
            // Even-indexed samples take the low nibble, and odd ones are ORed into the high nibble
            // of the same octet.
            if ((n & 1) == 0) {
                out[n >> 1] = (byte) code;
            } else {
                out[n >> 1] = (byte) (out[n >> 1] | (code << 4));
            }
        }
        return out;
    }

    /** Decodes length octets from data[offset..] into 2 * length samples. */
    public short[] decode(byte[] data, int offset, int length) {
        short[] out = new short[length * 2];
        for (int n = 0; n < length; n++) {
            int octet = data[offset + n] & 0xFF;
            // The low nibble goes first, matching encode; each octet advances the state twice.
            out[2 * n] = (short) decode(octet & 0x0F);
            out[2 * n + 1] = (short) decode(octet >> 4);
        }
        return out;
    }
}
