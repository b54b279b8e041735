/*
 * Gives the STUN attribute type codes names and turns a code read from a packet back into its
 * constant; every code not listed maps to Unknown.
 */
package ph.privivex.nce.stun.attribute;

public interface MessageAttributeInterface {

    /** STUN attribute types, in the order a packet writes them. */
    enum MessageAttributeType {
        MappedAddress(0x0001),
        ResponseAddress(0x0002),
        ChangeRequest(0x0003),
        SourceAddress(0x0004),
        ChangedAddress(0x0005),
        Username(0x0006),
        Password(0x0007),
        MessageIntegrity(0x0008),
        ErrorCode(0x0009),
        UnknownAttribute(0x000A),
        ReflectedFrom(0x000B),
        XorMappedAddress(0x0020),
        Software(0x8022),
        Fingerprint(0x8028),
        /**
         * Unknown holds -1 rather than a wire value; Utility.integerToTwoBytes lets -1 through and
         * writes it as 0xFFFF.
         */
        Unknown(-1);

        private final int code;

        MessageAttributeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Checks every constant in turn, so 0x8022 gives Software and an unlisted code such as
         * 0x8023 falls through to Unknown.
         */
        public static MessageAttributeType fromCode(int code) {
            for (MessageAttributeType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return Unknown;
        }
    }
}
