/*
 * Checked exception, carrying only a message, for a STUN packet that fails to parse.
 */
package ph.privivex.nce.stun.header;

public class STUNPacketParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public STUNPacketParsingException(String message) {
        super(message);
    }
}
