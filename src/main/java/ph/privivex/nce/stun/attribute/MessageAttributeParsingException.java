/*
 * Checked exception, carrying only a message, for a STUN attribute that fails to parse.
 */
package ph.privivex.nce.stun.attribute;

public class MessageAttributeParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageAttributeParsingException(String message) {
        super(message);
    }
}
