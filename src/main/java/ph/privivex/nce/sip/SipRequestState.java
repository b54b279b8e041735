package ph.privivex.nce.sip;

/**
 * Kinds of requests the client sends as a SIP MESSAGE function; the name travels in the
 * Function header.
 */
public enum SipRequestState {
    SIGN_UP_GET_CODE,
    SIGN_UP_GET_CODE_WITH_VOOPEE,
    SMS_RECEIVED_NOTIFICATION,
    SMS_READ_NOTIFICATION,
    CHANGE_MSISDN
}
