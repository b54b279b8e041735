/*
 * Checked exception thrown by Utility's range and length checks.
 */
package ph.privivex.nce.stun.util;

public class UtilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public UtilityException(String message) {
        super(message);
    }
}
