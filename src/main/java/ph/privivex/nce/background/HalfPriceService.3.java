package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.privivex.rtp.RtpStreamSender;
import org.greenrobot.eventbus.EventBus;
import ph.privivex.commons.util.system.VibrationUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.InitialSubscribeManager;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusChangedEvent;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.sip.SipSession;
import ph.privivex.nce.softwareupdate.SoftwareUpdateDialog;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {
    /**
     * These static fields are shared across the process. Activities and the call timer thread read
     * them directly.
     */
    public static String statusText = "";
    public static SipManager sipManager = null;
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static boolean callActive = false;
    public static boolean jsrStarted = false;
    public static int retryCount = 0;
    public static long lastUpdateTime = 0;
    public static boolean contactsChanged = false;
    public static LocalSipProfile localProfile = null;

    public static boolean audioRouted = false;

    public static Ringtone ringtone2 = null;
    private static MoodModel moodModel = null;
    /**
     * This is set back to true on RINGING and SESSION_PROGRESS.
     */
    private static boolean canEndDirectly = true;
    private static boolean cancelPending = false;
    public PowerManager powerManager;
    public HalfPriceAndroidClientActivity activity;
    public Class<?> activityClass;
    private SimStateListener simStateListener;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    EventBus eventBus;
    /**
     * The Handler binds to the looper of the thread that creates the service.
     */
    public final Handler handler = new Handler();
    public int retryCount2 = 0;
    public int attemptCount = 0;
    protected Intent launchIntent = null;
    /**
     * This listener ignores every audio focus change.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    boolean registered = false;
    public SipContact currentContact = null;
    public AudioManager audioManager = null;

    private Thread callTimerThread = null;

    private InitialSubscribeManager initialSubscribeManager = null;

    // Reacts to a SIP state change by opening or updating the matching screen.
    @Override
    public void SipManagerStatusChanged(SipManagerStatusChangedEvent event) {
        // sipState is written before anything else because the call timer thread polls this static
        // field to decide whether to keep running. Every branch below also reads the new value.
        sipState = event.getState();

        interruptWaitThread();

        new StringBuilder("state is: ").append(sipState);
        // The status notification is refreshed only for registration-level states. Call states
        // refresh through showCallNotification in their own branches.
        if (sipState == SipManagerState.IDLE
                || sipState == SipManagerState.REGISTERING
                || sipState == SipManagerState.UNREGISTERING
                || sipState == SipManagerState.READY
                || sipState == SipManagerState.ERROR) {
            postNotificationUpdate();
        }
        switch (sipState) {

            case SOFTWARE_UPDATE:
                launchIntent = new Intent(this.getApplicationContext(), SoftwareUpdateDialog.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);

                // A software update prompt also puts the service back to idle, the same way the
                // IDLE case does.
                contactsChanged = false;
                if (initialSubscribeManager != null)
                    initialSubscribeManager.setState(1);
                sipManager.resetIdle();

                break;

            case NUMBER_OR_COUNTRY_BLACK_LISTED:
                Common.getInstance().setRequestStatus(0);
                // A running SignUpActivity receives the state directly. Otherwise a new one is
                // started with the state in the "sip state" extra. FLAG_ACTIVITY_NEW_TASK is
                // required because a Service context is starting the activity.
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.NUMBER_OR_COUNTRY_BLACK_LISTED);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.NUMBER_OR_COUNTRY_BLACK_LISTED);

                    startActivity(launchIntent);
                }
                break;

            case ALREADY_REGISTERED:
                Common.getInstance().setRequestStatus(0);
                // The same key from sipManager becomes both the stored SIP key and the profile's
                // SIP password.
                String userId = sipManager.getKey();

                Common.getInstance().setSipKey(userId);

                localProfile.setSipPassword(userId);
                localProfile.setSipDomain(SettingsProvider.sipDomain);

                // The user name is read before refreshUserProfile runs, so the profile gets the
                // value that was saved before the refresh.
                String userName = Common.getInstance().getSavedUserName();
                Common.getInstance().setRegistrationStatus(0);

                // These two pauses block the listener thread for about one second in total, around
                // the profile refresh.
                SystemClock.sleep(500);
                Common.getInstance().refreshUserProfile();

                SystemClock.sleep(500);

                localProfile.setUserName(userName);
                localProfile.setDisplayName(userName);

                TelephonyManager tMgr = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                // SIM info is saved only when the SIM reports ready. Any other SIM state skips
                // saving.
                if (tMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
                    SignUpActivity.saveSimInfo();

                WelcomeScreenFragment.cancelOobRequest();

                // If the main activity exists, the user is marked signed in. Its views are rebuilt
                // in place when it is in the foreground; otherwise it is relaunched. Any open
                // sign-up screen is closed either way.
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    // move on to Voopee Screen
                    Common.getInstance().setSignedInStatus(1);
                    if (HalfPriceAndroidClientActivity.isInForeground) {
                        activity.initViews();
                    } else {
                        launchIntent = new Intent(this.getApplicationContext(), HalfPriceAndroidClientActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                    if (SignUpActivity.getInstance() != null)
                        SignUpActivity.getInstance().finish();

                } else {
                    new StringBuilder("Continue to SignUpActivity voopeescreen:: ").append(Common.getInstance().getVoopeeScreen());
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().updateSipState(SipManagerState.ALREADY_REGISTERED);
                    } else {
                        // A voopee screen value of 12 is kept as is. Any other value is reset to 0
                        // before sign-up is launched.
                        if (Common.getInstance().getVoopeeScreen() != 12)
                            Common.getInstance().setVoopeeScreen(0);
                        launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("sip state", SipManagerState.ALREADY_REGISTERED);

                        startActivity(launchIntent);
                    }
                }
                break;

            case CHANGE_SIM_ERROR:
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.CHANGE_SIM_ERROR);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.CHANGE_SIM_ERROR);

                    startActivity(launchIntent);
                }
                break;

            case GO_TO_MANDATORY_SCREEN:
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.GO_TO_MANDATORY_SCREEN);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.GO_TO_MANDATORY_SCREEN);

                    startActivity(launchIntent);
                }
                break;

            case ERROR_IN_SIGN_UP:
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.ERROR_IN_SIGN_UP);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.ERROR_IN_SIGN_UP);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP_GET_CODE_DONE:
                Common.getInstance().setRequestStatus(0);
                // This state reaches the sign-up screen as SIGN_UP, not as SIGN_UP_GET_CODE_DONE.
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP_GET_NUMBERS_DONE:
                Common.getInstance().setRequestStatus(0);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_GET_NUMBERS_DONE);
                else {
                    Common.getInstance().getVoopeeScreen();
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_GET_NUMBERS_DONE);

                    startActivity(launchIntent);
                }
                break;
            case SIGN_UP_GET_CODE_ERROR:
                Common.getInstance().setRequestStatus(0);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_GET_CODE_ERROR);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_GET_CODE_ERROR);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP_GET_NUMBERS_ERROR:

                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_GET_NUMBERS_ERROR);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_GET_NUMBERS_ERROR);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP:
                Common.getInstance().setRequestStatus(0);

                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP_SUCCESSFUL:
                Common.getInstance().setRequestStatus(0);
                localProfile.setSipDomain(SettingsProvider.sipDomain);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_SUCCESSFUL);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_SUCCESSFUL);

                    startActivity(launchIntent);
                }
                // The network country ISO, not the SIM one, is what the profile stores as its
                // mobile country code.
                String mcc = telephonyManager.getNetworkCountryIso();
                localProfile.setMobileCountryCode(mcc);

                String simCountryISO = telephonyManager.getSimCountryIso();
                // SubscriptionManager exists from API 22. On those versions the country ISO of the
                // SIM in slot 0 replaces the TelephonyManager value, but only when it is
                // non-empty. Otherwise the TelephonyManager value is kept.
                if (Build.VERSION.SDK_INT >= 22) {
                    SubscriptionInfo subscriptionInfo = SubscriptionManager.from(VoopeeApplication.getAppContext()).getActiveSubscriptionInfoForSimSlotIndex(0);
                    if (subscriptionInfo != null && !TextUtils.isEmpty(subscriptionInfo.getCountryIso())) {
                        simCountryISO = subscriptionInfo.getCountryIso();
                    }
                }

                Common.getInstance().setSimCountryIso(simCountryISO);
                break;

            case VOOPEE_REGISTER_MANDATORY_DONE:
                Common.getInstance().setRequestStatus(0);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.VOOPEE_REGISTER_MANDATORY_DONE);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.VOOPEE_REGISTER_MANDATORY_DONE);

                    startActivity(launchIntent);
                }
                break;

            case VOOPEE_REGISTER_FIRST_TOP_UP_DONE:
                Common.getInstance().setRequestStatus(0);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP_DONE);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP_DONE);

                    startActivity(launchIntent);
                }
                break;

            case BALANCE_INQUIRY_SUCCESSFUL:
                Common.getInstance().setRequestStatus(0);
                // activityClass is used for one launch and then cleared, so it has to be set again
                // before the next BALANCE_INQUIRY_SUCCESSFUL.
                launchIntent = new Intent(getApplicationContext(), activityClass);

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_SUCCESSFUL);

                startActivity(launchIntent);
                activityClass = null;
                break;

            case IDLE:
                contactsChanged = false;
                if (initialSubscribeManager != null)
                    initialSubscribeManager.setState(1);
                sipManager.resetIdle();
                break;
            // Re-registering during a call stops RTP sending, ringing and vibration, and tells the
            // call screen.
            case REGISTERING:
                CallScreenActivity.cancelCountDown();
                contactsChanged = false;
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    stopRingtone();
                    VibrationUtils.stopVibration();
                    if (CallScreenActivity.getInstance() != null) {
                        // The bundle keys match the extras used when launching CallScreenActivity:
                        // "call type", "sip state" and "contact number".
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.REGISTERING);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }

                break;
            // Unregistering stops RTP sending during a call but leaves ringtone and vibration as
            // they are.
            case UNREGISTERING:
                contactsChanged = false;
                CallScreenActivity.cancelCountDown();
                if (initialSubscribeManager != null)
                    initialSubscribeManager.setState(1);

                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.UNREGISTERING);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }

                break;
            case ERROR:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.ERROR);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;

            case SIGN_UP_GET_NUMBERS_FAILED:
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_GET_NUMBERS_FAILED);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_GET_NUMBERS_FAILED);

                    startActivity(launchIntent);
                }
                break;

            case SIGN_UP_MAXIMUM_COUNT_REACHED:
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP_MAXIMUM_COUNT_REACHED);
                else {
                    launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP_MAXIMUM_COUNT_REACHED);

                    startActivity(launchIntent);
                }
                break;

            case READY:
                // READY ends everything still tied to a call: the countdown, the timer reference,
                // the ringtone and vibration.
                CallScreenActivity.cancelCountDown();
                // Dropping the reference lets the next ANSWERED or ESTABLISHED start a new timer
                // thread. The old thread ends by itself because its loop condition no longer holds
                // once sipState is READY.
                callTimerThread = null;
                stopRingtone();
                VibrationUtils.stopVibration();
                if (CallScreenActivity.isActive) {

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.READY);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;

            case CALLING:
                // The call screen is marked active before the state is delivered, so later states
                // such as DECLINED or BUSY are passed to it.
                CallScreenActivity.isActive = true;
                CallScreenActivity.cancelCountDown();
                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putString("contact number", CallScreenActivity.getInstance().getContactNumber());
                    bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                    bundle.putSerializable("sip state", SipManagerState.CALLING);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                } else {
                    launchIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    launchIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                    launchIntent.putExtra("contact number", CallScreenActivity.getInstance().getContactNumber() != null ? (CallScreenActivity.getInstance().getContactNumber() != null && CallScreenActivity.getInstance().getContactNumber().equals("") ? currentContact.getSipUserName() : CallScreenActivity.getInstance().getContactNumber()) : currentContact.getSipUserName());
                    launchIntent.putExtra("sip state", SipManagerState.CALLING);
                    startActivity(launchIntent);
                }
                showCallNotification(0, false, SipManagerState.READY);

                break;
            case RINGING:
                CallScreenActivity.isActive = true;
                canEndDirectly = true;
                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                    // A null or empty number from the call screen falls back to the current
                    // contact's SIP user name.
                    bundle.putString("contact number", CallScreenActivity.getInstance().getContactNumber() != null ? (CallScreenActivity.getInstance().getContactNumber() != null && CallScreenActivity.getInstance().getContactNumber().equals("") ? currentContact.getSipUserName() : CallScreenActivity.getInstance().getContactNumber()) : currentContact.getSipUserName());
                    bundle.putSerializable("sip state", SipManagerState.RINGING);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                showCallNotification(0, false, SipManagerState.READY);
                break;
            case SESSION_PROGRESS:
                canEndDirectly = true;
                CallScreenActivity.isActive = true;
                // Audio is routed already while the call is in progress, before it is answered.
                startAudioRouting();

                resetCallState();
                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                    bundle.putString("contact number", CallScreenActivity.getInstance().getContactNumber() != null ? (CallScreenActivity.getInstance().getContactNumber() != null && CallScreenActivity.getInstance().getContactNumber().equals("") ? currentContact.getSipUserName() : CallScreenActivity.getInstance().getContactNumber()) : currentContact.getSipUserName());
                    bundle.putSerializable("sip state", SipManagerState.SESSION_PROGRESS);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                showCallNotification(0, false, SipManagerState.READY);

                break;
            case INCOMING:

                // The call screen is shown only when the manager has a current session. Without
                // one, the manager is reset and no screen is opened.
                if (sipManager.getCurrentSession() != null && sipState != SipManagerState.CANCEL && sipManager.getCurrentSession() != null && sipState != SipManagerState.DECLINED) {
                    CallScreenActivity.isActive = true;

                    launchIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    launchIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                    launchIntent.putExtra("sip state", SipManagerState.INCOMING);

                    // The number shown is the formatted caller number, but contact lookups below
                    // use the raw caller number.
                    launchIntent.putExtra("contact number", PhoneUtils.formatPhoneNumber(sipManager.getCurrentSession().getCallerNumber()));
                    if (ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber())) {
                        launchIntent.putExtra("contact name", ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber()) ? ContactDetailsManager.getDisplayName2(sipManager.getCurrentSession().getCallerNumber()) : null);
                        // The photo extra is the contact's content URI when a contact id is known,
                        // and "-1" otherwise.
                        launchIntent.putExtra("contact_photo_id", (ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber())) ?
                                (ContactDetailsManager.hasContactId(sipManager.getCurrentSession().getCallerNumber()) ? (ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(ContactDetailsManager.getContactId2(sipManager.getCurrentSession().getCallerNumber())).longValue())).toString() : "-1") : "-1");
                    }
                    startActivity(launchIntent);

                    eventBus.d(new CallEvent(CallEvent.INCOMING_CALL));

                    CallScreenActivity.cancelCountDown();
                } else {
                    sipManager.reset();
                }
                break;
            case BYE:
                RtpStreamSender.sending = false;
                CallScreenActivity.cancelCountDown();
                // The audio mode returns to normal when the call ends with BYE, DECLINED or
                // CANCEL.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putSerializable("sip state", SipManagerState.BYE);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                break;
            case DECLINED:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    Bundle bundle = new Bundle();
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();

                    new StringBuilder("DECLINED sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;


                        // Without a call screen, the number comes from the session's caller
                        // number.
                        if (CallScreenActivity.getInstance() != null)
                            attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
                                    sipSession.getCallerNumber();
                        else
                            attendedCallerNumber = sipSession.getCallerNumber();


                        bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                        bundle.putString("contact number", attendedCallerNumber);

                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    if (CallScreenActivity.getInstance() != null) {
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.DECLINED);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            case BUSY:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();

                    new StringBuilder("BUSY sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;

                        attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
                                sipSession.getCallerNumber();

                    }

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.BUSY);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            case UNREACHABLE:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();
                    new StringBuilder("UNREACHABLE sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;
                        attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() : sipSession.getCallerNumber();

                    }

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.UNREACHABLE);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            case ANSWERED:
            case ESTABLISHED:
                CallScreenActivity.isActive = true;
                final SipManagerState state = SipManagerState.ANSWERED;

                startAudioRouting();
                stopRingtone();
                resetCallState();
                VibrationUtils.stopVibration();
                // Only one timer thread runs per call. ESTABLISHED usually follows ANSWERED and
                // enters this case again, and the null check stops a second thread from starting.
                // READY clears the field so the next call can start a new one.
                if (callTimerThread == null) {
                    // Refreshes the call screen and the call duration once a second while the call lasts.
                    callTimerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Bundle bundle = new Bundle();

                            // The loop rereads the static sipState once a second and exits as soon
                            // as it is anything other than ANSWERED, ESTABLISHED, HOLD, HOLDING or
                            // RETRIEVING. Hold and retrieve therefore keep the same timer alive,
                            // while any ending state such as BYE or READY stops it without an
                            // explicit signal.
                            while (sipState == SipManagerState.ANSWERED || sipState == SipManagerState.ESTABLISHED || sipState == SipManagerState.HOLD || sipState == SipManagerState.HOLDING || sipState == SipManagerState.RETRIEVING) {

                                CallScreenActivity.cancelCountDown();
                                if (CallScreenActivity.isActive) {

                                    String attendedCallerNumber = null;
                                    if (sipManager.getCurrentSession() != null) {
                                        boolean isBParty = SipManager.isBParty;

                                        attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() : sipManager.getCurrentSession().getCallerNumber();
                                        bundle.putString("contact number", attendedCallerNumber);
                                    }

                                    if (CallScreenActivity.getInstance() != null) {
                                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);

                                        // HOLD, HOLDING and RETRIEVING all reach the call screen
                                        // as HOLD while the timer runs. Only the dedicated
                                        // RETRIEVING and HOLDING cases below send their own state.
                                        if (sipState == SipManagerState.ANSWERED)
                                            bundle.putSerializable("sip state", SipManagerState.ANSWERED);
                                        else if (sipState == SipManagerState.ESTABLISHED)
                                            bundle.putSerializable("sip state", SipManagerState.ESTABLISHED);
                                        else
                                            bundle.putSerializable("sip state", SipManagerState.HOLD);

                                        CallScreenActivity.getInstance().restoreCallState(bundle);
                                    }
                                } else if (CallScreenActivity.isActive && CallScreenActivity.getInstance() != null && sipState != SipManagerState.ANSWERED) {
                                    CallScreenActivity.getInstance().onEstablished();
                                }
                                // Duration counting starts only after ANSWERED. The first
                                // ESTABLISHED tick with lastUpdateTime at 0 records the start
                                // time, and later ticks store the whole seconds elapsed in
                                // retryCount. For example, 2,700,000,000 ns elapsed gives 2,
                                // because the integer division truncates.
                                if (sipState != SipManagerState.ANSWERED) {

                                    if (sipState == SipManagerState.ESTABLISHED && lastUpdateTime == 0) {
                                        lastUpdateTime = System.nanoTime();
                                    }
                                    retryCount = (int) ((System.nanoTime() - lastUpdateTime) / 1000000000);
                                }
                                showCallNotification(0, false, SipManagerState.READY);
                                try {
                                    // The screen and notification refresh once a second. An
                                    // interrupt only prints the trace, and the loop goes on to
                                    // recheck sipState.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, "CallTimerThread");
                    // The thread runs at maximum priority so the once-a-second screen and
                    // notification updates keep pace during a call.
                    callTimerThread.setPriority(Thread.MAX_PRIORITY);
                    callTimerThread.start();
                }
                // A pending resume flag from NCEPhoneCallReceiver puts this call on hold as soon
                // as it is answered or established, and moves the call screen to the back. The
                // hold request flag is set before holdCall("1") is issued.
                if (NCEPhoneCallReceiver.resumePending) {
                    // Hold the current call
                    RtpStreamSender.holdRequested = true;
                    holdCall("1");
                    CallScreenActivity.getInstance().moveTaskToBack(true);
                }
                break;

            case RETRIEVING:
                if (CallScreenActivity.isActive) {
                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.RETRIEVING);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }

                break;
            case HOLDING:
                if (CallScreenActivity.isActive) {
                    CallScreenActivity.cancelCountDown();
                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.HOLDING);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            case INVALID:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    CallScreenActivity.cancelCountDown();

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.INVALID);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            case CANCEL:
                // Media and ringing stop even when the call screen is not active. In that case the
                // manager is simply reset.
                RtpStreamSender.sending = false;
                CallScreenActivity.cancelCountDown();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                stopRingtone();
                VibrationUtils.stopVibration();
                if (CallScreenActivity.isActive) {
                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.CANCEL);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    } else {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                        launchIntent.putExtra("sip state", SipManagerState.CANCEL);
                        startActivity(launchIntent);
                    }
                } else
                    sipManager.reset();
                break;
            case PAYMENT_REQUIRED:
                RtpStreamSender.sending = false;
                CallScreenActivity.cancelCountDown();
                // PAYMENT_REQUIRED stops RTP sending whether or not the call screen is marked
                // active.
                SipSession sipSession = sipManager.getCurrentSession();
                if (sipSession != null) {
                    String attendedCallerNumber = null;
                    boolean isBParty = SipManager.isBParty;

                    attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
                            sipSession.getCallerNumber();
                }
                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putSerializable("sip state", SipManagerState.PAYMENT_REQUIRED);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                break;
            default:
                break;
        }
    }
}
