package ph.privivex.nce.sip;

/**
 * A remote party: user part and domain of its SIP address.
 */
public class SipContact {
    private final String sipUserName;
    private final String sipDomain;
    private final boolean useDomain;
    private String displayName;

    /**
     * @param sipUserName the user part (a number or a service name)
     * @param sipDomain   the domain the request is sent to
     * @param useDomain   true to address the contact at sipDomain, false when sipUserName is a
     *                    full address already
     */
    public SipContact(String sipUserName, String sipDomain, boolean useDomain) {
        String user = sipUserName != null ? sipUserName.trim() : "";
        if (user.startsWith("sip:")) {
            user = user.substring(4);
        }
        int at = user.indexOf('@');
        if (useDomain && at >= 0) {
            user = user.substring(0, at);
        }
        this.sipUserName = user;
        this.sipDomain = sipDomain;
        this.useDomain = useDomain;
        this.displayName = user;
    }

    public final String getSipUserName() {
        return sipUserName;
    }

    public final String getSipDomain() {
        return sipDomain;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** "sip:user@domain". */
    public final String getSipUri() {
        if (!useDomain && sipUserName.contains("@")) {
            return "sip:" + sipUserName;
        }
        return "sip:" + sipUserName + "@" + sipDomain;
    }

    @Override
    public String toString() {
        return getSipUri();
    }
}
