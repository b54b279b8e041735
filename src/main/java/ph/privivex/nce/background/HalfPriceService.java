package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.InitialSubscribeManager;
import ph.privivex.nce.background.presence.InitialSubscribeManagerForWS;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.contacts.ContactPhotoLoader;
import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.database.BannerTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipAudioFormat;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.softwareupdate.SoftwareUpdateDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.SynchronizeWSClient;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver,
        SensorEventListener, SipManagerStatusListener {
    static final String logTag = HalfPriceService.class.getSimpleName();
    public final Handler handler = new Handler();
    public PowerManager powerManager;
    public HalfPriceAndroidClientActivity activity;
    public CallScreenActivity callScreen;
    public Class<?> activityClass;
    public Thread workerThread;

    /** The update connections. */
    public NCEUpdateConnections updateConnections;

    SynchronizeWSClient syncClient;
    public boolean foregroundActive;
    public String lastCallee;
    public KeyguardManager keyguardManager;
    int pendingCount;
    EventBus eventBus;
    private SensorManager sensorManager;
    private android.os.PowerManager.WakeLock partialWakeLock;
    private android.os.PowerManager.WakeLock screenWakeLock;
    private SimStateListener simStateListener;
    private NetworkInfo networkInfo;
    private UploadPhotoWSClient uploadPhotoClient;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    public static TopUpPopUpMaterialDialog topUpDialog;
    public static String currentNumber = "";
    public static SipManager sipManager = null;
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static LocalSipProfile localProfile = null;
    public static boolean isRinging = false;
    public static Ringtone ringtone = null;
    private static MoodModel moodModel = null;
    private static boolean canEndDirectly = true;

    private final Notification notification = null;
    private final Runnable subscribeRunnable = new SubscribeRunnable(this);
    private final Runnable updateNotificationsRunnable = new UpdateNotificationsRunnable(this);
    public int missedCallCount = 0;
    public int unreadMessageCount = 0;
    public int notificationCount = 0;
    protected Intent lastIntent = null;
    protected String statusValue = Constants.DEFAULT_STATUS;
    int subscribeAttempts = 0;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {}
    };
    boolean registered = false;
    String pendingNumber = null;
    String pendingName = null;
    private boolean wakeLockHeld = false;
    public SipContact currentContact = null;
    public AudioManager audioManager = null;
    public ToneGenerator toneGenerator = null;
    public RingtoneManager ringtoneManager = null;
    private Ringtone callRingtone = null;
    private Ringtone messageRingtone = null;
    private Ringtone alertRingtone = null;
    public ContentResolver contentResolver = null;
    private ArrayList<String> messageList = null;
    private Thread callTimerThread = null;
    private int accountType = 0;
    private InitialSubscribeManager initialSubscribeManager = null;
    private InitialSubscribeManagerForWS initialSubscribeManagerForWS = null;
    public boolean initialized = false;
    private ArrayList<String> pendingSubscribes = new ArrayList<>();
    private ArrayList<String> pendingMessages = new ArrayList<>();
    private SipManager.RegisterState registerState = SipManager.RegisterState.INITIAL;

    public void onCreate() {

        HalfPriceAndroidClientActivity.flagM = true;

        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(ConnectionReceiver.getInstance(), connectionFilter);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // The multicast lock keeps Wi-Fi delivering multicast packets while the service runs. It
        // is acquired once here and released in onDestroy.
        multicastLock = wifiManager.createMulticastLock("halfpricemultilock");
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        callerName = getAppVersionName();
        eventBus = EventBus.getDefault();
        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
        }

        // Marks the app as up to date when the latest known version is not newer than the installed one
        if (Common.getInstance() != null
                && Common.getInstance().getLatestVersion() != null
                && !Common.getInstance().getLatestVersion().equals("")
                && Common.getInstance().getLatestVersion() != null
                && VoopeeApplication.getAppVersionName() != null
                && Long.valueOf(Common.getInstance().getLatestVersion().replace(".", "")) <= Long
                        .valueOf(VoopeeApplication.getAppVersionName().replace(".", ""))) {
            // The versions are compared as whole numbers after removing the dots. For example,
            // latest "2.1.0" becomes 210 and installed "2.1.1" becomes 211, and 210 <= 211 marks
            // the app up to date.
            Common.getInstance().setVersionUpToDate(1);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        contentResolver = getContentResolver();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            // 100 is the maximum ToneGenerator volume. The constructor can throw, which leaves
            // toneGenerator null, so onDestroy checks it before use.
            toneGenerator = new ToneGenerator(audioRouteType(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        moodModel = new MoodModel();
        messageList = new ArrayList<String>();
        updateConnections = new NCEUpdateConnections(this);

        accountType = Common.getInstance().getAccountType();
        IntentFilter unplugFilter = new IntentFilter();
        unplugFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        unplugFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        unplugFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(UnplugReceiver.getInstance(), unplugFilter);

        IntentFilter timeChangedFilter = new IntentFilter();
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(TimeChangedReceiver.getInstance(), timeChangedFilter);
        GetNtpTimeAsyncTask timeTask = new GetNtpTimeAsyncTask();
        timeTask.execute();

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment this lock is acquired.
        screenWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                logTag + "- FULL WAKE LOCK");

        // The proximity wake lock level is read by reflection and checked against the PowerManager
        // before the lock is created. Any failure, such as a missing field or method, leaves
        // partialWakeLock null.
        try {
            Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) f.get(null);

            Common.getInstance();
            // SDK 17 and later ask isWakeLockLevelSupported. Older SDKs test the level's bit in
            // the mask returned by getSupportedWakeLockFlags.
            if (Common.isSdkAtLeast(17)) {
                Method isWakeLockLevelSupportedMeth = powerManager.getClass()
                        .getDeclaredMethod("isWakeLockLevelSupported", int.class);
                boolean isSupported = (Boolean) isWakeLockLevelSupportedMeth.invoke(powerManager,
                        PROXIMITY_SCREEN_OFF_WAKE_LOCK);

                if (isSupported) {
                    partialWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "CallScreenWakeLock");
                    // The lock is not reference counted, so one release drops it however many
                    // times it was acquired.
                    partialWakeLock.setReferenceCounted(false);
                }
            } else {
                Method getSupportedWakeLockFlags = powerManager.getClass()
                        .getDeclaredMethod("getSupportedWakeLockFlags");
                int supportedFlags = (Integer) getSupportedWakeLockFlags.invoke(powerManager);
                boolean isSupported = (supportedFlags & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0x0;

                if (isSupported) {
                    partialWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "CallScreenWakeLock");
                    partialWakeLock.setReferenceCounted(false);
                }
            }

        } catch (Exception e) {
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK not supported
        }

        // reflectMethod is static, so the lookup happens once per process. When partialWakeLock
        // was not created, the lookup throws and the exception is swallowed, leaving reflectMethod
        // null so the next onCreate tries again.
        if (reflectMethod == null) {
            try {
                reflectMethod = partialWakeLock.getClass()
                        .getDeclaredMethod("release", int.class);

            } catch (Exception e) {
            }
        }
        // Presence, contact and banner state lives in statics that outlive a service instance, so
        // it is reset here before the new instance registers.
        VoopeeApplication.resetPresenceIfStale();
        if (NCEPresenceSync.pendingPresences != null) {
            if (NCEPresenceSync.pendingPresences != null) {
                NCEPresenceSync.pendingPresences.clear();
            }
        }
        if (NCEPresenceSync.pendingSubscribeFlags != null) {
            NCEPresenceSync.pendingSubscribeFlags.clear();
        }
        NCEPresenceSync.lastPresence = "";
        ContactsContentObserver.updatePending = false;
        contactsChanged = false;
        ContactManager.getInstance().reload();
        BannerTable.reset();
        NewsTable.reset();

        // The SIP profile and sipManager must exist before the timers start and before
        // updateListeningPoint runs, since both paths use them.
        prepareSipProfile();
        NCETimers.start(this);
        updateListeningPoint(true);
    }

    /**
     * Update listening point.
     * 
     * @param forceRefresh
     *            the force refresh
     */
    public final void updateListeningPoint(final boolean forceRefresh) {

        // Registration only goes ahead for account type 9, while the SIP state is
        // VOOPEE_REGISTER_FIRST_TOP_UP, or for account types 4, 5 and 8 while the SIP state is
        // IDLE or ERROR; in every other case this method does nothing, not even unregistering.
        if (!(Common.getInstance().getAccountType() == 9 ||
                sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP ||
                ((Common.getInstance().getAccountType() == 5 ||
                        Common.getInstance().getAccountType() == 4 ||
                        Common.getInstance().getAccountType() == 8) &&
                        (sipState == SipManagerState.IDLE || sipState == SipManagerState.ERROR)))) {

            return;
        }

        NetworkInfo ni = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());

        // Without a connected network, the client unregisters unless a call screen is active, so a
        // call in progress is left alone.
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            if (Common.getInstance().getServiceStatus() == 1 && Common.getInstance().getConnectionType() != 3) {
                // Listening point updates run off the main thread, and only their result is handed
                // back through the handler.
                new Thread(new Runnable() {
                    public void run() {

                        String tTag = logTag;
                        // registered is a field written by the worker thread and read inside the
                        // posted runnable, so it carries the result across threads. An unknown
                        // transport leaves it false.
                        registered = false;

                        if (SettingsProvider.transport
                                .equalsIgnoreCase("UDP")) {
                            registered = updateUdpListeningPoint();
                        } else if (SettingsProvider.transport
                                .equalsIgnoreCase("TCP")) {
                            registered = updateTcpListeningPoint();
                        } else if (SettingsProvider.transport
                                .equalsIgnoreCase("TLS")) {
                            registered = updateTlsListeningPoint();
                        } else if (SettingsProvider.transport
                                .equalsIgnoreCase("WS")) {
                            registered = updateWsListeningPoint();
                        }

                        // Results are applied on the handler's thread, which is the main thread
                        // because the Handler is created while the service is constructed.
                        // isRegistering is cleared whether registration succeeded or not.
                        handler.post(new Runnable() {
                            public void run() {

                                SipManager.isRegistering = false;

                                if (registered) {
                                    String tTag = logTag;

                                    if (forceRefresh) {

                                        // Because dataMode must not be 1, the parenthesised clause
                                        // reduces to connectionType != 3, so re-registration needs
                                        // serviceStatus != 0, dataMode != 1 and a connection type
                                        // other than 3 or 4.
                                        if (Common.getInstance().getServiceStatus() != 0
                                                && (Common.getInstance().getConnectionType() != 3 || Common
                                                        .getInstance().getDataMode() == 1)
                                                && Common.getInstance().getDataMode() != 1
                                                && Common.getInstance().getConnectionType() != 4)
                                        {
                                            // While a call screen is up on the SBC domain,
                                            // re-registration is deferred by setting sbcPending
                                            // rather than cancelling the call notification under
                                            // the live call.
                                            if (SettingsProvider.sipDomain
                                                    .equalsIgnoreCase(SettingsProvider.SBC_IP)
                                                    && CallScreenActivity.isActive) {

                                                CallScreenActivity.sbcPending = true;
                                                String sbcTag = logTag;

                                            } else {
                                                cancelCallNotification();
                                                HalfPriceAndroidClientActivity.flagM = true;
                                                updateRoamingState();
                                                handleSimState();
                                                reRegister2(true);
                                            }

                                        } else {
                                            String sbcTag = logTag;
                                        }

                                    }
                                }

                                else {
                                    String tTAG = logTag;
                                }

                            }

                        });
                    }
                }, "UpdateListeningPointOnCreate").start();
            }

            // Prompts for a software update unless the user already saw it
            else if (Common.getInstance().getServiceStatus() == 0) {
                // A software update prompt is shown only once, until the "SoftwareUpdate"
                // preference is set. FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                // a service context.
                getApplicationContext();

                if (!Prefs.getBoolean2("SoftwareUpdate")) {
                    Intent dialog = new Intent(HalfPriceService.this
                            .getApplicationContext(), SoftwareUpdateDialog.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                }
            }

        } else {
            if (!CallScreenActivity.isActive) {
                unregister();
            }
        }
    }

    /**
     * Prepare sip profile.
     */
    public final void prepareSipProfile() {
        Random generator = new Random();
        String account = null;
        int num = generator.nextInt(799999999);
        int isNCE = 0;

        String imsi = Common.getInstance().getImsi();
        String msisdn = "";

        // Account types 1 to 3 leave the SIP account null and take the username from the NCE
        // MSISDN. All other types use getMsisdn as the account.
        switch (accountType) {
            case 1:
            case 2:
            case 3:
                msisdn = Common.getInstance().getNceMsisdn();
                imsi = Common.getInstance().getImsi();
                isNCE = 1;
                break;
            default:
                account = Common.getInstance().getMsisdn();
                imsi = Common.getInstance().getImsi();
                msisdn = Common.getInstance().getNceMsisdn();

                break;

        }

        int accountPort = SettingsProvider.sipPort;

        localProfile = new LocalSipProfile(account, SettingsProvider.sipDomain,
                imsi, accountPort, account);

        if (!msisdn.equals("")) {
            localProfile.setMSISDN(msisdn);
        }
        // The IMSI doubles as the SIP password.
        localProfile.setSipPassword(imsi);
        if (isNCE != 0) {
            setProfileUserName(msisdn);
        }

        // Each format pairs an RTP payload type with a codec name and clock rate. Payload 101
        // carries DTMF as telephone events.
        ArrayList<SipAudioFormat> formats = new ArrayList<SipAudioFormat>();
        formats.add(new SipAudioFormat(98, "speex", 16000));
        formats.add(new SipAudioFormat(97, "speex", 8000));
        formats.add(new SipAudioFormat(2, "G726-32", 8000));
        formats.add(new SipAudioFormat(101, "Telephone-Event", 8000));

        localProfile.setAudioFormats(formats);

        localProfile.setLocalAudioRtpPort(LocalSipProfile.DEFAULT_RELAY_RTP_PORT);
        localProfile
                .setLocalAudioRtcpPort(LocalSipProfile.DEFAULT_RELAY_RTCP_PORT);

        localProfile.setMobileCountryCode(telephonyManager
                .getNetworkCountryIso());

        int port = SettingsProvider.sipPort;

        // The SIP manager is bound to the device's current IP address and the configured SIP port.
        // Listeners are attached only when creation returns an instance.
        sipManager = SipManager.createInstance(
                NetworkUtils.getIpAddress(this.getApplicationContext()),
                port);

        if (sipManager != null) {
            sipManager.addStatusListener(this);
            sipManager.setContentResolver(contentResolver);
            sipManager.setHalfPriceService(this);
        }
    }

    /**
     * Callers must make sure prepareSipProfile has created sipManager first.
     */
    public static void closeSipManager() {
        sipManager.close();

    }

    /**
     * The Class HalfPriceServiceBinder.
     */
    public class HalfPriceServiceBinder extends Binder {}

    private final IBinder binder = new HalfPriceServiceBinder();

    /**
     * On bind.
     * 
     * @param intent
     *            the intent
     * 
     * @return the i binder
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * On unbind.
     * 
     * @param intent
     *            the intent
     * 
     * @return the boolean
     */
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        super.onDestroy();

        NCEDatabase.close();
        RecentsDb.close();

        eventBus.c(this);

        HalfPriceAndroidClientActivity.flagM = true;
        VoopeeApplication.emoticonFetcher.clearCache();
        VoopeeApplication.stickerFetcher.clearCache();
        VoopeeApplication.mmsPhotoFetcher.clearCache();
        VoopeeApplication.avatarFetcher.clearCache();

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().d();

        }

        if (ContactPhotoLoader.getInstance() != null) {
            ContactPhotoLoader.getInstance().stop();
        }

        // Destroy possible left over elements
        if (NCEPresenceSync.pendingPresences != null) {
            if (NCEPresenceSync.pendingPresences != null) {
                NCEPresenceSync.pendingPresences.clear();
            }
        }
        if (NCEPresenceSync.pendingSubscribeFlags != null) {
            NCEPresenceSync.pendingSubscribeFlags.clear();
        }
        NCEPresenceSync.lastPresence = "";

        Common.getInstance().setContactsFirstLoad(1);
        Common.getInstance().setRecentsFirstLoad(1);
        Common.getInstance().setMessagesFirstLoad(1);
        Common.getInstance().setNewsFirstLoad(1);
        Common.getInstance().setUnreadCount(0);
        Common.getInstance().setLastCallNumber("");
        Common.getInstance().setLastCallName("");
        Common.getInstance().setLastRecent((RecentsInfo) null);
        Common.getInstance().setLastCallState("");

        // The timers' receiver was registered on NCETimers.context, so it is unregistered there
        // rather than on this service.
        NCETimers timers = NCETimers.getInstance();
        if (timers.receiver != null) {
            NCETimers.context.unregisterReceiver(timers.receiver);
        }
        // Each receiver registered in onCreate is unregistered exactly once. Unregistering one
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(ConnectionReceiver.getInstance());
        unregisterReceiver(UnplugReceiver.getInstance());
        unregisterReceiver(TimeChangedReceiver.getInstance());

        callTimerThread = null;

        audioManager.stopBluetoothSco();

        // A call in any connected or held state is ended before sipManager is closed further down.
        if (CallScreenActivity.getInstance() != null &&
                (sipState == SipManagerState.ANSWERED ||
                        sipState == SipManagerState.ESTABLISHED ||
                        sipState == SipManagerState.HOLD ||
                        sipState == SipManagerState.HOLDING ||
                        sipState == SipManagerState.RETRIEVING


                )) {

            CallScreenActivity.getInstance().endCall();
        }

        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
        }

        if (multicastLock != null) {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
        }

        toneGenerator = null;

        cancelCallNotification();

        // Unregistering is skipped while a sync is running.
        if (!HalfPriceAndroidClientActivity.isSyncing) {
            unregister();
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        sipManager.close();
        stopRingtone();

        // The proximity sensor listener stays registered while a call screen is still showing.
        if (!CallScreenActivity.isActive) {
            unregisterSensorListener();
        }

        partialWakeLock = null;
        sensorManager = null;

    }

    /**
     * On low memory.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static boolean callActive = false;
    public static boolean callActive2 = false;
    public static int retryCount = 0;
    public static long lastUpdateTime = 0l;
    public static boolean contactsChanged = false;
    public static String callerName = "";

    private static Method reflectMethod;

    /**
     * Re register.
     */
    public final void reRegisterNow() {
        reRegister(true);
    }

    class SimStateListener extends PhoneStateListener {
        private SimStateListener() {}

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Roaming and SIM state are refreshed only when there is some GSM signal and the SIM
            // reports ready.
            if (signalStrength.getGsmSignalStrength() > 0
                    && ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                            .getSimState() == TelephonyManager.SIM_STATE_READY) {
                updateRoamingState();
                handleSimState();
            }
        }
    }

    static class UpdateNotificationsRunnable implements Runnable {
        private final HalfPriceService service;

        public UpdateNotificationsRunnable(HalfPriceService service) {
            this.service = service;
        }

        public void run() {
            HalfPriceService service = this.service;
            try {
                // updateConnections is created on first use and updated immediately, so the first
                // run does not wait for the next tick.
                if (service.updateConnections == null) {
                    service.updateConnections = new NCEUpdateConnections(service);
                    service.updateConnections.update();
                } else {
                    String tag = logTag;
                    new StringBuilder("Network info:: connection status:: ")
                            .append(service.updateConnections.getStatus());
                    service.updateConnections.update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The Constant callEstablishedTimer. */
    private static final Timer callEstablishedTimer = new Timer(
            "WaitCallEstablished", true);

    /**
     * Formats a number of seconds as HH:MM:SS.
     */
    static String formatDuration(int seconds) {
        // Example: 3725 seconds gives 1 hour, 125 seconds remaining, 2 minutes and 5 seconds,
        // which prints as "01:02:05". Hours are padded to two digits but never cut off, so 360000
        // seconds prints as "100:00:00".
        int hours = seconds / 3600;
        int remainder = seconds % 3600;
        int minutes = remainder / 60;
        int secs = remainder % 60;
        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes + ":"
                + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * Restores the initial cancel state: direct ending is allowed, no cancel is pending, and no
     * timer task is scheduled.
     */
    public static void resetCancelState() {
        canEndDirectly = true;
        cancelPending = false;
        if (pendingCancelTask != null) {
            pendingCancelTask.cancel();
            pendingCancelTask = null;
        }
        // purge removes the cancelled task from the timer's queue. The timer thread is a daemon
        // and is shared by every instance of the service.
        callEstablishedTimer.purge();
    }

    public static boolean isCancelPending() {
        return cancelPending;
    }

    public static void markCancelPending() {
        cancelPending = true;
    }

    private static final Runnable synchronizeTask = new Runnable() {

        public final void run() {

            // This requires SipManager to already hold the service. prepareSipProfile attaches it
            // through setHalfPriceService.
            HalfPriceService hpsInstance = SipManager.getInstance()
                    .getHalfPriceService();
            // The capacity of 2 matches the two parameters added below.
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("NCEMsisdn", Utils
                    .encode(Common.getInstance().getMsisdn())));
            params.add(new BasicNameValuePair("RequesType",
                    "synchronize3"));

            if (hpsInstance.syncClient == null) {
                hpsInstance.syncClient = new SynchronizeWSClient();
                hpsInstance.syncClient.execute(params);
            } else {
                // RUNNING falls through on purpose: the running client is cancelled and then
                // replaced like a FINISHED or PENDING one. An AsyncTask can execute only once, so
                // every sync needs a new instance, and a PENDING client is dropped without ever
                // running.
                switch (hpsInstance.syncClient.getStatus()) {
                    case RUNNING:
                        hpsInstance.syncClient.cancel(true);
                    case FINISHED:
                    case PENDING:
                        hpsInstance.syncClient = null;
                        hpsInstance.syncClient = new SynchronizeWSClient();
                        hpsInstance.syncClient.execute(params);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /** The pending cancel task. */
    private static PendingCancelTask pendingCancelTask;

    /** The pending cancel. */
    private static boolean cancelPending = false;

    static class PendingCancelTask extends TimerTask {
        private PendingCancelTask() {}

        /**
         * When the timer fires, the call may again be ended directly. If a cancel was requested in
         * the meantime, exactly one CANCEL is sent and the flag is cleared.
         */
        public void run() {
            canEndDirectly = true;
            if (cancelPending) {
                cancelPending = false;
                sipManager.sendCancel();
            }
        }
    }

}
