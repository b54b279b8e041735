package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.PowerManager;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

import jsip.sdp.SdpException;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;
import org.greenrobot.eventbus.EventBus;
import ph.privivex.commons.util.system.VibrationUtils;
import ph.privivex.nce.Utils;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.sip.SipRequestState;
import ph.privivex.nce.utils.Common;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {

    static final String logTag = HalfPriceService.class.getSimpleName();
    /**
     * Daemon timer shared by all instances, so a pending cancel task never keeps the process
     * alive.
     */
    private static final Timer waitCallTimer = new Timer("WaitCallEstablished", true);
    public static String statusText = "";
    public static SipManager sipManager = null;
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static boolean callActive2 = false;
    public static long lastUpdateTime = 0L;
    public static boolean contactsChanged = false;
    public static String callerName = "";
    public static LocalSipProfile localProfile = null;
    public static boolean audioRouted = false;
    public static Ringtone ringtone2 = null;
    private static boolean canEndDirectly = true;
    private static boolean cancelPending = false;
    private static PendingCancelTask pendingCancelTask;
    public static TopUpPopUpMaterialDialog topUpDialog;

    public final void reRegister(boolean force) {
        // Runs on its own thread named "SendReregister", so the caller returns before any of the
        // checks or the SIP send.
        new Thread(
                new Runnable() {
                    public void run() {
                        // Taken together these checks proceed only when the login flag is set, the
                        // account type is not 1 and the account status is neither 3 nor 4.
                        if (Common.getInstance().getLoginFlag() != 0
                                && (Common.getInstance().getAccountStatus() != 3 || Common.getInstance().getAccountType() == 1)
                                && Common.getInstance().getAccountType() != 1
                                && Common.getInstance().getAccountStatus() != 4) {
                            // The flag tells the call screen a re-registration is owed, so no
                            // REGISTER is sent from here.
                            if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP) && CallScreenActivity.isActive) {
                                // re-registration is postponed while the call screen is shown
                                CallScreenActivity.sbcPending = true;
                            } else if (Common.getInstance().getRegistrationStep() == 9
                                    || getSipState() == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP
                                    || ((Common.getInstance().getRegistrationStep() == 5 || Common.getInstance().getRegistrationStep() == 4 || Common.getInstance().getRegistrationStep() == 8)
                                    && (getSipState() == SipManagerState.IDLE || getSipState() == SipManagerState.ERROR))) {
                                // The isRegistering flag is cleared only for a forced request made
                                // while no call screen is active.
                                if (!CallScreenActivity.isActive && force) {
                                    SipManager.isRegistering = false;
                                }
                                ContactsContentObserver.updatePending = false;
                                sipManager.sendReRegister(force);
                            }
                        }
                    }
                },
                "SendReregister"
        ).start();
    }

    static class PendingCancelTask extends TimerTask {
        private PendingCancelTask() {
        }

        public void run() {
            pendingCancelExpired();
            // A CANCEL is sent only if one was flagged while the timer was waiting;
            // pendingCancelExpired runs first either way.
            if (cancelPending) {
                consumePendingCancel();
                sipManager.sendCancel();
            }
        }
    }

    private PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock partialWakeLock;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

        }
    };
    private boolean audioFocusGranted = false;
    public AudioManager audioManager = null;

    EventBus eventBus;

    private final Runnable subscribeRunnable = new SubscribeRunnable(this);

    public final int audioRouteType() {
        // Ring stream while INCOMING, voice-call stream in MODE_IN_CALL or MODE_IN_COMMUNICATION,
        // music stream otherwise.
        return sipState != SipManagerState.INCOMING ? audioManager.getMode() != AudioManager.MODE_IN_CALL && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
    }

    public static void scheduleCancel() {
        if (pendingCancelTask != null) {
            // Any earlier task is handed to cancelPendingCancelTask before the field is
            // overwritten, so one task is tracked at a time.
            cancelPendingCancelTask();
        }
        // Until the task runs, cancelCall only sets the CANCEL state instead of ending the call.
        canEndDirectly = false;
        cancelPending = false;
        pendingCancelTask = new PendingCancelTask();
        // The delay is in milliseconds; if the extended setup timer returns 10000, the task fires
        // after 45000 ms.
        waitCallTimer.schedule(pendingCancelTask, 35000L + sipManager.getExtendedCallSetupTimer());
    }

    public SipContact currentContact = null;

    public final void invite(String toFullURI) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        // An empty URI or a state not ready to call returns silently, leaving currentContact
        // unchanged.
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState)) {
            return;
        }
        currentContact = new SipContact(toFullURI, SettingsProvider.sipDomain, true);
        sipManager.sendInvite(currentContact);
    }

    public final void inviteWithExtra(String toFullURI, String extra) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState) || SipManager.cancelCallReceived) {
            return;
        }
        currentContact = new SipContact(toFullURI, SettingsProvider.sipDomain, true);
        // Only an empty extra selects the plain invite; a null extra is passed on to the
        // two-argument send.
        if (!"".equals(extra)) {
            sipManager.sendInvite(currentContact, extra);
        } else {
            sipManager.sendInvite(currentContact);
        }
    }

    public final void call2(String toFullURI) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState) || SipManager.cancelCallReceived) {
            return;
        }
        // inviteWithExtra repeats these same guards before sending.
        inviteWithExtra(toFullURI, "");
    }

    public static void cancelCall() {
        new StringBuilder("hasPendingCancel = ").append(cancelPending);
        if (canEndDirectly) {
            cancelPendingCancelTask();
            sipManager.endCall();
        } else {
            sipManager.setStatusChanged(SipManagerState.CANCEL);
        }
    }

    public static void declineIncomingCall() {
        try {
            // Any checked SIP failure falls back to the call screen's own decline.
            sipManager.declineCall();
        } catch (SipException e) {
            CallScreenActivity.getInstance().declineCall();
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            CallScreenActivity.getInstance().declineCall();
            e.printStackTrace();
        } catch (ParseException e) {
            CallScreenActivity.getInstance().declineCall();
            e.printStackTrace();
        } catch (SdpException e) {
            CallScreenActivity.getInstance().declineCall();
            e.printStackTrace();
        }
    }

    public static boolean acceptIncomingCall() {
        // Ringing and vibration stop even when the accept below fails.
        stopRingtone();
        VibrationUtils.stopVibration();
        try {
            return sipManager.acceptCall();
        } catch (SipException e) {
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SdpException e) {
            e.printStackTrace();
        }
        // Every checked exception is reported as a failed accept.
        return false;
    }

    @Deprecated
    public static void stopRingtone() {
        if (ringtone2 != null) {
            ringtone2.stop();
        }
    }

    public static boolean isRingtonePlaying() {
        if (ringtone2 != null) {
            try {
                return ringtone2.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public final void sendSignUp(SipRequestState reason, String imsi) {
        // Sign-up always targets this fixed contact and replaces currentContact.
        currentContact = new SipContact("carrier.example", SettingsProvider.sipDomain, true);
        try {
            sipManager.sendSignUpMesage(currentContact, reason, imsi);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (SdpException e) {
            e.printStackTrace();
        } catch (SipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendSignUp, this lets every exception reach the caller.
     */
    public static void changeMsisdn(SipRequestState reason) throws NullPointerException, ParseException, InvalidArgumentException, SipException {
        sipManager.sendChangeMSISDNRequest(reason);
    }
}
