package ph.privivex.nce.callforward;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * Forwarding of the phone's GSM calls to the user's own number, set with the network's MMI codes
 * (**21*number# on, ##21# off), and the forwarding state the minimize and call forwarding screens
 * share: whether the line is forwarded (the phone's indicator) and whether the user switched
 * forwarding on.
 */
public class CallForwardUtility {

    private static final String FORWARD_ON = "**21*";
    private static final String FORWARD_OFF = "##21#";

    /** The phone reports the line as forwarded. */
    private static boolean forwardingActive = false;
    /** The forwarding switch of the abroad settings is on. */
    private static boolean forwardEnabled = false;

    private CallForwardUtility() {
    }

    /**
     * Forwards the line (or stops forwarding) and listens for the indicator. Nothing is dialled
     * without the CALL_PHONE permission or a number to forward to.
     */
    public static void setCallForwarding(Activity activity, CallForwardListener listener, boolean forward) {
        applyForwarding(activity, listener, forward);
    }

    /**
     * Returns the forwarding state the line is left in: the requested one when the code was
     * dialled, else the state it had.
     */
    public static boolean applyForwarding(Activity activity, CallForwardListener listener, boolean forward) {
        if (activity == null || !PermissionUtils.hasPermission(activity, Manifest.permission.CALL_PHONE)) {
            return forwardingActive;
        }
        String number = Common.getInstance().getUserNumber();
        String code;
        if (forward) {
            if (TextUtils.isEmpty(number)) {
                return forwardingActive;
            }
            code = FORWARD_ON + number + "#";
        } else {
            code = FORWARD_OFF;
        }
        if (listener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
            }
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            return forwardingActive;
        }
        forwardingActive = forward;
        return forward;
    }

    /**
     * The country (ISO code) has its own abroad rules.
     */
    public static boolean hasCountryException(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        Cursor cursor = CountryExceptionsTable.query(countryCode);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Forwarding may be switched on unless the forwarding rules of where the phone is say it
     * can't ("3").
     */
    public static boolean isForwardingAllowed(boolean forward) {
        if (!forward) {
            return true;
        }
        Common common = Common.getInstance();
        TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = telephonyManager != null && telephonyManager.isNetworkRoaming();
        String rule = roaming ? common.getRoamingForwardRule() : common.getForwardRule();
        String error = roaming ? common.getRoamingForwardError() : common.getForwardError();
        String recursive = roaming ? common.getRoamingForwardRecursive() : common.getForwardRecursive();
        return !"3".equals(rule) && !"3".equals(error) && !"3".equals(recursive);
    }

    public static boolean isForwardingActive() {
        return forwardingActive;
    }

    /**
     * The line is forwarded while the phone is in the country (ISO code).
     */
    public static boolean isForwardingActive(String countryIso) {
        return forwardingActive && !TextUtils.isEmpty(countryIso)
                && countryIso.equalsIgnoreCase(Common.getInstance().getCurrentCountryCode());
    }

    public static void setForwardingActive(boolean active) {
        forwardingActive = active;
    }

    /**
     * Forwarding can be used when it is off, or on with a number to forward to.
     */
    public static boolean isForwardReady(boolean forwarding) {
        return !forwarding || !TextUtils.isEmpty(Common.getInstance().getUserNumber());
    }

    public static boolean isForwardingValid(boolean forwarding) {
        return isForwardReady(forwarding);
    }

    public static boolean isForwardingEnabled() {
        return forwardEnabled;
    }

    public static void setForwardEnabled(boolean enabled) {
        forwardEnabled = enabled;
    }

    public static boolean isEnabled() {
        return forwardEnabled;
    }

    public static void setEnabled(boolean enabled) {
        forwardEnabled = enabled;
    }
}
