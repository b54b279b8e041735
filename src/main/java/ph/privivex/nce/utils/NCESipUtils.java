package ph.privivex.nce.utils;

import ph.privivex.nce.Utils;
import ph.privivex.nce.sip.SipManagerState;

/**
 * SIP state checks for the utils package.
 */
public class NCESipUtils {

	public static boolean isRegistered(SipManagerState state) {
		return Utils.isRegistered(state);
	}
}
