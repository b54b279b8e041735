package ph.privivex.nce.stun.attribute;

import java.net.InetAddress;
import java.net.UnknownHostException;

import ph.privivex.nce.stun.header.STUNPacket;
import ph.privivex.nce.stun.util.Utility;
import ph.privivex.nce.stun.util.UtilityException;

/**
 * One STUN attribute: type, length and value, padded to a multiple of four bytes. The address
 * attributes (MAPPED-ADDRESS, XOR-MAPPED-ADDRESS, ...) can be built from and read as an IPv4
 * address and port.
 */
public class MessageAttribute implements MessageAttributeInterface {
    public MessageAttributeType type;
    private final int typeCode;
    private byte[] value;

    public MessageAttribute(MessageAttributeType type, byte[] value) {
        this.type = type;
        this.typeCode = type.getCode();
        this.value = value != null ? value : new byte[0];
    }

    private MessageAttribute(int typeCode, byte[] value) {
        this.type = MessageAttributeType.fromCode(typeCode);
        this.typeCode = typeCode;
        this.value = value;
    }

    public final byte[] getValue() {
        return value;
    }

    /** The encoded attribute: 2 bytes type, 2 bytes value length, the value, padding. */
    public final byte[] getBytes() throws UtilityException {
        int padded = (value.length + 3) & ~3;
        byte[] data = new byte[4 + padded];
        System.arraycopy(Utility.integerToTwoBytes(typeCode), 0, data, 0, 2);
        System.arraycopy(Utility.integerToTwoBytes(value.length), 0, data, 2, 2);
        System.arraycopy(value, 0, data, 4, value.length);
        return data;
    }

    /** Reads the first attribute in data. */
    public static MessageAttribute parse(byte[] data) throws MessageAttributeParsingException {
        try {
            if (data.length < 4) {
                throw new MessageAttributeParsingException("Attribute header too short");
            }
            int typeCode = Utility.twoBytesToInteger(new byte[]{data[0], data[1]});
            int length = Utility.twoBytesToInteger(new byte[]{data[2], data[3]});
            if (4 + length > data.length) {
                throw new MessageAttributeParsingException("Attribute length " + length + " exceeds data");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, 4, value, 0, length);
            return new MessageAttribute(typeCode, value);
        } catch (UtilityException e) {
            throw new MessageAttributeParsingException("Parsing error");
        }
    }

    /** A MAPPED-ADDRESS style attribute for an IPv4 address; XOR-MAPPED-ADDRESS is xored. */
    public static MessageAttribute address(MessageAttributeType type, InetAddress address, int port) {
        byte[] ip = address.getAddress();
        byte[] value = new byte[8];
        value[1] = 0x01;
        int p = port;
        if (type == MessageAttributeType.XorMappedAddress) {
            p ^= 0x2112;
            ip = ip.clone();
            for (int i = 0; i < 4; i++) {
                ip[i] ^= STUNPacket.magicCookie[i];
            }
        }
        value[2] = (byte) (p >> 8);
        value[3] = (byte) p;
        System.arraycopy(ip, 0, value, 4, 4);
        return new MessageAttribute(type, value);
    }

    /** The IPv4 address of an address attribute. */
    public final InetAddress getAddress() throws UnknownHostException {
        byte[] ip = new byte[4];
        System.arraycopy(value, 4, ip, 0, 4);
        if (type == MessageAttributeType.XorMappedAddress) {
            for (int i = 0; i < 4; i++) {
                ip[i] ^= STUNPacket.magicCookie[i];
            }
        }
        return InetAddress.getByAddress(ip);
    }

    /** The port of an address attribute. */
    public final int getPort() {
        int port = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
        return type == MessageAttributeType.XorMappedAddress ? port ^ 0x2112 : port;
    }
}
