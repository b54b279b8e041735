/*
 * Models a STUN message header plus a set of attributes, and converts it to and from bytes. Static
 * parse reads only the message type from the first two bytes, so a full decode also needs
 * parseAttributes on the same array. parseAttributes fills the transaction ID from bytes 8 to 19
 * and the attributes from byte 20 on. encode writes the 20-byte header (type, attribute length,
 * the magicCookie bytes, transaction ID) followed by every attribute. The transaction ID and the
 * attribute map are the state that both directions share.
 */
package ph.privivex.nce.stun.header;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.TreeMap;

import ph.privivex.nce.stun.attribute.MessageAttribute;
import ph.privivex.nce.stun.attribute.MessageAttributeInterface;
import ph.privivex.nce.stun.attribute.MessageAttributeParsingException;
import ph.privivex.nce.stun.util.Utility;
import ph.privivex.nce.stun.util.UtilityException;

public class STUNPacket implements MessageHeaderInterface {

    public static final byte[] magicCookie = {0x21, 0x12, (byte) 0xA4, 0x42};
    private static final String TAG = STUNPacket.class.getSimpleName();
    /**
     * One shared generator serves every instance that calls randomizeTransactionId.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    public MessageHeaderType messageType;
    /**
     * Always 12 bytes; the setters copy into this array rather than replacing it, so encode can
     * copy it at a fixed length.
     */
    byte[] transactionId = new byte[12];
    /**
     * Keyed by attribute type, so a packet holds at most one attribute of each type, and encode
     * emits them in the map's key order rather than in insertion order.
     */
    TreeMap<MessageAttributeInterface.MessageAttributeType, MessageAttribute> attributes = new TreeMap<MessageAttributeInterface.MessageAttributeType, MessageAttribute>();

    public STUNPacket() {

    }

    public STUNPacket(MessageHeaderType type) {
        messageType = type;
    }

    /**
     * Only the message type is decoded here; the returned packet has an all-zero transaction ID
     * and no attributes. Example: leading bytes 0x01 0x01 give 0x0101 and BindingResponse.
     */
    public static STUNPacket parse(byte[] data) throws STUNPacketParsingException {
        try {

            STUNPacket packet = new STUNPacket();

            byte[] tempBuffer = new byte[2];
            System.arraycopy(data, 0, tempBuffer, 0, 2);
            int messageType = Utility.twoBytesToInteger(tempBuffer);

            switch (messageType) {
                case 0x0001: {
                    packet.messageType = MessageHeaderType.BindingRequest;
                    break;
                }
                case 0x0101: {
                    packet.messageType = MessageHeaderType.BindingResponse;
                    break;
                }
                case 0x0111: {
                    packet.messageType = MessageHeaderType.BindingErrorResponse;
                    break;
                }
                case 0x0002: {
                    packet.messageType = MessageHeaderType.SharedSecretRequest;
                    break;
                }
                case 0x0102: {
                    packet.messageType = MessageHeaderType.SharedSecretResponse;
                    break;
                }
                case 0x0112: {
                    packet.messageType = MessageHeaderType.SharedSecretErrorResponse;
                    break;
                }
                // Any code outside the six listed fails the parse instead of leaving messageType
                // null.
                default: {
                    throw new STUNPacketParsingException("Message type " + messageType + " is not supported");
                }
            }

            return packet;

        } catch (UtilityException exception) {
            throw new STUNPacketParsingException("Parsing error");
        }
    }

    public final void randomizeTransactionId() throws UtilityException {
        byte[] randomBytes = new byte[12];
        RANDOM.nextBytes(randomBytes);
        System.arraycopy(randomBytes, 0, transactionId, 0, 12);
    }

    /**
     * Returns a copy, so callers cannot change the packet's ID through the result.
     */
    public final byte[] getTransactionId() {
        byte[] returnArray = new byte[transactionId.length];
        System.arraycopy(transactionId, 0, returnArray, 0, transactionId.length);
        return returnArray;
    }

