/*
 * Decides after a boot broadcast whether the app can start its background service, by comparing
 * the SIM's current identity with the one stored in Common. onReceive resets the saved tab state
 * and, when the required permissions are held, hands off to checkSimState. checkSimState records
 * an outcome with Common.setBootState and then starts HalfPriceService, wipes the stored profile,
 * or waits. Identity is checked in a fixed order: IMSI first, then SIM serial, then phone number.
 * The first usable value decides the result, because every path inside each check returns. When
 * the SIM is neither ready nor absent, one shared SimStateListener, kept in a static field,
 * re-runs the check once signal strength arrives and the SIM reports ready.
 */
package ph.privivex.nce.background;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class StartAtBootServiceReceiver extends BroadcastReceiver {
    /**
     * Held statically so that later checks reuse one listener, and so the ready branch can
     * unregister the same object that an earlier call registered.
     */
    private static SimStateListener simStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Acts only on a boot-completed broadcast, and only while SignUpActivity.permissionGranted
        // is false. Any other action, or a true flag, leaves all stored state untouched.
        if (!SignUpActivity.permissionGranted && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Resets the saved tab and sub-tab selections and clears the last contact and recents
            // entry before any SIM check runs, so these resets happen even when permissions are
            // missing.
            Common.getInstance().setSelectedTab(1);
            Common.getInstance().setContactsTab(1);
            Common.getInstance().setMessagesTab(1);
            Common.getInstance().setSelectedSubTab(1);
            Common.getInstance().setRecentsTab(0);
            Common.getInstance().setLastContactName("");
            Common.getInstance().setLastContactPhoto("");
            Common.getInstance().setLastRecentsInfo(null);
            Common.getInstance().setLastContactId("");

            // The SIM check reads subscriber identity, so it runs only when every permission in
            // PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS is held. Without them the boot
            // state is left as it was. A SecurityException from a telephony read is printed and
            // swallowed, so the broadcast still completes.
            if (PermissionUtils.hasPermissions(context, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS))
            {
                try {
                    checkSimState(context);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Splits on SIM state. A ready SIM has its identity compared, an absent or unknown SIM is
     * decided from login status and settings alone, and any other state registers for
     * signal-strength callbacks. Boot states written: 0 when the service is started; 1 when the
     * SIM changed with no one logged in; 2 when nothing is stored to compare or the SIM matches
     * with no one logged in; 3 when the SIM changed for a logged-in user; 4 when no SIM is
     * readable and the service is not started. State 3 leaves the boot check count unchanged,
     * while every other outcome resets it to 0.
     */
    @SuppressLint("InlinedApi")
    private static void checkSimState(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        new StringBuilder("telManager.getSimState():: ").append(telManager.getSimState());

        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (simStateListener != null) {
                // The SIM is ready now, so any pending signal-strength callbacks are stopped.
                // Without this, a listener registered by an earlier call would keep re-running
                // this check.
                telManager.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
            }

            // Starts from the TelephonyManager values for the default SIM. On API 22 and later
            // they are replaced from the subscription in slot 0 when one is active there.
            String tempMsisdn = telManager.getLine1Number();
            String tempImsi = telManager.getSubscriberId();
            String tempSerialNumber = telManager.getSimSerialNumber();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(VoopeeApplication.getAppContext());

                // Only slot 0 is read. If slot 0 has no active subscription, subInfo is null and
                // the TelephonyManager values stand.
                SubscriptionInfo subInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);

                if (subInfo != null) {
                    // The subscription's number replaces the earlier line number even when it is
                    // empty. An empty number makes the phone-number check below skip.
                    tempMsisdn = subInfo.getNumber();
                    int subId = subInfo.getSubscriptionId();

                    // The per-subscription getSubscriberId(int) is only reachable through reflection
                    try {
                        Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
                        Method subIdLine = telephonyClass.getMethod("getSubscriberId", int.class);
                        // If the method is missing or the call throws, the exception is printed
                        // and tempImsi keeps the value from getSubscriberId(). A null result sets
                        // tempImsi to null, which skips the IMSI check.
                        Object subscriberId = subIdLine.invoke(telManager, subId);
                        tempImsi = (String) subscriberId;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The ICCID from the subscription becomes the serial that is compared below.
                    tempSerialNumber = subInfo.getIccId();
                }
            }

            // Only a value of exactly 15 characters counts as an IMSI, so a 14-character value
            // falls through to the serial check. Every path inside this block returns. For
            // example, a 15-character IMSI that differs from the stored one under a logged-in user
            // gives state 3, even if the serial and number still match.
            if (tempImsi != null && !tempImsi.equals("") && tempImsi.length() == 15) {
                new StringBuilder("new imsi ->").append(tempImsi).append(" == old imsi ->").append(Common.getInstance().getImsi());
                // With no stored IMSI there is nothing to compare, so the outcome is state 2
                // whatever the login status.
                if ("".equals(Common.getInstance().getImsi()) || Common.getInstance().getImsi() == null) {
                    Common.getInstance().setBootState(2);
                    Common.getInstance().setBootCheckCount(0);
                    return;
                }

                // Same SIM as last time. A logged-out user gets state 2; a logged-in user gets
                // state 0 and the background service is started.
                if (tempImsi.equals(Common.getInstance().getImsi())) {
                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(2);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        Common.getInstance().setBootState(0);
                        Common.getInstance().setBootCheckCount(0);

                        // The intent sets FLAG_INCLUDE_STOPPED_PACKAGES and a showNotification
                        // extra naming this receiver as the source. It is then started through the
                        // application context rather than the receiver's context.
                        Intent intentStartService = new Intent(context, HalfPriceService.class);

                        intentStartService.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intentStartService.putExtra("showNotification", "RebootReceiver");
                        // On Android 8 and later, startService from the background can throw
                        // IllegalStateException. It is printed, and the boot state stays 0 even
                        // though the service did not start.
                        try {
                            VoopeeApplication.getAppContext().startService(intentStartService);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }

                        return;
                    }
                } else {
                    // Different SIM with no one logged in: only state 1 is recorded and nothing is
                    // deleted.
                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(1);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        // Different SIM under a logged-in user. State 3 is recorded, then the
                        // stored name, email, country, country position and expiration preferences
                        // are blanked. The in-memory info is set to null, the avatar and photo
                        // files are deleted, and the user's entries in ContactManager's app-user
                        // sets are removed.
                        Common.getInstance().setBootState(3);
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("FNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("LNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EMAIL", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("COUNTRY", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putInt2("COUNTRY_POS", 0);

                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EXPIRATION", "");

                        Common.getInstance().setMyInfo(null);

                        NCEFileUtility.deleteFile(NCEFileUtility.getAvatarFile().getAbsolutePath());
                        NCEFileUtility.deleteFile(NCEFileUtility.getPhotoFile().getAbsolutePath());

                        ContactManager.getInstance().appUserNumbers.remove(
                                StringUtils.normalizeNumber(Common.getInstance().getLoginUser()));

                        // The contact ID is removed only when contactsByNumber has an entry for
                        // the normalized login MSISDN, which keeps getContactId() from being
                        // called on null.
                        if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())) != null) {
                            ContactManager.getInstance().appUserContactIds.remove(
                                    ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())).getContactId());
                        }

                        return;
                    }
                }
            }

            // Reached only when no 15-character IMSI was available. The SIM serial is compared the
            // same way as the IMSI, with the same five outcomes, and this block also returns on
            // every path.
            if (tempSerialNumber != null && !tempSerialNumber.equals("")) {
                new StringBuilder("new serial ->").append(tempSerialNumber).append(" == old serial ->").append(Common.getInstance().getSimSerial());
                if ("".equals(Common.getInstance().getSimSerial()) || Common.getInstance().getSimSerial() == null) {
                    Common.getInstance().setBootState(2);
                    Common.getInstance().setBootCheckCount(0);
                    return;
                }

                if (tempSerialNumber.equals(Common.getInstance().getSimSerial())) {
                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(2);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        Common.getInstance().setBootState(0);
                        Common.getInstance().setBootCheckCount(0);

                        Intent intentStartService = new Intent(context, HalfPriceService.class);

                        intentStartService.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intentStartService.putExtra("showNotification", "RebootReceiver");
                        try {
                            VoopeeApplication.getAppContext().startService(intentStartService);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }

                        return;
                    }
                } else {
                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(1);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        // Same profile wipe as the IMSI-mismatch branch, triggered here by a
                        // different SIM serial.
                        Common.getInstance().setBootState(3);
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("FNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("LNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EMAIL", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("COUNTRY", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putInt2("COUNTRY_POS", 0);

                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EXPIRATION", "");

                        Common.getInstance().setMyInfo(null);

                        NCEFileUtility.deleteFile(NCEFileUtility.getAvatarFile().getAbsolutePath());
                        NCEFileUtility.deleteFile(NCEFileUtility.getPhotoFile().getAbsolutePath());

                        ContactManager.getInstance().appUserNumbers.remove(
                                StringUtils.normalizeNumber(Common.getInstance().getLoginUser()));

                        if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())) != null) {
                            ContactManager.getInstance().appUserContactIds.remove(
                                    ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())).getContactId());
                        }

                        return;
                    }
                }
            }

            // Last fallback, reached only when neither a valid IMSI nor a non-empty serial was
            // found. If the number is also null or empty, the method ends without writing any boot
            // state.
            if (tempMsisdn != null && !tempMsisdn.equals("")) {
                new StringBuilder("new msisdn ->").append(tempMsisdn).append(" == old msisdn ->").append(Common.getInstance().getMsisdn());
                if ("".equals(Common.getInstance().getMsisdn()) || Common.getInstance().getMsisdn() == null) {
                    Common.getInstance().setBootState(2);
                    Common.getInstance().setBootCheckCount(0);
                    return;
                }

                if (tempMsisdn.equals(Common.getInstance().getMsisdn())) {
                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(2);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        Common.getInstance().setBootState(0);
                        Common.getInstance().setBootCheckCount(0);

                        Intent intentStartService = new Intent(context, HalfPriceService.class);

                        intentStartService.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intentStartService.putExtra("showNotification", "RebootReceiver");
                        try {
                            VoopeeApplication.getAppContext().startService(intentStartService);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }

                        return;
                    }
                } else {

                    if ("".equals(Common.getInstance().getLoginUser())) {
                        Common.getInstance().setBootState(1);
                        Common.getInstance().setBootCheckCount(0);
                        return;
                    } else {
                        Common.getInstance().setBootState(3);
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("FNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("LNAME", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EMAIL", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("COUNTRY", "");
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putInt2("COUNTRY_POS", 0);

                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EXPIRATION", "");
                        Common.getInstance().setMyInfo(null);

                        NCEFileUtility.deleteFile(NCEFileUtility.getAvatarFile().getAbsolutePath());
                        NCEFileUtility.deleteFile(NCEFileUtility.getPhotoFile().getAbsolutePath());

                        ContactManager.getInstance().appUserNumbers.remove(
                                StringUtils.normalizeNumber(Common.getInstance().getLoginUser()));

                        if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())) != null) {
                            ContactManager.getInstance().appUserContactIds.remove(
                                    ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLoginMsisdn())).getContactId());
                        }

                        return;
                    }
                }
            }

        } else if (telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                || telManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
            // No readable SIM. A logged-out user gets state 4. A logged-in user gets state 0 and
            // the service started, unless SettingsProvider.GET_MSISDN_FROM_SIM is set, which also
            // gives state 4.
            if ("".equals(Common.getInstance().getLoginUser())) {
                Common.getInstance().setBootState(4);
                Common.getInstance().setBootCheckCount(0);
                return;
            } else {
                if (!SettingsProvider.GET_MSISDN_FROM_SIM) {
                    Common.getInstance().setBootState(0);
                    Common.getInstance().setBootCheckCount(0);

                    Intent intentStartService = new Intent(context, HalfPriceService.class);

                    intentStartService.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intentStartService.putExtra("showNotification", "RebootReceiver");
                    try {
                        VoopeeApplication.getAppContext().startService(intentStartService);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Common.getInstance().setBootState(4);
                    Common.getInstance().setBootCheckCount(0);
                    return;
                }
            }
        } else {
            // SIM not ready yet: re-check once signal strength changes
            if (simStateListener == null) {
                // Created once, with the context of the first call, and reused afterwards, so
                // later registrations keep that first context.
                simStateListener = new SimStateListener(context);
            }

            telManager.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Re-runs checkSimState from signal-strength callbacks. A callback acts only when the GSM
     * signal strength is above 0, the permissions are still held, and the SIM now reports ready.
     * The ready branch of checkSimState then unregisters this listener, so no further callbacks
     * trigger checks.
     */
    static class SimStateListener extends PhoneStateListener {
        private final Context context;

        SimStateListener(Context paramContext) {
            context = paramContext;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            if (gsmSignalStrength > 0) {
                if (PermissionUtils.hasPermissions(context, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        try {
                            // A SecurityException from the re-check is printed and swallowed, so
                            // the callback itself does not throw.
                            checkSimState(context);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
