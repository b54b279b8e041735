/*
 * build writes a fixed 12-byte big-endian header before the payload. The readers take the payload
 * type, the sequence and the payload bounds from a received datagram, skipping CSRC entries, an
 * extension and padding.
 */
package com.privivex.rtp;

/**
 * RTP header (RFC 3550) of one packet, without CSRC lists or extensions on the sending side.
 */
final class RtpPacket {
    static final int HEADER_SIZE = 12;

    static byte[] build(int payloadType, int sequence, long timestamp, int ssrc, byte[] payload) {
        byte[] packet = new byte[HEADER_SIZE + payload.length];
        // 0x80 is version 2 with no padding, extension or CSRC; masking the type to seven bits
        // leaves the marker bit clear.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) (payloadType & 0x7F);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        // Only the low 32 bits of the timestamp are written.
        packet[4] = (byte) (timestamp >> 24);
        packet[5] = (byte) (timestamp >> 16);
        packet[6] = (byte) (timestamp >> 8);
        packet[7] = (byte) timestamp;
        packet[8] = (byte) (ssrc >> 24);
        packet[9] = (byte) (ssrc >> 16);
        packet[10] = (byte) (ssrc >> 8);
        packet[11] = (byte) ssrc;
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
        return packet;
    }

    static boolean isRtp(byte[] data, int length) {
        // Only the length and the two version bits are checked.
        return length >= HEADER_SIZE && (data[0] & 0xC0) == 0x80;
    }

    static int payloadType(byte[] data) {
        return data[1] & 0x7F;
    }

    static int sequence(byte[] data) {
        return ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /** Offset of the payload: after the fixed header, the CSRC list and any extension. */
    static int payloadOffset(byte[] data, int length) {
        // A first byte of 0x92 means two CSRC entries plus the extension bit, so offset starts at
        // 20; an extension length of 1 word moves it to 28. The result never passes length.
        int offset = HEADER_SIZE + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && offset + 4 <= length) {
            int words = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            offset += 4 + 4 * words;
        }
        return Math.min(offset, length);
    }

    /** Payload length less any padding. */
    static int payloadEnd(byte[] data, int length) {
        if ((data[0] & 0x20) != 0 && length > HEADER_SIZE) {
            // The last octet holds the padding count, so for length 172 and a last byte of 4 the
            // payload ends at 168; the caller drops payloads whose end is not past the offset.
            return length - (data[length - 1] & 0xFF);
        }
        return length;
    }
}