    /**
     * Takes a whole encoded packet, not a bare ID: the 12 bytes are read from offset 8, so arr
     * needs at least 20 bytes.
     */
    public final void setTransactionId(byte[] arr) {
        System.arraycopy(arr, 8, transactionId, 0, 12);
    }

    public static byte[] extractTransactionId(byte[] arr) {
        byte[] transactionIdInByteArr = new byte[12];
        System.arraycopy(arr, 8, transactionIdInByteArr, 0, 12);
        return transactionIdInByteArr;
    }

    public final void addMessageAttribute(MessageAttribute object) {
        new StringBuilder("addMessageAttribute ").append(object.type);
        // A second attribute of the same type replaces the first.
        attributes.put(object.type, object);
    }

    public final MessageAttribute getMessageAttribute(MessageAttributeInterface.MessageAttributeType type) {
        return attributes.get(type);
    }

    public final byte[] encode() throws UtilityException {
        // Unknown or missing message types are encoded as -1
        int i = -1;
        // Starts at the 20-byte header size and adds each attribute's encoded size. Example:
        // attributes of 8 and 12 bytes give a 40-byte array whose length field is 20.
        int cumulativeAttributeLength = 20;
        Iterator<MessageAttributeInterface.MessageAttributeType> iterator = attributes.keySet().iterator();
        while (iterator.hasNext()) {
            cumulativeAttributeLength += attributes.get(iterator.next()).getBytes().length;
        }
        byte[] data = new byte[cumulativeAttributeLength];
        if (messageType != null) {
            switch (messageType) {
                case BindingRequest:
                    i = 0x0001;
                    break;
                case BindingResponse:
                    i = 0x0101;
                    break;
                case BindingErrorResponse:
                    i = 0x0111;
                    break;
                case SharedSecretRequest:
                    i = 0x0002;
                    break;
                case SharedSecretResponse:
                    i = 0x0102;
                    break;
                case SharedSecretErrorResponse:
                    i = 0x0112;
                    break;
            }
        }
        System.arraycopy(Utility.integerToTwoBytes(i), 0, data, 0, 2);
        byte[] buffer = Utility.integerToTwoBytes(cumulativeAttributeLength - 20);
        System.arraycopy(buffer, 0, data, 2, 2);
        System.arraycopy(magicCookie, 0, data, 4, 4);
        System.arraycopy(transactionId, 0, data, 8, 12);
        // Reset to the header size so it now serves as the write offset; in the example the
        // attributes land at offsets 20 and 28.
        cumulativeAttributeLength = 20;
        Iterator<MessageAttributeInterface.MessageAttributeType> iterator2 = attributes.keySet().iterator();
        while (iterator2.hasNext()) {
            MessageAttribute attribute = attributes.get(iterator2.next());
            System.arraycopy(attribute.getBytes(), 0, data, cumulativeAttributeLength, attribute.getBytes().length);
            cumulativeAttributeLength += attribute.getBytes().length;
        }
        return data;
    }

    /**
     * Expects a full packet: the attribute length at bytes 2 and 3, the transaction ID at bytes 8
     * to 19, and attributes from byte 20.
     */
    public final void parseAttributes(byte[] arr) throws MessageAttributeParsingException {
        byte[] lengthBuffer = new byte[2];
        try {
            System.arraycopy(arr, 2, lengthBuffer, 0, 2);
            int length = Utility.twoBytesToInteger(lengthBuffer);
            System.arraycopy(arr, 8, transactionId, 0, 12);
            int offset = 20;
            // Each pass hands MessageAttribute.parse all the bytes still unread, then advances by
            // the size the parsed attribute reports. Example: a length of 20 and a first attribute
            // of 8 bytes leave 12 bytes to read from offset 28.
            while (length > 0) {
                byte[] data = new byte[length];
                System.arraycopy(arr, offset, data, 0, length);
                MessageAttribute attr = MessageAttribute.parse(data);
                addMessageAttribute(attr);
                length -= attr.getBytes().length;
                offset += attr.getBytes().length;
            }
        } catch (UtilityException utilityException) {
            throw new MessageAttributeParsingException("Parsing error");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new MessageAttributeParsingException("ArrayIndexOutOfBoundsException error");
        }
    }
}
