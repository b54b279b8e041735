package ph.privivex.nce;

import ph.privivex.nce.utils.Common;

/**
 * The account's own values as other screens read them.
 */
public class PrivatePreference {

    /** The mobile number the account is signed up with. */
    public static String getCurrentMobile() {
        return Common.getInstance().getMsisdn();
    }
}
