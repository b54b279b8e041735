package ph.privivex.nce.background;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TooManyListenersException;

import jsip.sdp.SdpException;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.InitialSubscribeManagerForWS;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.signup.MandatoryDataModel;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

/**
 * The service tracks contact sync status, the proximity sensor and SIP manager state. Its static
 * SIP fields must be set before the static send and register methods are used.
 */
@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver,
        SensorEventListener, SipManagerStatusListener {

    public static TopUpPopUpMaterialDialog topUpDialog;

    /** logging tag. */
    static final String logTag = HalfPriceService.class.getSimpleName();

    /** shared handler for threading. */
    public final Handler handler = new Handler();
    /** status of sip register. **/
    public static String statusText = "";
    /** Provide local sip profile. */
    public static LocalSipProfile localProfile = null;
    /** VOOPee reference to hold sip stack. */
    public static SipManager sipManager = null;
    /** internal state for sip. */
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static boolean callActive = false;
    /** set once the mandatory data step has succeeded. */
    public static boolean mandatoryCompleted = false;

    private PowerManager.WakeLock partialWakeLock;
    protected Intent launchIntent = null;
    protected String defaultCountry = Constants.callStateIdle;
    public static int retryCount = 0;
    public boolean foregroundActive;
    int callScreenState = 0;

    private boolean audioFocusGranted = false;
    private static Method reflectMethod;
    public static boolean contactsChanged = false;
    private NotificationManager notificationManager;
    public static long lastUpdateTime = 0L;
    private UploadPhotoWSClient uploadPhotoClient;
    private SensorManager sensorManager;
    private ArrayList<String> pendingSubscribes = new ArrayList<String>();
    private ArrayList<String> pendingMessages = new ArrayList<String>();
    private SimStateListener simStateListener;

    int pendingCount;
    private ArrayList<String> messageList = null;

    public Class<?> activityClass;

    private NetworkInfo networkInfo;
    public NCEUpdateConnections updateConnections;
    private PowerManager.WakeLock screenWakeLock;

    private Ringtone ringtone = null;
    private Ringtone messageRingtone = null;
    private Ringtone alertRingtone = null;
    private InitialSubscribeManagerForWS initialSubscribeManager = null;

    /**
     * Failures, including a null sipManager, are only printed. Callers get no signal that the data
     * was not sent.
     */
    public static void sendMandatoryData(MandatoryDataModel model) {
        try {
            sipManager.sendMandatoryData(model);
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
     * Method used to stack the runnable whenever the status update is
     * requested.
     */
    public final void postStatusUpdate() {
        // The handler was created on the thread that built the service, so the posted task runs on
        // that thread's looper.
        handler.post(synchronizeTask);
    }

    public final void notifySignUpMandatorySuccess() {
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().updateSipState(
                    SipManagerState.MANDATORY_SUCCESSFUL);
        } else {
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The "sip
            // state" extra key must match what SignUpActivity reads.
            launchIntent = new Intent(getApplicationContext(),
                    SignUpActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("sip state", SipManagerState.MANDATORY_SUCCESSFUL);
            HalfPriceService.this.startActivity(launchIntent);
        }
        // Both branches end here, so mandatoryCompleted is set whether the activity was updated or
        // launched.
        activityClass = null;
        mandatoryCompleted = true;
    }

    public class HalfPriceServiceBinder extends Binder {
    }

    public static void setServiceActive(boolean active) {
        // The XOR is true only when the two values differ, so the assignment runs only on a
        // change. Afterwards contactsChanged always equals active.
        if (contactsChanged ^ active) {
            contactsChanged = active;
        }

    }

    /**
     * localProfile is dereferenced outside the try, and NullPointerException is not caught, so a
     * null profile or sipManager throws to the caller.
     */
    public static void registerLocalProfile() {
        localProfile.setUseLocal(true);
        try {
            sipManager.intialRegisterProfile();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SipException e) {
            e.printStackTrace();
        }
    }

    private String getAppVersionName() {
        long startTime = System.currentTimeMillis();
        String pkgName = getPackageName();
        PackageManager pckMgr = getPackageManager();
        String appVersion = "";
        try {
            // When the package cannot be found, the version stays an empty string.
            PackageInfo pckInfo = pckMgr.getPackageInfo(pkgName, 0);
            appVersion = pckInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        long estimatedTime = System.currentTimeMillis() - startTime;
        new StringBuilder().append("getAppVersionName :: ")
                .append(estimatedTime / 1000);
        return appVersion;

    }

    public final synchronized void releaseWakeLock() {
        // audioFocusGranted records that acquireWakeLock took partialWakeLock. Both methods are
        // synchronized, so the flag check and update cannot interleave with the acquire or
        // release.
        if (partialWakeLock == null || !audioFocusGranted) {
            return;
        }
        if (reflectMethod != null) {
            try {
                // Any exception from the invoke or the release is swallowed. The flag below is
                // cleared either way, and when reflectMethod is null the flag is cleared without a
                // release.
                reflectMethod.invoke(partialWakeLock, -1);
                partialWakeLock.release();
            } catch (Exception e) {
            }
        }
        audioFocusGranted = false;

    }

    private synchronized void acquireWakeLock() {
        if (partialWakeLock == null || audioFocusGranted) {
            return;
        }

        partialWakeLock.acquire();
        audioFocusGranted = true;
    }

    private synchronized void acquireScreenWakeLock() {
        if (screenWakeLock == null || screenWakeLock.isHeld()) {
            return;
        }

        // The 3000 ms timeout makes the screen lock release itself after three seconds.
        screenWakeLock.acquire(3000);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        ThreadRecyclerAdapter adapter = null;

        HalfPriceAndroidClientActivity instance = HalfPriceAndroidClientActivity
                .getInstance();
        int callState = -1;
        if (instance != null && instance.messagesManager != null) {
            callState = instance.messagesManager.callState;
        }

        if (instance != null) {
            boolean isCallActive = CallScreenActivity.isVisible ? true : false;
            boolean showScreen = instance.currentPage == 3 ? true : false;

            // Outside a visible call screen and page 3, proximity never holds the lock.
            if (!isCallActive && !showScreen) {
                releaseProximityLock();
            } else {
                float distance = event.values[0]; // 0 is on the head,
                // above 0 (max ~4) is
                // away
                int sensorType = event.sensor.getType();
                // Near means a reading in [0, 5) that is also below the sensor's maximum range.
                // With a maximum range of 5.0, a reading of 5.0 is far and 0.0 is near. With a
                // range of 8.0, a reading of 3.0 is near.
                foregroundActive = distance >= 0.0f && distance < 5.0f
                        && distance < event.sensor.getMaximumRange();
                try {
                    // The adapter is fetched only when a message map is open. Any failure is
                    // printed and adapter stays null.
                    if ((instance.messagesManager != null ? instance.messagesManager.currentMessageMap : null) != null)
                        adapter = SMSDetailsView.getThreadAdapter();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                boolean isSouspect = false;
                if (adapter != null && adapter.mediaPlayer.isPlaying())
                    isSouspect = true;
                // Because && binds tighter than ?:, this is (isSouspect && !speaker mode).
                // Playback through the thread adapter counts only when the speaker is off.
                isSouspect = isSouspect && !Common.getInstance().isSpeakerMode() ? true : false;

                // This reduces to isCallActive && callState != CALL_STATE_INCOMING, since the
                // inner !isCallActive is always false once isCallActive holds. It also overwrites
                // the earlier page check, so from here showScreen means a visible call screen
                // outside the incoming state.
                showScreen = isCallActive && (!isCallActive || CallScreenActivity.callState != CallScreenActivity.CALL_STATE_INCOMING) ? true
                        : false;
                if (!(showScreen || isSouspect)) {
                    releaseProximityLock();
                } else {
                    // 8 is Sensor.TYPE_PROXIMITY, the same sensor registered in
                    // registerSensorListener. Events from any other sensor type drop the lock.
                    if (sensorType == 8) {
                        // acquireWakeLock repeats its own null and flag checks. The isHeld test
                        // here also skips acquiring a lock that is already held.
                        if (foregroundActive && partialWakeLock != null
                                && !partialWakeLock.isHeld()) {
                            acquireWakeLock();
                        }
                    } else {
                        releaseProximityLock();
                    }
                    // The adapter's loading state follows proximity only while its playback
                    // counts. Near passes true and far passes false.
                    if (ThreadRecyclerAdapter.enabled) {
                        if (isSouspect && sensorType == 8 && adapter != null)
                            adapter.setLoading(foregroundActive);
                    }
                }
            }
        }
    }

    public final void registerSensorListener() {
        if (sensorManager != null) {
            // Rate 0 is SENSOR_DELAY_FASTEST. A null sensorManager means no listener is
            // registered.
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(8), 0);
        }
    }

    public final void unregisterSensorListener() {
        // The lock is dropped before unregistering, so it cannot stay held once events stop.
        releaseProximityLock();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public final void releaseProximityLock() {
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            // Releasing through proximity marks an active call screen visible again.
            if (CallScreenActivity.isActive) {
                CallScreenActivity.isVisible = true;
            }
            releaseWakeLock();
        }
    }

    private class SimStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int strength = signalStrength.getGsmSignalStrength();
            // getGsmSignalStrength reports 0 to 31, or 99 when unknown. Only 0 is filtered here,
            // so 99 still leads on to the SIM check.
            if (strength > 0) {
                int state = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                        .getSimState();
                // Roaming and SIM handling run only once the SIM reports ready, and may repeat on
                // every later signal change.
                if (state == TelephonyManager.SIM_STATE_READY) {
                    updateRoamingState();
                    handleSimState();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(int which) {
        // With no account, sync status changes are ignored.
        Account account = AccountsUtils.getAccount();
        if (account != null) {
            boolean syncActive = ContentResolver
                    .isSyncActive(account, ContactsContract.AUTHORITY);
            // While a contacts sync is running for the account, the observer is detached. Once the
            // sync is inactive it is attached again and contacts are refreshed.
            if (syncActive) {
                VoopeeApplication.getAppContext().getContentResolver()
                        .unregisterContentObserver(ContactsContentObserver.getInstance());
            } else {
                VoopeeApplication.getAppContext().getContentResolver()
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                                false, ContactsContentObserver.getInstance());
                ContactManager.refreshContacts();
            }
        }
    }

    /**
     * Any exception, including a null sipManager, is printed and swallowed. The listener then
     * receives nothing from this call.
     */
    public static void sendRoomRequest(Room roomInfo, String method,
                                       SipManager.RoomResponseListener listener) {

        try {
            sipManager.sendRoomHttpRequest(roomInfo, method, listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class SubscribeRunnable implements Runnable {

        private final HalfPriceService owner;
        private Thread subscribeThread;

        public SubscribeRunnable(HalfPriceService owner) {

            this.owner = owner;

        }

        @Override
        public void run() {
        }

    }

    static class UpdateNotificationsRunnable implements Runnable {

        private final HalfPriceService owner;

        public UpdateNotificationsRunnable(HalfPriceService owner) {

            this.owner = owner;

        }

        @Override
        public void run() {
            HalfPriceService owner = this.owner;
            try {

                // The connection helper is created on the first run and reused afterwards. Every
                // run ends in checkConnection, and failures are only printed.
                if (owner.updateConnections == null) {
                    owner.updateConnections = new NCEUpdateConnections(
                            owner);
                    owner.updateConnections.checkConnection();
                } else {
                    new StringBuilder().append("Network info:: connection status:: ").append(owner.updateConnections.getStatus());
                    owner.updateConnections.checkConnection();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runnable that handles a received message and shows the top-up dialog
     * for matching messages.
     */
    static class DoMessageReceivedRunnable implements Runnable {

        private final HalfPriceService owner;
        private boolean isSilent;
        private long timestamp;
        private String sender;
        private String messageBody;
        private String subject;
        private String tag;

        public DoMessageReceivedRunnable(HalfPriceService owner, String sender,
                                         String messageBody, boolean isSilent, long timestamp,
                                         String subject, String tag) {
            this.owner = owner;
            this.sender = sender;
            this.messageBody = messageBody;
            this.isSilent = isSilent;
            this.timestamp = timestamp;
            this.subject = subject;
            this.tag = tag;
        }

        @Override
        public void run() {
            new StringBuilder().append("DoMessageReceivedRunnable:: ")
                    .append(sender).append(": ").append(messageBody)
                    .append("==voopee screen: ").append(Common.getInstance()
                            .isOnVoopeeScreen());

            // messageList starts as null and must have been assigned before this runs.
            owner.messageList.add(sender);
            owner.handleSmsReceived(sender, subject, timestamp);

            // top-up dialog
            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                // sender must be non-null. The sender match ignores case, but the body matches
                // below are case-sensitive, except "changed sim card".
                String lowerCaseSMS = sender.toLowerCase();
                if (lowerCaseSMS.contains("voopee")) {
                    // Tagged, silent and SIM-change messages never open a dialog.
                    if (tag == null && !isSilent && !messageBody.toLowerCase().contains("changed sim card")) {
                        if (messageBody.contains("topped-up") || messageBody.contains("top-up")) {
                            // A dialog is shown only when no top-up message or number is pending.
                            // Otherwise both pending values are cleared and nothing is shown, so a
                            // pending pair suppresses exactly one top-up dialog.
                            if ("".equals(Common.getInstance().getPendingTopUpMessage())
                                    && "".equals(Common.getInstance().getPendingTopUpNumber())) {
                                if (HalfPriceAndroidClientActivity.isRunning) {
                                    // topUpDialog is static, so each new dialog replaces the
                                    // reference to the previous one.
                                    topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                                    topUpDialog.setListenerCode(1);
                                    new StringBuilder().append("Message :: ").append(messageBody);
                                    // Three dialog shapes share each branch. The keyword shape
                                    // gets two buttons and starts top-up handling. "Invalid
                                    // Voucher:" gets a warning icon, one button and reworded text,
                                    // turning "Invalid Voucher: your code" into "Your code".
                                    // Anything else gets one button and the raw body.
                                    if (messageBody.contains(Constants.topUpKeyword)) {
                                        topUpDialog.setTitle("");
                                        topUpDialog.setMessage(messageBody);
                                        topUpDialog.positiveText = StringUtils.getString(2131625418);
                                        topUpDialog.negativeText = StringUtils.getString(2131624536);
                                        if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                            Common.getInstance().handleTopUp(HalfPriceAndroidClientActivity.getInstance());
                                        }
                                    } else if (messageBody.contains("Invalid Voucher:")) {
                                        topUpDialog.setTitle(StringUtils.getString(2131624522));
                                        topUpDialog.setIcon(R.drawable.ncewarning);
                                        topUpDialog.setMessage(messageBody.replace(
                                                "Invalid Voucher: your", "Your"));
                                        topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                        topUpDialog.negativeText = "";
                                    } else {
                                        new StringBuilder().append(topUpDialog);
                                        topUpDialog.setTitle("");
                                        topUpDialog.setMessage(messageBody);
                                        topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                        topUpDialog.negativeText = "";
                                    }
                                    topUpDialog.show();
                                }
                            } else {
                                Common.getInstance().setPendingTopUpMessage("");
                                Common.getInstance().setPendingTopUpNumber("");
                            }
                        } else if (messageBody
                                .contains("monthly subscription fee will be charged automatically")) {
                            if (HalfPriceAndroidClientActivity.isRunning) {
                                // The reminder is marked shown only when the activity is running,
                                // before the dialog is built.
                                Common.getInstance().markSubscriptionReminderShown();
                                topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                                topUpDialog.setListenerCode(1);
                                if (messageBody.contains(Constants.topUpKeyword)) {
                                    topUpDialog.setTitle("");
                                    topUpDialog.setMessage(messageBody);
                                    topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
                                    topUpDialog.negativeText = StringUtils.getString(2131624536);
                                    if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                        Common.getInstance().handleTopUp(HalfPriceAndroidClientActivity.getInstance());
                                    }
                                } else if (messageBody.contains("Invalid Voucher:")) {
                                    topUpDialog.setTitle(StringUtils.getString(2131624522));
                                    topUpDialog.setIcon(R.drawable.ncewarning);
                                    topUpDialog.setMessage(messageBody.replace("Invalid Voucher: your", "Your"));
                                    topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                    topUpDialog.negativeText = "";
                                } else {
                                    new StringBuilder().append(topUpDialog);
                                    topUpDialog.setTitle("");
                                    topUpDialog.setMessage(messageBody);
                                    topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                    topUpDialog.negativeText = "";
                                }
                                topUpDialog.show();
                            }
                        } else if (HalfPriceAndroidClientActivity.isRunning) {
                            topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                            topUpDialog.setListenerCode(1);
                            if (messageBody.contains(Constants.topUpKeyword)) {
                                topUpDialog.setTitle("");
                                topUpDialog.setMessage(messageBody);
                                topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
                                topUpDialog.negativeText = StringUtils.getString(2131624536);
                                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                    Common.getInstance().handleTopUp(HalfPriceAndroidClientActivity.getInstance());
                                }
                            } else if (messageBody.contains("Invalid Voucher:")) {
                                topUpDialog.setTitle(StringUtils.getString(2131624522));
                                topUpDialog.setIcon(R.drawable.ncewarning);
                                topUpDialog.setMessage(messageBody.replace("Invalid Voucher: your", "Your"));
                                topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                topUpDialog.negativeText = "";
                            } else {
                                new StringBuilder().append(topUpDialog);
                                topUpDialog.setTitle("");
                                topUpDialog.setMessage(messageBody);
                                topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                                topUpDialog.negativeText = "";
                            }
                            topUpDialog.show();
                        }
                    }
                }

            }

        }
    }

    /**
     * Runnable that handles a received GSM message.
     */
    static class DoGsmReceivedRunnable implements Runnable {

        private final HalfPriceService owner;
        private String smsTo;
        private String body;

        public DoGsmReceivedRunnable(HalfPriceService owner, String smsTo) {
            this.owner = owner;
            this.smsTo = smsTo;
            this.body = null;
        }

        @Override
        public void run() {
            // notify unless the call page is showing with the messages manager in state 1
            if (!HalfPriceAndroidClientActivity.isRunning
                    || HalfPriceAndroidClientActivity.getInstance() == null
                    || HalfPriceAndroidClientActivity.getInstance().currentPage != 3
                    || HalfPriceAndroidClientActivity.getInstance().messagesManager == null
                    || HalfPriceAndroidClientActivity.getInstance().messagesManager.callState != 1) {
                owner.showSmsNotification(false);
            }

            // Same precondition as the message runnable: messageList must be assigned before this
            // runs.
            owner.messageList.add(smsTo);
            // Subject is always null here, because body is never set after the constructor, and
            // the timestamp is always 0.
            owner.handleSmsReceived(smsTo, body, 0L);
        }
    }
}
