/*
 * Defines a SIP extension header, built on the NIST JAIN-SIP extension header class, whose name is
 * X-Function and whose value is one of the function codes listed here as constants. A message is
 * tagged by building this header with a code, and the static getFunction reads the code back from
 * any message. Each constant is a plain string equal to its own name, so a value read back is
 * matched against them by simple string equality.
 */
package ph.privivex.jsip.sip.header;

import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import javax.sip.header.Header;
import javax.sip.message.Message;

/**
 * The client's own SIP extension header. A MESSAGE that asks the server for a function names
 * the function here; the server's answer names the outcome in the same header.
 */
public class Function extends ExtensionHeaderImpl {
    /**
     * The header name used both when building the header and when looking it up in getFunction.
     */
    public static final String NAME = "X-Function";

    // settings: home country (HC) and abroad (AB), incoming and outgoing, per service
    public static final String SET_IN_CALL_HC = "SET_IN_CALL_HC";
    public static final String SET_OUT_CALL_HC = "SET_OUT_CALL_HC";
    public static final String SET_IN_SMS_HC = "SET_IN_SMS_HC";
    public static final String SET_OUT_SMS_HC = "SET_OUT_SMS_HC";
    public static final String SET_IN_MMS_HC = "SET_IN_MMS_HC";
    public static final String SET_OUT_MMS_HC = "SET_OUT_MMS_HC";
    public static final String SET_IN_CALL_AB = "SET_IN_CALL_AB";
    public static final String SET_OUT_CALL_AB = "SET_OUT_CALL_AB";
    public static final String SET_IN_SMS_AB = "SET_IN_SMS_AB";
    public static final String SET_OUT_SMS_AB = "SET_OUT_SMS_AB";
    public static final String SET_IN_MMS_AB = "SET_IN_MMS_AB";
    public static final String SET_OUT_MMS_AB = "SET_OUT_MMS_AB";
    // abroad exceptions (per country)
    public static final String SET_IN_CALL_AB_EX = "SET_IN_CALL_AB_EX";
    public static final String SET_OUT_CALL_AB_EX = "SET_OUT_CALL_AB_EX";
    public static final String SET_IN_SMS_AB_EX = "SET_IN_SMS_AB_EX";
    public static final String SET_OUT_SMS_AB_EX = "SET_OUT_SMS_AB_EX";
    public static final String SET_IN_MMS_AB_EX = "SET_IN_MMS_AB_EX";
    public static final String SET_OUT_MMS_AB_EX = "SET_OUT_MMS_AB_EX";
    // account functions
    public static final String SET_SECURE_MMS = "SET_SECURE_MMS";
    public static final String SET_CALL_FORWARDING = "SET_CALL_FORWARDING";
    public static final String BLOCK_CALLER = "BLOCK_CALLER";
    public static final String VOUCHER_TOP_UP = "VOUCHER_TOP_UP";
    public static final String CARD_TOP_UP = "CARD_TOP_UP";
    public static final String SET_MANDATORY_DATA = "SET_MANDATORY_DATA";
    public static final String GET_MANDATORY_DATA = "GET_MANDATORY_DATA";
    public static final String STATE_RESET = "STATE_RESET";
    public static final String CHANGE_MSISDN = "CHANGE_MSISDN";
    public static final String REGISTER_PROFILE = "REGISTER_PROFILE";
    public static final String ROOM = "ROOM";
    // messaging
    public static final String SMS = "SMS";
    public static final String BROADCAST_SMS = "BROADCAST_SMS";
    public static final String SMS_RECEIVED_NOTIFICATION = "SMS_RECEIVED_NOTIFICATION";
    public static final String SMS_READ_NOTIFICATION = "SMS_READ_NOTIFICATION";
    // pushed by the server
    public static final String NEWS = "NEWS";
    public static final String BANNERS = "BANNERS";

    /**
     * Creates the header with its name but no value; setValue can fill the value later.
     */
    public Function() {
        super(NAME);
    }

    /**
     * Names the function at construction, e.g. new Function(Function.SMS) gives a header carrying
     * the value SMS.
     */
    public Function(String function) {
        super(NAME);
        setValue(function);
    }

    /** The function named in a message, or null when it carries no Function header. */
    public static String getFunction(Message message) {
        if (message == null) {
            return null;
        }
        // getHeader gives the first header with this name; a message without one gives null and
        // ends at the final return.
        Header header = message.getHeader(NAME);
        // A header parsed as an extension header exposes its value directly, which is trimmed of
        // surrounding whitespace before it is returned.
        if (header instanceof ExtensionHeaderImpl) {
            String value = ((ExtensionHeaderImpl) header).getHeaderValue();
            return value != null ? value.trim() : null;
        }
        // Any other Header type is read from its text form: everything after the first colon,
        // trimmed, so "X-Function: SMS" followed by a line break gives "SMS"; text with no colon
        // is returned whole, trimmed.
        if (header != null) {
            String text = header.toString();
            int colon = text.indexOf(':');
            return colon >= 0 ? text.substring(colon + 1).trim() : text.trim();
        }
        return null;
    }
}
