/*
 * Static helpers pack unsigned integers into one, two or four big-endian bytes and read them back.
 * They throw UtilityException on out-of-range values or arrays that are too short.
 */
package ph.privivex.nce.stun.util;

/**
 * Conversions between unsigned integers and their big-endian (network order) bytes.
 */
public class Utility {

    public static byte integerToOneByte(int value) throws UtilityException {
        if (value > 0xFF || value < 0) {
            throw new UtilityException("Integer value " + value + " is larger than 2^8");
        }
        return (byte) value;
    }

    public static byte[] integerToTwoBytes(int value) throws UtilityException {
        if (value > 0xFFFF || value < 0) {
            // -1 (an unknown message type) is written as 0xFFFF
            if (value != -1) {
                throw new UtilityException("Integer value " + value + " is larger than 2^16");
            }
        }
        // >>> 8 keeps the high byte first. For example, 0x8022 gives {0x80, 0x22}, and -1 gives
        // {0xFF, 0xFF}.
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] integerToFourBytes(long value) throws UtilityException {
        // Taking a long lets the full unsigned range up to 0xFFFFFFFF through, which an int could
        // not hold.
        if (value > 0xFFFFFFFFL || value < 0) {
            throw new UtilityException("Integer value " + value + " is larger than 2^32");
        }
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int oneByteToInteger(byte value) {
        // The mask undoes sign extension, so the byte 0xF0 (-16) reads as 240.
        return value & 0xFF;
    }

    public static int twoBytesToInteger(byte[] value) throws UtilityException {
        if (value == null || value.length < 2) {
            throw new UtilityException("Byte array too short");
        }
        // Only the first two bytes are read; any further bytes are ignored.
        return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
    }

    public static long fourBytesToLong(byte[] value) throws UtilityException {
        if (value == null || value.length < 4) {
            throw new UtilityException("Byte array too short");
        }
        // The cast to long before the 24-bit shift keeps a top byte of 0x80 or more from going
        // negative. For example, {0xFF, 0, 0, 1} gives 4278190081.
        return ((long) (value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8)
                | (value[3] & 0xFF);
    }
}
