package ph.privivex.nce.more.minimize;

/**
 * The per-country abroad rule for SMS sent to the server (as JSON) with the SET_IN_SMS_AB_EX
 * and SET_OUT_SMS_AB_EX functions: the country, its try-first/next/last options, whether the
 * rule is on, and whether the country is removed from the exceptions. countries carries a
 * comma-separated list of ISO codes when one request names several countries.
 */
public class IncomingSMSAbroadException {

    public String countryCode;
    public String countryIso;
    public String countries;
    public String tryFirst;
    public String tryNext;
    public String tryLast;
    public boolean enabled;
    public boolean removed;
    public boolean deleted;

    public IncomingSMSAbroadException() {
    }
}
