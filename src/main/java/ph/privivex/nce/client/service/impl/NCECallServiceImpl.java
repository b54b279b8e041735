/*
 * Places outgoing calls and queues call-setup requests on NCEOmsSessionServiceImpl. makeCall
 * rejects the call if a call screen is open, then reads the active network and hands off to
 * placeCallByState. That method reads three minimize values, from the country-exceptions table
 * when roaming or from Common otherwise, and either shows MinimizeMyPhoneBillDialog or launches
 * the call. A launch uses launchCallScreenWithNat, launchCallScreen or launchSipCall, chosen by
 * SettingsProvider.OMS_ENABLED and whether sipDomain equals SBC_IP. initInstance must run before
 * getInstance returns anything.
 */
package ph.privivex.nce.client.service.impl;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.List;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.MaterialAlertDialogManager;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.NCECallService;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.minimize.MinimizeMyPhoneBillDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stun.STUNManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class NCECallServiceImpl implements NCECallService {
    private static final String TAG = NCECallServiceImpl.class.getSimpleName();

    /**
     * Process-wide instance, built by initInstance with the application context; getInstance
     * returns null until then.
     */
    private static NCECallService instance;

    private Context context;

    /**
     * Refreshed from SipManager in makeCall and placeCallByState, then read by launchSipCall; if
     * it is still null there, the NullPointerException is caught and printed.
     */
    private HalfPriceService halfPriceService;
    /**
     * Reused buffer that loadCountryRates fills with three country-specific minimize values; each
     * roaming call attempt overwrites it.
     */
    private int[] minimizeValues = new int[3];
    private MinimizeMyPhoneBillDialog minimizeDialog;

    public static boolean callActive = false;

    private NCECallServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance only once; later calls keep the first instance.
     */
    public static void initInstance() {
        if (instance == null) {
            instance = new NCECallServiceImpl(VoopeeApplication.getAppContext());
        }
    }

    public static NCECallService getInstance() {
        return instance;
    }

    @Override
    public final void makeCall(String number, CharSequence contactName) {
        String minimizeFirst, minimizeNext, minimizeLast;

        // Check first if CallScreenActivity is already active
        // If it is active, show a snackbar message and do not place the call
        if (CallScreenActivity.isActive) {
            // Shows a snackbar in the main activity's content frame with a fixed message resource;
            // no call state changes.
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624717);
            return;
        }

        NCEOmsServiceImpl.getInstance().setActive(false);
        halfPriceService = SipManager.getInstance().getHalfPriceService();
        try {
            NetworkInfo network = NetworkUtils.getActiveNetwork(VoopeeApplication.getAppContext());
            if (network != null) {
                switch (network.getType()) {
                    case 0:
                        placeCallByState(network, "2", number, contactName);
                        return;
                    case 1:
                        placeCallByState(network, "1", number, contactName);
                        return;
                    default:
                        placeCallByState(network, "3", number, contactName);
                        return;
                }
            } else if (HalfPriceService.localProfile.isRoaming()) {
                if (loadCountryRates(minimizeValues)) {
                    minimizeFirst = Integer.toString(minimizeValues[0]);
                    minimizeNext = Integer.toString(minimizeValues[1]);
                    minimizeLast = Integer.toString(minimizeValues[2]);
                } else {
                    minimizeFirst = Common.getInstance().getRoamingMinimizeFirst();
                    minimizeNext = Common.getInstance().getRoamingMinimizeNext();
                    minimizeLast = Common.getInstance().getRoamingMinimizeLast();
                }

            } else {
                minimizeFirst = Common.getInstance().getMinimizeFirst();
                minimizeNext = Common.getInstance().getMinimizeNext();
                minimizeLast = Common.getInstance().getMinimizeLast();

            }

            new StringBuilder("minimizeFirst::").append(minimizeFirst).append(" minimizeNext::").append(minimizeNext).append("minimizeLast::").append(minimizeLast);
            // Example: a first value of "3" opens the dialog with the number, the name and an
            // empty string. First "1" with next "3" reaches the error dialog just below, and first
            // "1" with next and last "1" reaches the error dialog at the end.
            if (minimizeFirst.equals("3")) {
                minimizeDialog = new MinimizeMyPhoneBillDialog(
                        HalfPriceAndroidClientActivity.getInstance(),
                        number, contactName, "");
                minimizeDialog.show();

                return;
            }

            if (minimizeNext.equals("3") || minimizeLast.equals("3")) {
                System.out.println("DISCONNECTED <----------");

                Common.getInstance().getMinimizeLast();

                MaterialAlertDialogManager.showConnectionErrorDialog(HalfPriceAndroidClientActivity.getInstance());
                return;
            }

            MaterialAlertDialogManager.showConnectionErrorDialog(HalfPriceAndroidClientActivity.getInstance());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void requestNatTraversal(String propNumber) {
        if (!CallScreenActivity.isActive)
            SipManager.isBParty = false;

        Intent serviceIntent;

        serviceIntent = new Intent(VoopeeApplication.getAppContext(), NCEOmsSessionServiceImpl.class);
        serviceIntent.setAction("ph.privivex.nce.oms.NAT_REQUEST"); //This will be used for requesting for NAT
        serviceIntent.putExtra("contactNumber", propNumber);

        try {
            // JobIntentService expects one job id per service class, so every enqueue in this
            // class uses 1. If enqueueing throws IllegalStateException, the request is dropped
            // after the trace is printed.
            JobIntentService.enqueueWork(context, NCEOmsSessionServiceImpl.class, 1, serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void requestStun(String number) {
        // STUNManager.prepare is called before the STUN_REQUEST is queued.
        STUNManager.prepare();

        Intent serviceIntent = new Intent(context, NCEOmsSessionServiceImpl.class);
        serviceIntent.setAction("ph.privivex.nce.oms.STUN_REQUEST");
        serviceIntent.putExtra("contactNumber", number);

        try {
            JobIntentService.enqueueWork(context, NCEOmsSessionServiceImpl.class, 1, serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void launchCallScreen(String const_number, CharSequence const_name) {
        if (NCEPhoneCallReceiver.resumePending) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624101);
        } else {
            if (!SipManager.isBParty) {
                Intent callIntent = new Intent(VoopeeApplication.getAppContext(), CallScreenActivity.class);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                callIntent.putExtra("call type", Constants.CALL_TYPES.SETUP);
                callIntent.putExtra("sip state", SipManagerState.CONNECTING);
                callIntent.putExtra("contact number", const_number);
                // Name order: the given name if it is non-empty, then the contact's display name,
                // then StringUtils.lookupName, then the number itself.
                if (TextUtils.isEmpty(const_name)) {
                    if (ContactDetailsManager.hasContact(const_number) && ContactDetailsManager.hasDisplayName(const_number)) {
                        callIntent.putExtra("contact name", ContactDetailsManager.getDisplayName2(const_number));
                    } else {
                        if (StringUtils.lookupName(const_number) != null) {
                            callIntent.putExtra("contact name", StringUtils.lookupName(const_number));
                        } else {
                            callIntent.putExtra("contact name", const_number);
                        }
                    }
                } else {
                    callIntent.putExtra("contact name", const_name);

                }
                // The photo extra is CONTENT_URI with the contact id appended when an id exists,
                // otherwise the string "-1".
                if (ContactDetailsManager.hasContact(const_number) && ContactDetailsManager.hasContactId(const_number)) {
                    callIntent.putExtra("contact_photo_id", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(ContactDetailsManager.getContactId2(const_number))).toString());
                } else {
                    callIntent.putExtra("contact_photo_id", "-1");
                }
                VoopeeApplication.getAppContext().startActivity(callIntent);
            }

            requestStun(const_number);
        }
    }

    /**
     * Used when OMS is enabled and sipDomain equals SBC_IP. Unlike launchCallScreen, it opens the
     * call screen regardless of isBParty. It then queues a NAT_REQUEST with the number after
     * formatNumberToDial, instead of a STUN request.
     */
    private void launchCallScreenWithNat(String const_number, CharSequence const_name) {
        if (NCEPhoneCallReceiver.resumePending) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624101);
        } else {
            Intent callIntent = new Intent(VoopeeApplication.getAppContext(), CallScreenActivity.class);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            callIntent.putExtra("call type", Constants.CALL_TYPES.SETUP);
            callIntent.putExtra("sip state", SipManagerState.CONNECTING);
            callIntent.putExtra("contact number", const_number);
            if (TextUtils.isEmpty(const_name)) {
                if (ContactDetailsManager.hasContact(const_number) && ContactDetailsManager.hasDisplayName(const_number)) {
                    callIntent.putExtra("contact name", ContactDetailsManager.getDisplayName2(const_number));
                } else {
                    if (StringUtils.lookupName(const_number) != null) {
                        callIntent.putExtra("contact name", StringUtils.lookupName(const_number));
                    } else {
                        callIntent.putExtra("contact name", const_number);
                    }
                }
            } else {
                callIntent.putExtra("contact name", const_name);

            }
            if (ContactDetailsManager.hasContact(const_number) && ContactDetailsManager.hasContactId(const_number)) {
                callIntent.putExtra("contact_photo_id", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(ContactDetailsManager.getContactId2(const_number))).toString());
            } else {
                callIntent.putExtra("contact_photo_id", "-1");
            }
            VoopeeApplication.getAppContext().startActivity(callIntent);

            String numberToDial = StringUtils.formatNumberToDial(const_number);
            Intent serviceIntent = new Intent(context, NCEOmsSessionServiceImpl.class);
            serviceIntent.setAction("ph.privivex.nce.oms.NAT_REQUEST");
            serviceIntent.putExtra("contactNumber", numberToDial);

            try {
                JobIntentService.enqueueWork(context, NCEOmsSessionServiceImpl.class, 1, serviceIntent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void extendCallSetupTimer(long extension, String contactNumber) {
        Intent serviceIntent = new Intent(context, NCEOmsSessionServiceImpl.class);
        serviceIntent.setAction("ph.privivex.nce.oms.EXTEND_TIMER");
        serviceIntent.putExtra("callSetupTimerExtension", extension);
        serviceIntent.putExtra("contactNumber", contactNumber);

        try {
            JobIntentService.enqueueWork(context, NCEOmsSessionServiceImpl.class, 1, serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Direct SIP path when OMS is disabled. The call screen opens with type SIP and state CALLING,
     * the OMS list is cleared, then halfPriceService.call2 dials the formatted number.
     */
    private void launchSipCall(String number2, CharSequence name) {
        Intent callIntent = new Intent(VoopeeApplication.getAppContext(), CallScreenActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
        callIntent.putExtra("sip state", SipManagerState.CALLING);
        callIntent.putExtra("contact number", number2);
        if (TextUtils.isEmpty(name)) {
            if (ContactDetailsManager.hasContact(number2) && ContactDetailsManager.hasDisplayName(number2)) {
                callIntent.putExtra("contact name", ContactDetailsManager.getDisplayName2(number2));
            } else {
                if (StringUtils.lookupName(number2) != null) {
                    callIntent.putExtra("contact name", StringUtils.lookupName(number2));
                } else {
                    callIntent.putExtra("contact name", number2);
                }
            }
        } else {
            callIntent.putExtra("contact name", name);
        }
        if (ContactDetailsManager.hasContact(number2) && ContactDetailsManager.hasContactId(number2)) {
            callIntent.putExtra("contact_photo_id", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(ContactDetailsManager.getContactId2(number2))).toString());
        } else {
            callIntent.putExtra("contact_photo_id", "-1");
        }
        VoopeeApplication.getAppContext().startActivity(callIntent);
        NCEOmsServiceImpl.getInstance().setList((List) null);
        String numberToDial = StringUtils.formatNumberToDial(number2);
        // Every failure from call2, including a null halfPriceService, is printed and swallowed;
        // the call screen has already been started and stays open.
        try {
            halfPriceService.call2(numberToDial);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParseException e2) {
            e2.printStackTrace();
        } catch (InvalidArgumentException e3) {
            e3.printStackTrace();
        } catch (SipException e4) {
            e4.printStackTrace();
        } catch (SdpException e5) {
            e5.printStackTrace();
        }
    }

    /**
     * Fills rates[0..2] from columns 5, 6 and 7 of the first matching row and returns true. If the
     * query gives null or no rows, it returns false and leaves rates unchanged. Example: a row
     * holding 1, 2 and 3 in those columns makes the caller use "1", "2" and "3". The cursor is
     * closed on both the normal and the throwing path, and any error is rethrown.
     */
    private static boolean loadCountryRates(int[] rates) {
        boolean res = true;
        Cursor c = CountryExceptionsTable.query(Common.getInstance().getCurrentCountry());
        try {
            if (c == null || c.getCount() == 0) {
                res = false;
            } else {
                c.moveToFirst();
                rates[0] = c.getInt(5);
                rates[1] = c.getInt(6);
                rates[2] = c.getInt(7);
            }
            if (c != null) {
                c.close();
            }
            return res;
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
    }

    /**
     * Only a CONNECTED network leads to a call; every other state shows the connection error
     * dialog. currentState is the "1", "2" or "3" code that makeCall chose from the network type.
     */
    private void placeCallByState(NetworkInfo network, String currentState, String number, CharSequence name) {
        halfPriceService = SipManager.getInstance().getHalfPriceService();
        HalfPriceService.getSipState();
        NetworkInfo.State state;
        String minimizeFirst;
        String minimizeNext;
        String minimizeLast;
        switch ((state = network.getState())) {
            case CONNECTED:
                new StringBuilder("CONNECTED ").append(network.getType());
                // Uses the same source order as makeCall: the country row when roaming and one
                // exists, then roaming defaults, then normal defaults when not roaming.
                if (HalfPriceService.localProfile.isRoaming()) {
                    if (loadCountryRates(minimizeValues)) {
                        minimizeFirst = Integer.toString(minimizeValues[0]);
                        minimizeNext = Integer.toString(minimizeValues[1]);
                        minimizeLast = Integer.toString(minimizeValues[2]);
                    } else {
                        minimizeFirst = Common.getInstance().getRoamingMinimizeFirst();
                        minimizeNext = Common.getInstance().getRoamingMinimizeNext();
                        minimizeLast = Common.getInstance().getRoamingMinimizeLast();
                    }
                } else {
                    minimizeFirst = Common.getInstance().getMinimizeFirst();
                    minimizeNext = Common.getInstance().getMinimizeNext();
                    minimizeLast = Common.getInstance().getMinimizeLast();
                }
                new StringBuilder("call MPB::").append(minimizeFirst).append(minimizeNext).append(minimizeLast);
                // A first value of "3" shows the dialog instead of calling. Every other
                // combination, traced branch by branch below, reaches the same dispatch:
                // launchCallScreenWithNat when OMS is enabled and sipDomain equals SBC_IP,
                // launchCallScreen when OMS is enabled otherwise, and launchSipCall when OMS is
                // disabled. Example: state "1" with values "2", "1", "2" fails the first two tests
                // and lands in the last else branch.
                if (minimizeFirst.equals("3")) {
                    minimizeDialog = new MinimizeMyPhoneBillDialog(
                            HalfPriceAndroidClientActivity
                                    .getInstance(),
                            number, name, "");
                    minimizeDialog.show();
                    return;
                } else if (minimizeFirst.equals(currentState) && !currentState.equals("3")) {
                    System.out.println("CONNECTED if<----------");
                    if (SettingsProvider.OMS_ENABLED) {
                        // The domain is compared without regard to case.
                        if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
                            launchCallScreenWithNat(number, name);
                        } else {
                            launchCallScreen(number, name);
                        }
                    } else {
                        launchSipCall(number, name);
                    }
                    return;
                } else if (!minimizeNext.equals(currentState) || currentState.equals("3")) {
                    if (minimizeLast.equals(currentState) && !currentState.equals("3")) {
                        System.out.println("CONNECTED if<----------");
                        if (SettingsProvider.OMS_ENABLED) {
                            if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
                                launchCallScreenWithNat(number, name);
                            } else {
                                launchCallScreen(number, name);
                            }
                        } else {
                            launchSipCall(number, name);
                        }
                        return;
                    }
                    if (SettingsProvider.OMS_ENABLED) {
                        if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
                            launchCallScreenWithNat(number, name);
                        } else {
                            launchCallScreen(number, name);
                        }
                    } else {
                        launchSipCall(number, name);
                    }
                    return;
                } else {
                    System.out.println("CONNECTED if<----------");
                    if (SettingsProvider.OMS_ENABLED) {
                        if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
                            launchCallScreenWithNat(number, name);
                        } else {
                            launchCallScreen(number, name);
                        }
                    } else {
                        launchSipCall(number, name);
                    }
                    return;
                }
            default:
                MaterialAlertDialogManager.showConnectionErrorDialog(HalfPriceAndroidClientActivity.getInstance());
                return;
        }
    }
}
