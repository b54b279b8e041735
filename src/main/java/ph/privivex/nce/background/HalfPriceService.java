/*
 * Runs as the app's long-lived Android service that owns the SIP stack. onCreate wires system
 * services, receivers and wake locks, builds the local SIP profile and the SipManager, and tries a
 * first registration. Connectivity and SIM changes rebind the transport's listening point and
 * re-register, and every SIP state change arrives in SipManagerStatusChanged, which opens or
 * updates the sign-up, main or call screen. Much state is static and shared with those activities
 * (sipState, sipManager, localProfile, the cancel-timer flags), and static helpers wrap each
 * SipManager request, printing rather than rethrowing its checked exceptions. Work off the main
 * thread runs on new threads and posts UI steps back through the main-thread handler. The service
 * also posts call, missed-call and message notifications and tones, applies banner, voucher and
 * news pushes, drives presence subscription through SubscribeRunnable, and watches the proximity
 * sensor during calls and voice clips.
 */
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
import java.text.ParseException;
import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import ph.privivex.commons.util.system.VibrationUtils;
import ph.privivex.nce.sip.SipRequestState;
import android.content.ContentUris;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import com.privivex.rtp.RtpStreamSender;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.SipManagerStatusChangedEvent;
import ph.privivex.nce.sip.SipSession;
import ph.privivex.nce.utils.PhoneUtils;
import android.database.Cursor;
import android.net.Uri;
import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.calllogs.RecentsUtil;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.messages.notification.SMSNotification;
import ph.privivex.nce.sip.SipManagerCallStatusEvent;
import ph.privivex.nce.sip.SipManagerSessionEvent;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.jsip.sip.header.Function;
import ph.privivex.nce.R;
import ph.privivex.nce.database.AppStatistics;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TooManyListenersException;
import me.leolin.shortcutbadger.ShortcutBadger;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.minimize.IncomingCallAbroadException;
import ph.privivex.nce.more.minimize.IncomingMMSAbroadException;
import ph.privivex.nce.more.minimize.IncomingSMSAbroadException;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.topup.CardDetails;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.NCEFileUtility;
import android.content.ContentValues;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateFormat;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.database.UsageStatistics;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.utils.SmsMmsUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import ehorizon.com.data.data.repository.StickerRepository;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.signup.TermsAndConditionsActivity;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.utils.BitmapUtils;
import rx.Observable;
import rx.Observer;
import android.accounts.Account;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.signup.MandatoryDataModel;
import ph.privivex.nce.utils.AccountsUtils;
import java.util.Arrays;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.webservice.PresenceWSClient;

/**
 * The NewApi lint check is silenced for the whole class; newer calls such as NotificationChannel
 * and SubscriptionManager are guarded by explicit Build.VERSION.SDK_INT checks where they appear
 * below.
 */
@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver,
        SensorEventListener, SipManagerStatusListener {

    /** logging tag. */
    static final String logTag = HalfPriceService.class.getSimpleName();

	/**
	 * Built when the service object is constructed, which happens on the main thread, so every
	 * runnable posted here runs on the UI thread: the results of listening-point updates,
	 * notification refreshes, debounced subscribes and the status synchronise task.
	 */
	public final Handler handler = new Handler();
    public PowerManager powerManager;
    /**
     * Main screen reference read by handleSimState, updateVouchers, updateNews and
     * handleSmsReceived; it may be null, and handleSmsReceived fills it from
     * HalfPriceAndroidClientActivity.getInstance() when it is. handleSimState returns before any
     * roaming prompt while it is null.
     */
    public HalfPriceAndroidClientActivity activity;
    public CallScreenActivity callScreen;
    /**
     * Screen that the next top-up or balance answer is delivered to. sendCardTopUp and
     * showBalanceInquirySuccess set it; the BALANCE_INQUIRY_SUCCESSFUL state and
     * notifySignUpMandatorySuccess clear it after use.
     */
    public Class<?> activityClass;
    /**
     * Worker thread interrupted by interruptWaitThread on every SIP state change; resetCallState
     * interrupts it too, clears the busy flag and drops the reference.
     */
    public Thread workerThread;

    /** The update connections. */
    public NCEUpdateConnections updateConnections;

    /**
     * Synchronize web-service task reused by synchronizeTask. Because an AsyncTask executes only
     * once, each request creates a new client; a running one is cancelled first.
     */
    SynchronizeWSClient syncClient;
    /**
     * True while the latest proximity reading lies in [0, 5) and below the sensor's maximum range;
     * onSensorChanged computes it and uses it to decide whether to take the proximity lock and
     * whether the voice-clip list shows its loading state.
     */
    public boolean foregroundActive;
    /**
     * Local IP address that the update*ListeningPoint methods last bound. A listening point is
     * only rebound when the current address differs; clearConnectionInfo sets this to null so the
     * next update rebinds even on the same address.
     */
    public String lastCallee;
    public KeyguardManager keyguardManager;
    int pendingCount;
    EventBus eventBus;
    private SensorManager sensorManager;
    /**
     * Proximity screen-off wake lock, created in onCreate only when the platform reports that
     * level as supported. It stays null otherwise, and every method that uses it checks for null
     * first.
     */
    private android.os.PowerManager.WakeLock partialWakeLock;
    /**
     * Full wake lock that also turns the screen on; acquireScreenWakeLock holds it for 3000 ms
     * when a new message arrives, so the screen lights briefly.
     */
    private android.os.PowerManager.WakeLock screenWakeLock;
    /**
     * Signal-strength listener that handleSimState installs while the SIM is not ready and removes
     * once it is; onDestroy stops it too.
     */
    private SimStateListener simStateListener;
    /**
     * Active-network snapshot stored by onStartCommand; handleConnectionChange and
     * updateNetworkType fetch one themselves when it is still null.
     */
    private NetworkInfo networkInfo;
    /**
     * Upload task reused by uploadPhoto with the same rule as syncClient: a new client per
     * request, cancelling a running one first.
     */
    private UploadPhotoWSClient uploadPhotoClient;
    private NotificationManager notificationManager;
    /**
     * Static so SIGN_UP_SUCCESSFUL and prepareSipProfile can read country ISO codes from it;
     * assigned in onCreate before prepareSipProfile runs, which depends on that order.
     */
    public static TelephonyManager telephonyManager;
    private WifiManager wifiManager;
    /**
     * Multicast lock held for the service's whole life: acquired in onCreate and released in
     * onDestroy, so Wi-Fi keeps passing multicast packets to the process meanwhile.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * The top-up pop-up most recently built; every top-up, subscription or voucher message
     * replaces it with a new dialog.
     */
    public static TopUpPopUpMaterialDialog topUpDialog;
    public static String currentNumber = "";
    /**
     * Created by prepareSipProfile and used by nearly every helper below without a null check, so
     * those helpers are meant to run only after onCreate; helpers that catch NullPointerException
     * print it and return.
     */
    public static SipManager sipManager = null;
	/**
	 * Last state reported through SipManagerStatusChanged. It is read by background threads (the
	 * call timer loop, the subscribe thread, reRegister2) and also written by onStartCommand,
	 * which forces IDLE before handling a reconnect.
	 */
	public static SipManagerState sipState = SipManagerState.IDLE;

    public static SipManagerState getSipState() {
        return sipState;
    }
	/**
	 * Local SIP identity built by prepareSipProfile: user and display name, password, domain,
	 * port, MSISDN, codecs, RTP ports, country, roaming flag and network type. Registration,
	 * sign-up and roaming updates mutate it in place.
	 */
	public static LocalSipProfile localProfile = null;
    public static boolean isRinging = false;
    /**
     * Tone for messages whose payload is empty (the group-message path in playRingtone);
     * initRingtones reloads it from the notification tone setting before each message is handled.
     */
    public static Ringtone ringtone = null;
    private static MoodModel moodModel = null;
    /**
     * False from scheduleCancel until the call reaches RINGING or SESSION_PROGRESS, or until
     * PendingCancelTask fires. While false, cancelCall does not end the call but reports CANCEL to
     * the manager, and markCancelPending can queue a CANCEL for the task to send.
     */
    private static boolean canEndDirectly = true;

    private final Notification notification = null;
    /**
     * A single instance so scheduleSubscribe can remove a queued run before posting again;
     * repeated requests collapse into one run five seconds after the last.
     */
    private final Runnable subscribeRunnable = new SubscribeRunnable(this);
    /**
     * Posted by postNotificationUpdate; it runs the connection check on the main thread.
     */
    private final Runnable updateNotificationsRunnable = new UpdateNotificationsRunnable(this);
    public int missedCallCount = 0;
    public int unreadMessageCount = 0;
    public int notificationCount = 0;
    protected Intent lastIntent = null;
    protected String statusValue = Constants.DEFAULT_STATUS;
    int subscribeAttempts = 0;
    /**
     * Passed to requestAudioFocus by startAudioRouting; focus changes are received but nothing is
     * done with them.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Result of the last listening-point update. A worker thread writes it and the runnable that
     * thread posts to the handler reads it, so the main thread sees the outcome after the rebind
     * finished.
     */
    boolean registered = false;
    String pendingNumber = null;
    String pendingName = null;
    private boolean wakeLockHeld = false;
    /**
     * Remote party of the last invite, SMS or sign-up request. CALLING, RINGING and
     * SESSION_PROGRESS read its SIP user name when the call screen has no number of its own.
     */
    public SipContact currentContact = null;
    public AudioManager audioManager = null;
    public ToneGenerator toneGenerator = null;
    public RingtoneManager ringtoneManager = null;
    /**
     * Loaded by initRingtones from the message tone setting and played by playRingtone for
     * messages that carry a non-empty payload.
     */
    private Ringtone callRingtone = null;
    private Ringtone messageRingtone = null;
    private Ringtone alertRingtone = null;
    public ContentResolver contentResolver = null;
    private ArrayList<String> messageList = null;
    /**
     * Call timer started when a call becomes ANSWERED or ESTABLISHED. A new one is only started
     * while this is null; the thread ends by itself once sipState leaves the call states, and
     * READY and onDestroy null the field so the next call starts a fresh timer.
     */
    private Thread callTimerThread = null;
    /**
     * Read from Common in onCreate before prepareSipProfile; types 1, 2 and 3 make the profile use
     * the NCE MSISDN as its user name.
     */
    private int accountType = 0;
    /**
     * Presence subscription list used when the presence web service is disabled; SubscribeRunnable
     * builds it lazily from the phonebook and registers it on localProfile. The web-service
     * counterpart is initialSubscribeManager2, declared at the end of the class.
     */
    private InitialSubscribeManager initialSubscribeManager = null;
    private InitialSubscribeManagerForWS initialSubscribeManagerForWS = null;
    public boolean initialized = false;
    private ArrayList<String> pendingSubscribes = new ArrayList<String>();

	private ArrayList<String> pendingMessages = new ArrayList<String>();

    /**
     * Gate for reRegister. INITIAL or READY lets a REGISTER through and moves to WAITING; a
     * handler post two seconds later sets READY again, so further calls inside those two seconds
     * return without sending. unregister puts it back to INITIAL.
     */
    private SipManager.RegisterState registerState = SipManager.RegisterState.INITIAL;

    /**
     * Order matters here: system services and accountType are set before prepareSipProfile, which
     * reads telephonyManager and accountType, and prepareSipProfile creates sipManager before
     * updateListeningPoint uses it. Static presence and contact state is reset first because
     * static fields outlive a previous service instance in the same process.
     */
    public void onCreate() {

        HalfPriceAndroidClientActivity.flagM = true;

        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // ConnectionReceiver is a singleton, so the matching unregisterReceiver in onDestroy can
        // find the same object.
        registerReceiver(ConnectionReceiver.getInstance(), connectionFilter);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // getApplicationContext() is used for the Wi-Fi manager, so the manager is tied to the
        // application rather than to this service.
        multicastLock = wifiManager.createMulticastLock("halfpricemultilock");
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The static callerName field receives the installed version name read from the package
        // manager (empty when the package lookup fails).
        callerName = getAppVersionName();
        eventBus = EventBus.getDefault();
        // Taken only when not already held, so the single release in onDestroy frees it.
        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
        }

        // Marks the app as up to date when the latest known version is not newer than the installed one
        if (Common.getInstance() != null
                && Common.getInstance().getLatestVersion() != null
                && !Common.getInstance().getLatestVersion().equals("")
                && Common.getInstance().getLatestVersion() != null
                && VoopeeApplication.getAppVersionName() != null
                && compareVersions(Common.getInstance().getLatestVersion(),
                        VoopeeApplication.getAppVersionName()) <= 0) {
            // The versions are compared one dot-separated component at a time, each as a whole
            // number. For example, latest "2.1.0" and installed "2.1.1" first differ in the last
            // component, and 0 <= 1 marks the app up to date.
            Common.getInstance().setVersionUpToDate(1);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        contentResolver = getContentResolver();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The tone generator plays on the stream audioRouteType picks (ring stream while INCOMING,
        // voice stream in a call mode, music otherwise) at volume 100, the maximum. A construction
        // failure is only printed and leaves toneGenerator null; startAudioRouting rebuilds it
        // later.
        try {
            toneGenerator = new ToneGenerator(audioRouteType(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        moodModel = new MoodModel();
        messageList = new ArrayList<String>();
        // Connection checker that UpdateNotificationsRunnable uses; it recreates it if this
        // instance is gone.
        updateConnections = new NCEUpdateConnections(this);

        accountType = Common.getInstance().getAccountType();
        // Headset plugging and Bluetooth ACL connect and disconnect broadcasts all go to one
        // receiver, unregistered in onDestroy.
        IntentFilter unplugFilter = new IntentFilter();
        unplugFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        unplugFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        unplugFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(UnplugReceiver.getInstance(), unplugFilter);

        // Clock, time-zone and date changes go to one receiver; one NTP time fetch also starts
        // with the service.
        IntentFilter timeChangedFilter = new IntentFilter();
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(TimeChangedReceiver.getInstance(), timeChangedFilter);
        GetNtpTimeAsyncTask timeTask = new GetNtpTimeAsyncTask();
        timeTask.execute();

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; it is only
        // used with a timeout in acquireScreenWakeLock.
        screenWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                logTag + "- FULL WAKE LOCK");

        // The proximity lock level and its support checks are reached by reflection. Any failure
        // in this block (missing field or method, unsupported level) leaves partialWakeLock null,
        // and every user then skips the proximity lock.
        try {
            Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) f.get(null);

            Common.getInstance();
            // From API 17 the level is checked with isWakeLockLevelSupported; older releases test
            // the level's bits against getSupportedWakeLockFlags instead.
            if (Common.isSdkAtLeast(17)) {
                Method isWakeLockLevelSupportedMeth = powerManager.getClass()
                        .getDeclaredMethod("isWakeLockLevelSupported", int.class);
                boolean isSupported = (Boolean) isWakeLockLevelSupportedMeth.invoke(powerManager,
                        PROXIMITY_SCREEN_OFF_WAKE_LOCK);

                if (isSupported) {
                    partialWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "CallScreenWakeLock");
                    // Not reference counted, so one release frees the lock however many times
                    // acquire ran.
                    partialWakeLock.setReferenceCounted(false);
                }
            } else {
                // Pre-17 path: the level counts as supported when any of its bits appear in the
                // supported flags.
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

        // The release(int) overload is looked up once and kept in a static field for
        // releaseWakeLock. When partialWakeLock is null the lookup throws, the exception is
        // swallowed, and reflectMethod stays null.
        if (reflectMethod == null) {
            try {
                reflectMethod = partialWakeLock.getClass()
                        .getDeclaredMethod("release", int.class);

            } catch (Exception e) {
            }
        }
        // Presence bookkeeping in NCEPresenceSync is static, so leftovers from an earlier service
        // instance are cleared before the new registration starts.
        VoopeeApplication.resetPresenceIfStale();
        if (NCEPresenceSync.pendingPresences != null) {
            if (NCEPresenceSync.pendingPresences != null) {
                NCEPresenceSync.pendingPresences.clear();
            }
        }
        // lastPresence is emptied so SubscribeRunnable treats the next subscribe as one after a
        // fresh start.
        if (NCEPresenceSync.pendingSubscribeFlags != null) {
            NCEPresenceSync.pendingSubscribeFlags.clear();
        }
        NCEPresenceSync.lastPresence = "";
        ContactsContentObserver.updatePending = false;
        contactsChanged = false;
        // Contacts are reloaded and the banner and news tables reset so they are read again for
        // this run.
        ContactManager.getInstance().reload();
        BannerTable.reset();
        NewsTable.reset();

        // Must run before updateListeningPoint, which calls into sipManager and localProfile
        // created here.
        prepareSipProfile();
        NCETimers.start(this);
        // The first registration is attempted with forceRefresh set, so a successful bind is
        // followed by a forced re-register.
        updateListeningPoint(true);
    }

    /**
     * Update listening point.
     * 
     * @param forceRefresh
     *            the force refresh
     */
    public final void updateListeningPoint(final boolean forceRefresh) {

        // The update runs only in these registration situations: voopee screen 9, the first top-up
        // registration state, or screens 4, 5 or 8 while SIP is IDLE or ERROR. The same condition
        // also gates reRegister2, onStartCommand and handleConnectionChange.
        if (!(Common.getInstance().getVoopeeScreen() == 9 ||
                sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP ||
                ((Common.getInstance().getVoopeeScreen() == 5 ||
                        Common.getInstance().getVoopeeScreen() == 4 ||
                        Common.getInstance().getVoopeeScreen() == 8) &&
                        (sipState == SipManagerState.IDLE || sipState == SipManagerState.ERROR)))) {

            return;
        }

        // Connected network: with service status 1 and connection type not 3 the listening point
        // is rebound on a worker thread; with service status 0 the software update dialog may
        // open. Without a connected network the profile is unregistered, except while a call
        // screen is active.
        NetworkInfo ni = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());

        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            if (Common.getInstance().getServiceStatus() == 1 && Common.getInstance().getConnectionType() != 3) {
                // The bind involves network I/O, so it runs on its own thread named
                // UpdateListeningPointOnCreate and reports back through the handler.
                new Thread(new Runnable() {
                    public void run() {

                        // Reset first, so a transport name matching none of UDP, TCP, TLS or WS
                        // leaves it false and no re-register follows.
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

                        // Back on the main thread the registering flag is cleared whatever the
                        // outcome; only a successful bind combined with forceRefresh goes on to
                        // re-register.
                        handler.post(new Runnable() {
                            public void run() {

                                SipManager.isRegistering = false;

                                if (registered) {

                                    if (forceRefresh) {

                                        // Since data mode must also differ from 1, the bracketed
                                        // test reduces to connection type != 3. The branch
                                        // therefore passes only with service status != 0,
                                        // connection type other than 3 and 4, and data mode other
                                        // than 1.
                                        if (Common.getInstance().getServiceStatus() != 0
                                                && (Common.getInstance().getConnectionType() != 3 || Common
                                                        .getInstance().getDataMode() == 1)
                                                && Common.getInstance().getDataMode() != 1
                                                && Common.getInstance().getConnectionType() != 4)
                                        {
                                            // With the SIP domain equal to the SBC address and a
                                            // call screen open, only sbcPending is set on the call
                                            // screen instead of re-registering.
                                            if (SettingsProvider.sipDomain
                                                    .equalsIgnoreCase(SettingsProvider.SBC_IP)
                                                    && CallScreenActivity.isActive) {

                                                CallScreenActivity.sbcPending = true;

                                            } else {
                                                // Otherwise the call notification is removed,
                                                // roaming and SIM state are refreshed so the profile
                                                // is current, and reRegister2 sends a forced
                                                // re-register on its own thread.
                                                cancelCallNotification();
                                                HalfPriceAndroidClientActivity.flagM = true;
                                                updateRoamingState();
                                                handleSimState();
                                                reRegister2(true);
                                            }

                                        } else {
                                        }

                                    }
                                }

                                else {
                                }

                            }

                        });
                    }
                }, "UpdateListeningPointOnCreate").start();
            }

            // Prompts for a software update unless the user already saw it
            else if (Common.getInstance().getServiceStatus() == 0) {
                getApplicationContext();

                // The dialog opens only while the stored SoftwareUpdate flag is false.
                if (!Prefs.getBoolean2("SoftwareUpdate")) {
                    Intent dialog = new Intent(HalfPriceService.this
                            .getApplicationContext(), SoftwareUpdateDialog.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                }
            }

        } else {
            // No connected network: registration is dropped, but not while a call screen is
            // active.
            if (!CallScreenActivity.isActive) {
                unregister();
            }
        }
    }

    /**
     * Prepare sip profile.
     */
    public final void prepareSipProfile() {
        // Builds the local profile from the stored identity, then creates the SipManager bound to
        // the device IP and the configured SIP port and connects it to this service.
        Random generator = new Random();
        String account = null;
        int num = generator.nextInt(799999999);
        int isNCE = 0;

        String imsi = Common.getInstance().getImsi();
        String msisdn = "";

        // Account types 1 to 3 leave account null and mark the profile as NCE, so the NCE MSISDN
        // becomes its user and display name; any other type passes the stored MSISDN as the
        // account argument.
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

        // The same configured SIP port is used for the profile and, below, for the manager.
        int accountPort = SettingsProvider.sipPort;

        localProfile = new LocalSipProfile(account, SettingsProvider.sipDomain,
                imsi, accountPort, account);

        // An empty NCE MSISDN leaves the profile's MSISDN unset.
        if (!msisdn.equals("")) {
            localProfile.setMSISDN(msisdn);
        }
        // The IMSI serves as SIP password until ALREADY_REGISTERED replaces it with the server
        // key.
        localProfile.setSipPassword(imsi);
        if (isNCE != 0) {
            setProfileUserName(msisdn);
        }

        // Codecs in offer order: Speex at 16 kHz with payload 98, Speex at 8 kHz with 97, G.726 at
        // 32 kbit/s with payload 2, and telephone events with 101 for DTMF digits.
        ArrayList<SipAudioFormat> formats = new ArrayList<SipAudioFormat>();
        formats.add(new SipAudioFormat(98, "speex", 16000));
        formats.add(new SipAudioFormat(97, "speex", 8000));
        formats.add(new SipAudioFormat(2, "G726-32", 8000));
        formats.add(new SipAudioFormat(101, "Telephone-Event", 8000));

        localProfile.setAudioFormats(formats);

        // The default relay RTP and RTCP ports are used for the audio stream.
        localProfile.setLocalAudioRtpPort(LocalSipProfile.DEFAULT_RELAY_RTP_PORT);
        localProfile
                .setLocalAudioRtcpPort(LocalSipProfile.DEFAULT_RELAY_RTCP_PORT);

        // Country code from the current network; SIGN_UP_SUCCESSFUL sets it again.
        localProfile.setMobileCountryCode(telephonyManager
                .getNetworkCountryIso());

        int port = SettingsProvider.sipPort;

        // createInstance may return null; the status listener, content resolver and back-reference
        // to this service are only wired when it does not, and the back-reference is what
        // synchronizeTask uses to reach the service.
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
     * Closes the shared manager; the static field keeps pointing at the closed instance.
     */
    public static void closeSipManager() {
        sipManager.close();

    }

    /**
     * The Class HalfPriceServiceBinder.
     */
    public class HalfPriceServiceBinder extends Binder {
        /**
         * Local binder: clients bound in the same process get this service instance directly.
         */
        public HalfPriceService getService() {
            return HalfPriceService.this;
        }
    }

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
        // Every bind returns the same binder instance.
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

    /**
     * Tears down what onCreate set up: databases closed, image caches cleared, static presence and
     * Common state reset, receivers unregistered, a live call ended, audio, tone generator and
     * multicast lock released, SIP unregistered unless a sync runs, the manager closed, and the
     * proximity sensor released.
     */
    public void onDestroy() {
        super.onDestroy();

        // Both databases are closed first; nothing below reads them.
        NCEDatabase.close();
        RecentsDb.close();

        eventBus.unregister(this);

        HalfPriceAndroidClientActivity.flagM = true;
        VoopeeApplication.emoticonFetcher.clearCache();
        VoopeeApplication.stickerFetcher.clearCache();
        VoopeeApplication.mmsPhotoFetcher.clearCache();
        VoopeeApplication.avatarFetcher.clearCache();

        // The image loader's memory cache is cleared only if it was initialised, as
        // clearMemoryCache needs an initialised loader.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();

        }

        // The contact photo loader is stopped when its singleton exists.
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

        // First-load flags are set so each list reloads on the next start, and last-call fields
        // are blanked so no stale call shows.
        Common.getInstance().setContactsFirstLoad(1);
        Common.getInstance().setRecentsFirstLoad(1);
        Common.getInstance().setMessagesFirstLoad(1);
        Common.getInstance().setNewsFirstLoad(1);
        Common.getInstance().setUnreadCount(0);
        Common.getInstance().setLastCallNumber("");
        Common.getInstance().setLastCallName("");
        Common.getInstance().setLastRecent((RecentsInfo) null);
        Common.getInstance().setLastCallState("");

        // NCETimers' receiver is unregistered through the context stored by NCETimers, the one it
        // was registered with.
        NCETimers timers = NCETimers.getInstance();
        if (timers.receiver != null) {
            NCETimers.context.unregisterReceiver(timers.receiver);
        }
        // These three receivers were registered in onCreate and must be unregistered exactly once.
        unregisterReceiver(ConnectionReceiver.getInstance());
        unregisterReceiver(UnplugReceiver.getInstance());
        unregisterReceiver(TimeChangedReceiver.getInstance());

        callTimerThread = null;

        // Bluetooth SCO audio started for calls is stopped.
        audioManager.stopBluetoothSco();

        // A call still answered, established or in any hold state is ended through the call screen
        // before the SIP stack goes down.
        if (CallScreenActivity.getInstance() != null &&
                (sipState == SipManagerState.ANSWERED ||
                        sipState == SipManagerState.ESTABLISHED ||
                        sipState == SipManagerState.HOLD ||
                        sipState == SipManagerState.HOLDING ||
                        sipState == SipManagerState.RETRIEVING


                )) {

            CallScreenActivity.getInstance().endCall();
        }

        // The tone generator is stopped and released, then the field is nulled below.
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
        }

        // Released only if held; releasing an unheld multicast lock throws.
        if (multicastLock != null) {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
        }

        toneGenerator = null;

        cancelCallNotification();

        // SIP unregistration is skipped while the main screen reports a sync in progress.
        if (!HalfPriceAndroidClientActivity.isSyncing) {
            unregister();
        }

        // Normal audio mode is restored before the manager closes and the incoming ringtone stops.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        sipManager.close();
        stopRingtone();

        // The proximity sensor listener and its lock are released with the service.
        unregisterSensorListener();
        if (simStateListener != null) {
            telephonyManager.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The wake lock and sensor manager references are dropped after unregisterSensorListener
        // has released them.
        partialWakeLock = null;
        sensorManager = null;

    }

    /**
     * On low memory.
     */
    public void onLowMemory() {
        // No cleanup beyond the default handling on low memory.
        super.onLowMemory();
    }

    /**
     * Static flags shared with other screens; callActive2 is set true when a card or voucher
     * top-up success is shown.
     */
    public static boolean callActive = false;
    public static boolean callActive2 = false;
    public static int retryCount = 0;
    /**
     * System.nanoTime() at which the call timer started counting; 0 means counting has not
     * started. retryCount above holds the elapsed whole seconds derived from it.
     */
    public static long lastUpdateTime = 0l;
    /**
     * Set once the presence subscribe has run for the current registration, so SubscribeRunnable
     * does not repeat it; cleared on IDLE, REGISTERING, UNREGISTERING, SOFTWARE_UPDATE and in
     * onCreate.
     */
    public static boolean contactsChanged = false;
    /**
     * Holds the installed version name after onCreate.
     */
    public static String callerName = "";

    /**
     * Hidden release(int) of the wake lock class, looked up once in onCreate; null when
     * unavailable.
     */
    private static Method reflectMethod;

    /**
     * Re register.
     */
    public final void reRegisterNow() {
        // Sends a re-register with the registered flag set, subject to reRegister's two-second
        // gate.
        reRegister(true);
    }

	// ------------------------------------------------------------------------------------------------------------------
	class SimStateListener extends PhoneStateListener {

		private SimStateListener() {}

		/**
		 * A positive GSM signal on a ready SIM refreshes roaming and SIM state; handleSimState
		 * then removes this listener because the SIM is ready.
		 */
		@Override
		public void onSignalStrengthsChanged(
				SignalStrength signalStrengthValue) {
			super.onSignalStrengthsChanged(signalStrengthValue);
			// A strength of 0 means no usable GSM signal yet, so nothing is done.
			if (signalStrengthValue.getGsmSignalStrength() > 0) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					updateRoamingState();
					handleSimState();
				}
			}
		}

	}

    /**
     * Runs on the main thread when postNotificationUpdate posts it: it checks the connection
     * through the service's NCEUpdateConnections, recreating that object when it is null, and
     * prints any exception so the handler keeps running.
     */
    static class UpdateNotificationsRunnable implements Runnable {

        private final HalfPriceService owner;

        public UpdateNotificationsRunnable(HalfPriceService owner) {

            this.owner = owner;

        }

        @Override
        public void run() {
            HalfPriceService owner = this.owner;
            try {

                // onDestroy does not null updateConnections, but a fresh one is built here if it
                // is missing.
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

    /** The Constant callEstablishedTimer. */
    private static final Timer callEstablishedTimer = new Timer(
            "WaitCallEstablished", true);

    /**
     * Formats a number of seconds as HH:MM:SS.
     */
    static String formatDuration(int seconds) {
        // Splits into hours, minutes and seconds and zero-pads each part to two digits. Example:
        // 3725 s gives 3725 / 3600 = 1 hour, remainder 125 gives 2 minutes and 5 seconds, so
        // "01:02:05". Hours of 100 or more print with all their digits.
        int hours = seconds / 3600;
        int remainder = seconds % 3600;
        int minutes = remainder / 60;
        int secs = remainder % 60;
        // Each part below 10 gets a leading "0"; 59 minutes 9 seconds prints "00:59:09".
        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes + ":"
                + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * Returns the cancel machinery to idle: direct ends allowed, no cancel pending, any scheduled
     * PendingCancelTask cancelled.
     */
    public static void resetCancelState() {
        canEndDirectly = true;
        cancelPending = false;
        if (pendingCancelTask != null) {
            pendingCancelTask.cancel();
            pendingCancelTask = null;
        }
        // purge drops cancelled tasks from the timer's queue.
        callEstablishedTimer.purge();
    }

    /**
     * Cancelling and nulling the task keeps it from firing and lets scheduleCancel start a new
     * one.
     */
    private static void cancelPendingCancelTask() {
        if (pendingCancelTask != null) {
            pendingCancelTask.cancel();
            pendingCancelTask = null;
        }
    }

    /**
     * Read by callers deciding whether a CANCEL is still queued for PendingCancelTask.
     */
    public static boolean isCancelPending() {
        return cancelPending;
    }

    /**
     * The CANCEL is not sent here: PendingCancelTask sends it when the setup wait ends, if the
     * flag is still set.
     */
    public static void markCancelPending() {
        cancelPending = true;
    }

    /**
     * Shared static task that postStatusUpdate posts to the handler. It reaches the service
     * through SipManager's back-reference rather than an outer instance, so prepareSipProfile must
     * have wired that reference first.
     */
    private static final Runnable synchronizeTask = new Runnable() {

        public final void run() {

            HalfPriceService hpsInstance = SipManager.getInstance()
                    .getHalfPriceService();
            // Two form parameters: the URL-encoded account MSISDN and the request type
            // "synchronize3"; the key is sent spelled as written.
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("NCEMsisdn", Utils
                    .encode(Common.getInstance().getMsisdn())));
            params.add(new BasicNameValuePair("RequesType",
                    "synchronize3"));

            // The first request creates the client; later ones go through the status switch below.
            if (hpsInstance.syncClient == null) {
                hpsInstance.syncClient = new SynchronizeWSClient();
                hpsInstance.syncClient.execute(params);
            } else {
                // A RUNNING task is cancelled and falls through into the FINISHED and PENDING
                // case, so every existing task is replaced by a fresh one, since an AsyncTask can
                // execute only once.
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
	/**
	 * Set by markCancelPending while direct ending is blocked; PendingCancelTask sends the CANCEL
	 * when it fires and clears this flag.
	 */
	private static boolean cancelPending = false;

    /**
     * Fires when the call-setup wait runs out: direct ends are allowed again, and a cancel
     * requested meanwhile through markCancelPending is sent now.
     */
    static class PendingCancelTask extends TimerTask {
        private PendingCancelTask() {}

        public void run() {
            canEndDirectly = true;
            if (cancelPending) {
                cancelPending = false;
                sipManager.sendCancel();
            }
        }
    }
    /**
     * Daemon timer on which scheduleCancel runs PendingCancelTask, so it does not keep the process
     * alive.
     */
    private static final Timer waitCallTimer = new Timer("WaitCallEstablished", true);
    public static String statusText = "";
    /**
     * Static flag shared with other classes for the audio routing state.
     */
    public static boolean audioRouted = false;
    /**
     * Incoming-call ringtone built by onStartCommand from the ringtone setting; stopRingtone and
     * isRingtonePlaying act on it.
     */
    public static Ringtone ringtone2 = null;

    /**
     * Sends a REGISTER unless one went out within the last two seconds. The profile's stored
     * register transactions are cleared first so the request starts afresh, and local use is
     * switched on. With notifications enabled and the debug preference set, a debug line and a
     * notification on channel "6000" are posted as well.
     */
    public final void reRegister(boolean isRegistered) {

        new StringBuilder("registerState:: ").append(registerState);

        // Only INITIAL or READY lets a register through; WAITING drops the call until the delayed
        // runnable below resets the gate.
        if (registerState == SipManager.RegisterState.INITIAL ||
                registerState == SipManager.RegisterState.READY) {
            registerState = SipManager.RegisterState.WAITING;

            // Transactions from earlier REGISTER requests are cleared so they do not linger with
            // the new one.
            localProfile.getSipRegisterRequestTransactionMap().clear();
            HalfPriceAndroidClientActivity.getInstance();
            // With debugging on, show a notification each time a re-register is sent
            if (NceAppSettings.Notifications.isEnabled()) {
                // Debug flag read from the debug screen's preferences file; off by default.
                SharedPreferences sharedPref = VoopeeApplication.getAppContext().getSharedPreferences(
                        "ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE);
                boolean isChecked = sharedPref.getBoolean("isDebugEnabled", false);
                if (isChecked) {
                    // The timestamp is device time plus the server offset, formatted with English
                    // locale.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS a", Locale.ENGLISH);
                    String currentTime = timeFormat.format(new Date(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset()));

                    NCESMSServiceImpl.getInstance().insertDebugInfo("Disconnected. Re-register sent at " + currentTime);

                    Intent intentNotification = new Intent(this, HalfPriceAndroidClientActivity.class);
                    intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tapping the notification opens the main screen; FLAG_UPDATE_CURRENT replaces
                    // any earlier pending intent's extras.
                    PendingIntent pendingIntentNotification = PendingIntent.getActivity(VoopeeApplication.getAppContext(), 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(), "6000")
                            .setContentIntent(pendingIntentNotification)
                            .setSmallIcon(2131232522)
                            .setWhen(System.currentTimeMillis());

                    builder.setContentTitle(StringUtils.getString(2131625022));
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setAutoCancel(true);
                    builder.setColor(Common.getInstance().getAccentColor());

                    // Channels exist from API 26; this one is created without sound, and creating
                    // it again with the same ID only updates it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //notification channel
                        NotificationChannel mChannel = new NotificationChannel(
                                "6000", "Register Notification", NotificationManager.IMPORTANCE_DEFAULT);
                        // Sound removed from the channel, so the debug notification only uses the
                        // default vibration set above.
                        mChannel.setSound(null, null);
                        notificationManager.createNotificationChannel(mChannel);
                    }
                    notificationManager.notify(6000, builder.build());
                }
            }
            // Local use is switched on before the register request is built.
            localProfile.setUseLocal(true);
            // Register failures are only printed; the gate still returns to READY after two
            // seconds, so a later call can retry.
            try {
                sipManager.registerProfile(isRegistered);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            } catch (TooManyListenersException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (SipException e) {
                e.printStackTrace();
            }
            // Two seconds after the attempt, the gate reopens regardless of the outcome.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    registerState = SipManager.RegisterState.READY;

                }
            }, 2000);
        }
    }

    /**
     * Re-register request sent from a new thread named SendReregister, guarded by service and
     * account checks and the same registration-screen gate as updateListeningPoint.
     */
    public final void reRegister2(boolean force) {
        new Thread(
                new Runnable() {
                    public void run() {
                        // With account type required to differ from 1, the bracketed test reduces
                        // to account status != 3; the branch therefore needs service status != 0,
                        // account status other than 3 and 4, and account type other than 1.
                        if (Common.getInstance().getServiceStatus() != 0
                                && (Common.getInstance().getAccountStatus() != 3 || Common.getInstance().getAccountType() == 1)
                                && Common.getInstance().getAccountType() != 1
                                && Common.getInstance().getAccountStatus() != 4) {
                            // With the SBC domain and an open call screen, only sbcPending is set
                            // instead of re-registering.
                            if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP) && CallScreenActivity.isActive) {
                                // re-registration is postponed while the call screen is shown
                                CallScreenActivity.sbcPending = true;
                            } else if (Common.getInstance().getVoopeeScreen() == 9
                                    || getSipState() == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP
                                    || ((Common.getInstance().getVoopeeScreen() == 5 || Common.getInstance().getVoopeeScreen() == 4 || Common.getInstance().getVoopeeScreen() == 8)
                                    && (getSipState() == SipManagerState.IDLE || getSipState() == SipManagerState.ERROR))) {
                                // Outside a call, a forced re-register clears the registering flag
                                // first so a stale value from an earlier attempt does not remain
                                // set.
                                if (!CallScreenActivity.isActive && force) {
                                    SipManager.isRegistering = false;
                                }
                                // A pending contacts update flag is cleared before the re-register
                                // goes out.
                                ContactsContentObserver.updatePending = false;
                                sipManager.sendReRegister(force);
                            }
                        }
                    }
                },
                "SendReregister"
        ).start();
    }
    /**
     * True while acquireWakeLock holds the proximity lock; acquireWakeLock and releaseWakeLock
     * both test it, so each acts only once per hold.
     */
    private boolean audioFocusGranted = false;

    /**
     * While INCOMING the ring stream is used; otherwise MODE_IN_CALL or MODE_IN_COMMUNICATION
     * selects the voice-call stream and any other mode the music stream. audioManager must be set
     * before this runs.
     */
    public final int audioRouteType() {
        return sipState != SipManagerState.INCOMING ? audioManager.getMode() != AudioManager.MODE_IN_CALL && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
    }

    /**
     * Starts the wait after an INVITE: an earlier wait is cancelled, direct ends are blocked, and
     * a new PendingCancelTask (a TimerTask can be scheduled only once) runs after 35 s plus the
     * manager's extended setup time. Example: an extended timer of 10000 ms makes the task fire 45
     * s later.
     */
    public static void scheduleCancel() {
        if (pendingCancelTask != null) {
            cancelPendingCancelTask();
        }
        // Blocked until RINGING, SESSION_PROGRESS or the timer allows direct ends again.
        canEndDirectly = false;
        cancelPending = false;
        pendingCancelTask = new PendingCancelTask();
        // The delay is computed from the manager at scheduling time; sipManager must exist.
        waitCallTimer.schedule(pendingCancelTask, 35000L + sipManager.getExtendedCallSetupTimer());
    }

    /**
     * Returns without sending for an empty URI or when Utils.isReadyToCall rejects the current
     * state; the remote party is remembered in currentContact before the INVITE goes out.
     */
    public final void invite(String toFullURI) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState)) {
            return;
        }
        // The contact is built in the configured SIP domain and kept for later call states.
        currentContact = new SipContact(toFullURI, SettingsProvider.sipDomain, true);
        sipManager.sendInvite(currentContact);
    }

    /**
     * Same checks as invite, plus a return when a CANCEL was received for the call; a non-empty
     * extra travels with the INVITE.
     */
    public final void inviteWithExtra(String toFullURI, String extra) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState) || SipManager.cancelCallReceived) {
            return;
        }
        currentContact = new SipContact(toFullURI, SettingsProvider.sipDomain, true);
        // An empty extra sends the plain INVITE, as invite would.
        if (!"".equals(extra)) {
            sipManager.sendInvite(currentContact, extra);
        } else {
            sipManager.sendInvite(currentContact);
        }
    }

    /**
     * Applies the same guards as inviteWithExtra, which repeats them, then sends an INVITE with no
     * extra.
     */
    public final void call2(String toFullURI) throws NullPointerException, ParseException, InvalidArgumentException, SipException, SdpException {
        if ("".equals(toFullURI) || !Utils.isReadyToCall(sipState) || SipManager.cancelCallReceived) {
            return;
        }
        inviteWithExtra(toFullURI, "");
    }

    /**
     * Ends the call at once when direct ends are allowed; inside the setup wait it only reports
     * CANCEL to the manager.
     */
    public static void cancelCall() {
        new StringBuilder("hasPendingCancel = ").append(cancelPending);
        // Direct end also cancels the pending timer task so it cannot send a CANCEL afterwards.
        if (canEndDirectly) {
            cancelPendingCancelTask();
            sipManager.endCall();
        } else {
            // Reporting CANCEL updates the state without ending the call here.
            sipManager.setStatusChanged(SipManagerState.CANCEL);
        }
    }

    /**
     * Declines through SIP; if any SIP, SDP or parse error occurs, the call screen's own
     * declineCall is called before the error is printed.
     */
    public static void declineIncomingCall() {
        try {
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

    /**
     * Ringtone and vibration stop before answering; returns the manager's result, or false when it
     * throws.
     */
    public static boolean acceptIncomingCall() {
        stopRingtone();
        VibrationUtils.stopVibration();
        try {
            // The result of acceptCall is returned directly on success.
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
        return false;
    }

    /**
     * Stops only ringtone2, the incoming-call tone; message tones are stopped inside playRingtone.
     */
    @Deprecated
    public static void stopRingtone() {
        if (ringtone2 != null) {
            ringtone2.stop();
        }
    }

    /**
     * Any exception from isPlaying is printed and reported as not playing; a null ringtone also
     * reports false.
     */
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

    /**
     * The sign-up request goes to a fixed contact name in the configured domain and carries the
     * reason and IMSI; every failure is printed and dropped.
     */
    public final void sendSignUp(SipRequestState reason, String imsi) {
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
     * Unlike most wrappers here, lets SIP and parse exceptions reach the caller.
     */
    public static void changeMsisdn(SipRequestState reason) throws NullPointerException, ParseException, InvalidArgumentException, SipException {
        sipManager.sendChangeMSISDNRequest(reason);
    }
    /**
     * Static flag shared with other classes.
     */
    public static boolean jsrStarted = false;
    public int retryCount2 = 0;
    public int attemptCount = 0;
    protected Intent launchIntent = null;

    // Reacts to a SIP state change by opening or updating the matching screen.
    @Override
    public void SipManagerStatusChanged(SipManagerStatusChangedEvent event) {
        // Stored first, so threads that loop on sipState (the call timer, the subscribe thread)
        // see the new value; a waiting worker thread is then interrupted.
        sipState = event.getState();

        interruptWaitThread();

        new StringBuilder("state is: ").append(sipState);
        // States that change registration refresh the connection status notification.
        if (sipState == SipManagerState.IDLE
                || sipState == SipManagerState.REGISTERING
                || sipState == SipManagerState.UNREGISTERING
                || sipState == SipManagerState.READY
                || sipState == SipManagerState.ERROR) {
            postNotificationUpdate();
        }
        // Each case updates the screen that owns the state: the sign-up screen for sign-up states,
        // the call screen for call states, and the main screen for account states.
        switch (sipState) {

            // Shows the update dialog, then resets as IDLE does: subscribe flag cleared, subscribe
            // manager state set to 1, manager reset to idle.
            case SOFTWARE_UPDATE:
                launchIntent = new Intent(this.getApplicationContext(), SoftwareUpdateDialog.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);

                contactsChanged = false;
                if (initialSubscribeManager != null)
                    initialSubscribeManager.setState(1);
                sipManager.resetIdle();

                break;

            // Request status 0 is stored before the screen is told.
            case NUMBER_OR_COUNTRY_BLACK_LISTED:
                Common.getInstance().setRequestStatus(0);
                // The sign-up screen is updated in place when it exists; otherwise it is started
                // with the state as its "sip state" extra. Most sign-up cases below follow this
                // pattern.
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.NUMBER_OR_COUNTRY_BLACK_LISTED);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.NUMBER_OR_COUNTRY_BLACK_LISTED);

                    startActivity(launchIntent);
                }
                break;

            // The server's key is stored and replaces the IMSI as SIP password; registration
            // status is reset, the profile reloaded, and the user name applied. The two 500 ms
            // sleeps around refreshUserProfile block the thread delivering this state.
            case ALREADY_REGISTERED:
                Common.getInstance().setRequestStatus(0);
                // The key is read from the manager once and used both in Common and in the
                // profile.
                String userId = sipManager.getKey();

                Common.getInstance().setSipKey(userId);

                // Domain is set again from settings together with the new password.
                localProfile.setSipPassword(userId);
                localProfile.setSipDomain(SettingsProvider.sipDomain);

                String userName = Common.getInstance().getSavedUserName();
                Common.getInstance().setRegistrationStatus(0);

                // The sleeps are SystemClock.sleep, so they cannot be interrupted.
                SystemClock.sleep(500);
                Common.getInstance().refreshUserProfile();

                SystemClock.sleep(500);

                // User and display names come from the saved user name read before the refresh.
                localProfile.setUserName(userName);
                localProfile.setDisplayName(userName);

                TelephonyManager tMgr = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                // SIM info is saved only with a ready SIM.
                if (tMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
                    SignUpActivity.saveSimInfo();

                // A pending out-of-band sign-up request is cancelled once registration is
                // confirmed.
                WelcomeScreenFragment.cancelOobRequest();

                // With the main screen alive the user is marked signed in and its views rebuilt
                // when flagG is set, or the screen restarted otherwise; the sign-up screen is then
                // closed. Without the main screen the sign-up screen receives the state.
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    // move on to Voopee Screen
                    Common.getInstance().setSignedInStatus(1);
                    // flagG decides between rebuilding the current main screen and starting a new
                    // one.
                    if (HalfPriceAndroidClientActivity.flagG) {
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
                        // When starting the sign-up screen, voopee screen is reset to 0 unless it
                        // is 12.
                        if (Common.getInstance().getVoopeeScreen() != 12)
                            Common.getInstance().setVoopeeScreen(0);
                        launchIntent = new Intent(getApplicationContext(), SignUpActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("sip state", SipManagerState.ALREADY_REGISTERED);

                        startActivity(launchIntent);
                    }
                }
                break;

            // CHANGE_SIM_ERROR is only forwarded; no Common status is changed.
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

            // GO_TO_MANDATORY_SCREEN is forwarded to the sign-up screen without other changes.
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

            // ERROR_IN_SIGN_UP is forwarded to the sign-up screen without other changes.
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

            // The sign-up screen receives SIGN_UP, not SIGN_UP_GET_CODE_DONE, in both branches.
            case SIGN_UP_GET_CODE_DONE:
                Common.getInstance().setRequestStatus(0);
                if (SignUpActivity.getInstance() != null)
                    SignUpActivity.getInstance().updateSipState(SipManagerState.SIGN_UP);
                else {
                    launchIntent = new Intent(this.getApplicationContext(), SignUpActivity.class);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("sip state", SipManagerState.SIGN_UP);

                    startActivity(launchIntent);
                }
                break;

            // Request status 0, then the sign-up screen gets SIGN_UP_GET_NUMBERS_DONE.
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
            // Request status 0, then the sign-up screen gets SIGN_UP_GET_CODE_ERROR.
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

            // The sign-up screen gets SIGN_UP_GET_NUMBERS_ERROR; request status is not changed
            // here.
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

            // Request status 0, then the sign-up screen gets SIGN_UP.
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

            // After the sign-up screen is told, the profile's country comes from the network and
            // the stored SIM country is refreshed.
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
                // Network country goes to the profile.
                String mcc = telephonyManager.getNetworkCountryIso();
                localProfile.setMobileCountryCode(mcc);

                // SIM country starts from the SIM itself.
                String simCountryISO = telephonyManager.getSimCountryIso();
                // From API 22 the first SIM slot's subscription country wins when present and
                // non-empty; otherwise the SIM's own country is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionInfo subscriptionInfo = SubscriptionManager.from(VoopeeApplication.getAppContext()).getActiveSubscriptionInfoForSimSlotIndex(0);
                    if (subscriptionInfo != null && !TextUtils.isEmpty(subscriptionInfo.getCountryIso())) {
                        simCountryISO = subscriptionInfo.getCountryIso();
                    }
                }

                // The chosen SIM country is stored in Common.
                Common.getInstance().setSimCountryIso(simCountryISO);
                break;

            // Request status 0, then the sign-up screen gets VOOPEE_REGISTER_MANDATORY_DONE.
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

            // Request status 0, then the sign-up screen gets VOOPEE_REGISTER_FIRST_TOP_UP_DONE.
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

            // Opens the screen stored by sendCardTopUp or showBalanceInquirySuccess, which must be
            // set when this state arrives, then clears it.
            case BALANCE_INQUIRY_SUCCESSFUL:
                Common.getInstance().setRequestStatus(0);
                launchIntent = new Intent(getApplicationContext(), activityClass);

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_SUCCESSFUL);

                startActivity(launchIntent);
                // Cleared so a later answer does not reuse this screen.
                activityClass = null;
                break;

            // Back to idle: subscribe flag cleared, subscribe manager state set to 1, manager
            // reset.
            case IDLE:
                contactsChanged = false;
                if (initialSubscribeManager != null)
                    initialSubscribeManager.setState(1);
                sipManager.resetIdle();
                break;
            // Registration starting: countdown cancelled, subscribe flag cleared, and an open call
            // screen stopped (RTP off, ringtone and vibration off) and shown in REGISTERING.
            case REGISTERING:
                CallScreenActivity.cancelCountDown();
                contactsChanged = false;
                // Only a call screen marked active is touched; RtpStreamSender.sending is a shared
                // static flag.
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    stopRingtone();
                    VibrationUtils.stopVibration();
                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.REGISTERING);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }

                break;
            // Unregistering: subscribe flag cleared, countdown cancelled, subscribe manager state
            // set to 1, and an active call screen shown in UNREGISTERING with RTP sending off.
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
            // An active call screen stops RTP and shows ERROR; nothing else changes here.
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

            // SIGN_UP_GET_NUMBERS_FAILED is forwarded to the sign-up screen.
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

            // SIGN_UP_MAXIMUM_COUNT_REACHED is forwarded to the sign-up screen.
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

            // READY ends the call-time state so the next call starts its timer and count from
            // zero.
            case READY:
                // READY ends everything still tied to a call: the countdown, the timer reference,
                // the elapsed-seconds counter and its start time, the ringtone and vibration.
                CallScreenActivity.cancelCountDown();
                callTimerThread = null;
                retryCount = 0;
                lastUpdateTime = 0L;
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

            // Outgoing call started: the call screen is updated when it exists, otherwise started
            // outside the recents list with currentContact's SIP user name; the ongoing call
            // notification follows.
            case CALLING:
                // isActive is set before the screen exists, so code checking it treats a call as
                // running from this point.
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
                    launchIntent.putExtra("contact number", currentContact.getSipUserName());
                    launchIntent.putExtra("sip state", SipManagerState.CALLING);
                    startActivity(launchIntent);
                }
                // The state argument READY only matters for the CANCEL test inside
                // showCallNotification, so the ongoing call notification is built.
                showCallNotification(0, false, SipManagerState.READY);

                break;
            // Ringing allows cancelCall to end the call directly again and refreshes the call
            // screen and notification.
            case RINGING:
                CallScreenActivity.isActive = true;
                canEndDirectly = true;
                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                    // The screen's own number is sent unless it is null or empty, then
                    // currentContact's SIP user name. Example: screen number "123" sends "123"; ""
                    // sends the callee's user name.
                    bundle.putString("contact number", CallScreenActivity.getInstance().getContactNumber() != null ? (CallScreenActivity.getInstance().getContactNumber() != null && CallScreenActivity.getInstance().getContactNumber().equals("") ? currentContact.getSipUserName() : CallScreenActivity.getInstance().getContactNumber()) : currentContact.getSipUserName());
                    bundle.putSerializable("sip state", SipManagerState.RINGING);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                showCallNotification(0, false, SipManagerState.READY);
                break;
            // Early media: direct ends allowed, audio routing started and the call state reset
            // before the call screen is refreshed.
            case SESSION_PROGRESS:
                canEndDirectly = true;
                CallScreenActivity.isActive = true;
                // Audio mode and tone generator are switched for the call before the screen
                // refresh.
                startAudioRouting();

                // resetCallState clears NCECallServiceImpl.callActive, asks the call screen to end
                // while RTP is not released, and stops the worker thread.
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
            // An incoming call opens the call screen only when the manager has a current session;
            // otherwise the manager is reset.
            case INCOMING:

                if (sipManager.getCurrentSession() != null && sipState != SipManagerState.CANCEL && sipManager.getCurrentSession() != null && sipState != SipManagerState.DECLINED) {
                    CallScreenActivity.isActive = true;

                    launchIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    launchIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                    launchIntent.putExtra("sip state", SipManagerState.INCOMING);

                    // The caller number is formatted for display; a saved contact adds its display
                    // name and a contact photo URI built from its ID, or "-1" when it has no ID.
                    launchIntent.putExtra("contact number", PhoneUtils.formatPhoneNumber(sipManager.getCurrentSession().getCallerNumber()));
                    if (ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber())) {
                        launchIntent.putExtra("contact name", ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber()) ? ContactDetailsManager.getDisplayName2(sipManager.getCurrentSession().getCallerNumber()) : null);
                        launchIntent.putExtra("contact_photo_id", (ContactDetailsManager.hasContact(sipManager.getCurrentSession().getCallerNumber())) ?
                                (ContactDetailsManager.hasContactId(sipManager.getCurrentSession().getCallerNumber()) ? (ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(ContactDetailsManager.getContactId2(sipManager.getCurrentSession().getCallerNumber())).longValue())).toString() : "-1") : "-1");
                    }
                    startActivity(launchIntent);

                    // Subscribers to the default EventBus receive INCOMING_CALL after the screen
                    // is started.
                    eventBus.post(new CallEvent(CallEvent.INCOMING_CALL));

                    CallScreenActivity.cancelCountDown();
                } else {
                    // No session: the manager is reset instead of showing a call.
                    sipManager.reset();
                }
                break;
            // Unlike the failure states, BYE stops RTP and resets the audio mode even when no call
            // screen is active.
            case BYE:
                RtpStreamSender.sending = false;
                CallScreenActivity.cancelCountDown();
                // Normal mode returns audio routing out of the call mode.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (CallScreenActivity.getInstance() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                    bundle.putSerializable("sip state", SipManagerState.BYE);
                    CallScreenActivity.getInstance().restoreCallState(bundle);
                }
                break;
            // With an active call screen the bundle gets the contact name and number (the screen's
            // number, else the session caller's) when a session exists; audio returns to normal
            // mode before the screen shows DECLINED.
            case DECLINED:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    Bundle bundle = new Bundle();
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();

                    new StringBuilder("DECLINED sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    // Without a session only the call type and state go into the bundle.
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;


                        if (CallScreenActivity.getInstance() != null)
                            attendedCallerNumber = CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
                                    sipSession.getCallerNumber();
                        else
                            attendedCallerNumber = sipSession.getCallerNumber();


                        bundle.putCharSequence("contact name", CallScreenActivity.getContactDisplayName());
                        bundle.putString("contact number", attendedCallerNumber);

                    }
                    // Audio mode is reset even when no call screen instance exists.
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    if (CallScreenActivity.getInstance() != null) {
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.DECLINED);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            // With an active call screen RTP stops and the screen shows BUSY; only the state and
            // call type go to the screen.
            case BUSY:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();

                    new StringBuilder("BUSY sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;

                        attendedCallerNumber = CallScreenActivity.getInstance() != null && CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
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
            // With an active call screen RTP stops and the screen shows UNREACHABLE; only the
            // state and call type go to the screen.
            case UNREACHABLE:
                if (CallScreenActivity.isActive) {
                    RtpStreamSender.sending = false;
                    CallScreenActivity.cancelCountDown();
                    SipSession sipSession = sipManager.getCurrentSession();
                    new StringBuilder("UNREACHABLE sipSession: ").append(sipSession).append(" curContact: ").append(sipManager.getCurrentContact());
                    if (sipSession != null) {
                        String attendedCallerNumber = null;
                        boolean isBParty = SipManager.isBParty;
                        attendedCallerNumber = CallScreenActivity.getInstance() != null && CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() : sipSession.getCallerNumber();

                    }

                    if (CallScreenActivity.getInstance() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);
                        bundle.putSerializable("sip state", SipManagerState.UNREACHABLE);
                        CallScreenActivity.getInstance().restoreCallState(bundle);
                    }
                }
                break;
            // Both answered and established calls route audio, stop the ringtone and vibration,
            // reset the call state, and start the timer thread if none exists.
            case ANSWERED:
            case ESTABLISHED:
                CallScreenActivity.isActive = true;
                final SipManagerState state = SipManagerState.ANSWERED;

                // Audio routing runs before the ringtone stops, so the tone generator is rebuilt
                // on the call stream.
                startAudioRouting();
                stopRingtone();
                resetCallState();
                VibrationUtils.stopVibration();
                // The null check keeps ANSWERED followed by ESTABLISHED from starting two timers.
                if (callTimerThread == null) {
                    // Refreshes the call screen and the call duration once a second while the call lasts.
                    callTimerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // One bundle is reused on every pass, so a number put in once stays
                            // for later passes.
                            Bundle bundle = new Bundle();

                            // The loop re-reads sipState every second and ends by itself on any
                            // state other than answered, established, HOLD, HOLDING or RETRIEVING.
                            while (sipState == SipManagerState.ANSWERED || sipState == SipManagerState.ESTABLISHED || sipState == SipManagerState.HOLD || sipState == SipManagerState.HOLDING || sipState == SipManagerState.RETRIEVING) {

                                CallScreenActivity.cancelCountDown();
                                // An active call screen is refreshed with the number and state
                                // each second.
                                if (CallScreenActivity.isActive) {

                                    String attendedCallerNumber = null;
                                    if (sipManager.getCurrentSession() != null) {
                                        boolean isBParty = SipManager.isBParty;

                                        attendedCallerNumber = CallScreenActivity.getInstance() != null && CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() : sipManager.getCurrentSession().getCallerNumber();
                                        bundle.putString("contact number", attendedCallerNumber);
                                    }

                                    if (CallScreenActivity.getInstance() != null) {
                                        bundle.putSerializable("call type", Constants.CALL_TYPES.SIP);

                                        // HOLD, HOLDING and RETRIEVING are all shown as HOLD.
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
                                // Counting starts at the first ESTABLISHED pass: lastUpdateTime is
                                // set then, and while merely ANSWERED the count is left unchanged.
                                if (sipState != SipManagerState.ANSWERED) {

                                    if (sipState == SipManagerState.ESTABLISHED && lastUpdateTime == 0) {
                                        lastUpdateTime = System.nanoTime();
                                    }
                                    // Whole seconds since counting began. Example: 62.5e9 ns
                                    // elapsed gives 62, shown by showCallNotification as
                                    // "00:01:02".
                                    retryCount = (int) ((System.nanoTime() - lastUpdateTime) / 1000000000);
                                }
                                // The ongoing call notification is rebuilt every second so its
                                // duration text stays current.
                                showCallNotification(0, false, SipManagerState.READY);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, "CallTimerThread");
                    // Maximum thread priority for the once-a-second refresh.
                    callTimerThread.setPriority(Thread.MAX_PRIORITY);
                    callTimerThread.start();
                }
                // With NCEPhoneCallReceiver.resumePending set, hold is flagged for the RTP sender,
                // the call is held with call ID "1", and the call screen's task moves to the back.
                if (NCEPhoneCallReceiver.resumePending) {
                    // Hold the current call
                    RtpStreamSender.holdRequested = true;
                    holdCall("1");
                    CallScreenActivity.getInstance().moveTaskToBack(true);
                }
                break;

            // Only an active call screen is updated to RETRIEVING; the timer loop keeps running
            // through this state.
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
            // Only an active call screen is updated to HOLDING, after the countdown is cancelled.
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
            // An active call screen stops RTP, cancels the countdown and shows INVALID.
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
            // A cancel always stops RTP and the countdown, returns audio to normal and stops
            // ringtone and vibration; an active call screen shows CANCEL, starting one if needed,
            // otherwise the manager is reset.
            case CANCEL:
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
                        launchIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                        launchIntent.putExtra("sip state", SipManagerState.CANCEL);
                        startActivity(launchIntent);
                    }
                } else
                    sipManager.reset();
                break;
            // Shown on the call screen whenever an instance exists, whether or not it is marked
            // active; RTP sending is stopped first.
            case PAYMENT_REQUIRED:
                RtpStreamSender.sending = false;
                CallScreenActivity.cancelCountDown();
                SipSession sipSession = sipManager.getCurrentSession();
                if (sipSession != null) {
                    String attendedCallerNumber = null;
                    boolean isBParty = SipManager.isBParty;

                    attendedCallerNumber = CallScreenActivity.getInstance() != null && CallScreenActivity.getInstance().getContactNumber() != null ? CallScreenActivity.getInstance().getContactNumber() :
                            sipSession.getCallerNumber();
                }
                // Only the state and call type are handed to the call screen.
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

    static final String TAG = HalfPriceService.class.getSimpleName();
    public int errorCount = 0;
    /**
     * Holds the last GSM call state string passed to onGsmStatusChanged; its thread loops while
     * this equals the off-hook value.
     */
    protected String defaultCountry = Constants.callStateIdle;
    int callScreenState = 0;
    private Ringtone callWaitingTone = null;

    /**
     * Requests transient audio focus, turns on Bluetooth SCO while a sync is in progress, picks
     * the audio mode, then rebuilds the tone generator on the stream that mode implies.
     */
    public final void startAudioRouting() {


        // Transient focus on the music stream, with the changes ignored by audioFocusListener.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Bluetooth SCO is started and switched on only while VoopeeApplication.syncInProgress is
        // true.
        if (VoopeeApplication.syncInProgress == true) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

        }


        // Ringtone mode while INCOMING; otherwise in-call mode on one device model below API 11,
        // in-communication mode from API 10, and normal mode on anything older.
        if (sipState == SipManagerState.INCOMING) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        } else {
            // The model test compares the upper-cased Build.MODEL prefix.
            if (Common.getInstance().hasApiLevel(Build.VERSION_CODES.HONEYCOMB) == false && Build.MODEL.toUpperCase().startsWith("GT-I9100")) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else if (Common.getInstance().hasApiLevel(Build.VERSION_CODES.GINGERBREAD_MR1)) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        // The mode must be set first because audioRouteType reads it; the new generator is built
        // before the old one is released, so a failed build keeps the old generator.
        try {
            ToneGenerator newToneGenerator = new ToneGenerator(audioRouteType(), 100);
            if (toneGenerator != null) {
                toneGenerator.release();
            }
            toneGenerator = newToneGenerator;
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Static access to the shared manager for other classes.
     */
    public static SipManager getSipManager() {
        return sipManager;
    }


    /**
     * SMSNotification's constructor receives this service and the flag; the instance is not kept.
     */
    public final void showSmsNotification(boolean markWithWaitingMessage) {


        new SMSNotification(this, markWithWaitingMessage);

    }


    /**
     * Sends an SMS-received receipt to the sender.
     */
    public final void sendSmsReceived(final SipContact contact, final String body, final SipRequestState state) {

        // no notification is sent to contacts whose SIP user name contains "voopee"
        if (contact != null && contact.getSipUserName() != null && contact.getSipUserName().toLowerCase().contains("voopee")) {
            return;
        }
        // The receipt is sent on its own thread so SIP I/O stays off the caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {


                    // Checked SIP failures and NullPointerException are printed and the receipt is
                    // dropped.
                    sipManager.sendSmsReceivedNotification(contact, body, state);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                } catch (SipException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                    // On IllegalStateException the connection is rebuilt and the send is tried
                    // once more on this thread. A failure of that attempt is only printed.
                    clearConnectionInfo();
                    // Clearing lastCallee first makes the listening-point update rebind even on an
                    // unchanged IP; the rebuild order is network type, listening point, roaming,
                    // SIM state, then re-register.
                    updateNetworkType();
                    if (SettingsProvider.transport.equalsIgnoreCase("UDP")) {
                        updateUdpListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("TCP")) {
                        updateTcpListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("TLS")) {
                        updateTlsListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("WS")) {
                        updateWsListeningPoint();
                    }
                    updateRoamingState();
                    handleSimState();
                    // reRegister(false) returns at once when a register was sent in the last two
                    // seconds.
                    reRegister(false);
                    try {
                        sipManager.sendSmsReceivedNotification(contact, body, state);
                    } catch (Exception retryError) {
                        retryError.printStackTrace();
                    }


                }

            }
        }, "sendSmsReceivedNotification");

        // The thread is named sendSmsReceivedNotification.
        thread.start();

    }


    /**
     * Sends a read receipt for a conversation on a new thread; addresses containing "voopee" in
     * any case get none.
     */
    public final void sendSmsRead(final String address, final String body) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The check runs on the worker thread, before any contact is built.
                if (address != null && address.toLowerCase().contains("voopee")) {
                    return;
                }

                // The contact is built in the configured SIP domain from the raw address.
                SipContact contact = new SipContact(address, SettingsProvider.sipDomain, true);
                try {


                    sipManager.sendSmsReadNotification(contact, body, SipRequestState.SMS_READ_NOTIFICATION);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                } catch (SipException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                    // Same reconnect sequence as in sendSmsReceived: connection info cleared,
                    // network type updated, listening point rebound for the transport, roaming and
                    // SIM refreshed, re-register attempted.
                    clearConnectionInfo();
                    updateNetworkType();
                    if (SettingsProvider.transport.equalsIgnoreCase("UDP")) {
                        updateUdpListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("TCP")) {
                        updateTcpListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("TLS")) {
                        updateTlsListeningPoint();
                    } else if (SettingsProvider.transport.equalsIgnoreCase("WS")) {
                        updateWsListeningPoint();
                    }
                    updateRoamingState();
                    handleSimState();
                    // Subject to reRegister's two-second gate.
                    reRegister(false);
                    // The send is tried once more on this thread. A failure of that attempt is
                    // only printed.
                    try {
                        sipManager.sendSmsReadNotification(contact, body, SipRequestState.SMS_READ_NOTIFICATION);
                    } catch (Exception retryError) {
                        retryError.printStackTrace();
                    }


                }

            }
        }, "sendSmsReadNotification");

        // The thread is named sendSmsReadNotification.
        thread.start();

    }

    /**
     * Call status events are received but nothing is done with them.
     */
    @Override
    public void SipManagerCallStatusChanged(SipManagerCallStatusEvent event) {

    }

    @Override
    public void SipManagerSessionChanged(SipManagerSessionEvent event) {

    }


    /**
     * Stores one recent-call row stamped with device time plus the time offset; call log ID and
     * the isVoope field are both 0, and RecentsUtil.build turns it into the stored entry.
     */
    private void addRecentCall(RecentsDb db, String callLogNumber, int callType, int duration) {
        RecentsInfo info = new RecentsInfo();
        info.setCallLogId(0);
        info.setNumber(callLogNumber);
        // The epoch time is stored as a string.
        info.setEpochTime(String.valueOf(System.currentTimeMillis() + Common.getInstance().getTimeOffset()));
        info.setDuration(String.valueOf(duration));
        info.setCallType(callType);
        info.setIsVoope(0);
        db.addRecent(RecentsUtil.build(info, callLogNumber));
    }

    /**
     * Only BYE and CANCEL are logged; a null number logs nothing.
     */
    public final void addCallLog(SipManagerState state, boolean isIncoming, String callLogNumber, int duration) {

        if (callLogNumber != null) {
            // An incoming number that starts with a digit other than 0 gets a "+". Example:
            // "44123" becomes "+44123", while "0123" and "+44123" stay as they are.
            if (!callLogNumber.startsWith("0") && Character.isDigit(callLogNumber.charAt(0))) {
                if (isIncoming) {
                    callLogNumber = "+" + callLogNumber;
                }
            }
            // call types: 1 incoming, 2 outgoing, 3 missed
            switch (state) {
                // Completed incoming calls get type 1; outgoing ones type 2, and an outgoing
                // number matching a saved contact also bumps that contact in Frequents.
                case BYE:
                    if (isIncoming) {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber, 1, duration);
                    } else {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber,
                                2, duration);
                        // The contact is looked up by the normalized number, the same key
                        // Frequents receives.
                        ContactInfo contact = ContactManager.getInstance().contactMap.get(StringUtils.normalizeNumber(callLogNumber));
                        if (contact != null) {
                            Frequents.add(StringUtils.normalizeNumber(callLogNumber), contact.getContactId(), String.valueOf(System.currentTimeMillis() + Common.getInstance().getTimeOffset()), "call");
                        }
                    }
                    break;
                // An incoming call cancelled before answer is logged as missed (3); an outgoing
                // cancel as outgoing (2), with the same Frequents update for a known contact.
                case CANCEL:
                    if (isIncoming) {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber,
                                3, duration);
                    } else {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber,
                                2, duration);
                        ContactInfo contact = ContactManager.getInstance().contactMap.get(StringUtils.normalizeNumber(callLogNumber));
                        if (contact != null) {
                            Frequents.add(StringUtils.normalizeNumber(callLogNumber), contact.getContactId(), String
                                    .valueOf(System.currentTimeMillis() + Common.getInstance().getTimeOffset()),
                                    "call");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tracks a native phone call: idle resets the shared timer fields, off-hook starts a thread
     * that once a second refreshes the call screen or checks RTP, updates retryCount and the call
     * notification until the state leaves off-hook, and ringing does nothing.
     */
    public final void onGsmStatusChanged(String gsmState, final String incomingNumber) {
        defaultCountry = gsmState;
        // Idle resets the elapsed count and its start time.
        if (defaultCountry.equals(Constants.callStateIdle)) {
            retryCount = 0;
            lastUpdateTime = 0L;
        } else if (defaultCountry.equals(Constants.callStateOffhook)) {
            // Each off-hook event starts a new thread; earlier ones end when the state changes.
            Thread gsmStatusChangeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The start is set once, so retryCount counts from the off-hook moment.
                    lastUpdateTime = System.nanoTime();
                    while (defaultCountry.equals(Constants.callStateOffhook)) {
                        // A visible call screen is refreshed with the GSM state and number; an
                        // active but hidden one only checks for an RTP stall.
                        if (CallScreenActivity.isVisible) {
                            if (CallScreenActivity.getInstance() != null) {
                                Bundle args = new Bundle();
                                args.putSerializable("call type", Constants.CALL_TYPES.GSM);
                                args.putString("sip state", defaultCountry);
                                args.putSerializable("contact number", incomingNumber);
                                CallScreenActivity.getInstance().restoreCallState(args);
                            }
                        } else if (CallScreenActivity.isActive) {
                            if (CallScreenActivity.getInstance() != null) {
                                CallScreenActivity.getInstance().checkRtpStall();
                            }
                        }
                        // elapsed GSM call time in seconds
                        retryCount = (int) ((System.nanoTime() - lastUpdateTime) / (1000000 * 1000));
                        // The notification is refreshed every second with the updated count.
                        showCallNotification(0, false, SipManagerState.READY);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, "GsmStatusChangeThread");

            gsmStatusChangeThread.start();
        } else if (defaultCountry.equals(Constants.callStateRinging)) {

        }
    }


    /**
     * User and display names are always set to the same value.
     */
    public static void setProfileUserName(String userName) {
        localProfile.setUserName(userName);
        localProfile.setDisplayName(userName);
    }

    /**
     * Stores the selected number on the profile.
     */
    public static void setSelectedNumber(String number) {
        localProfile.setNumberSelected(number);
    }

    /**
     * Stores the MSISDN on the profile.
     */
    public static void setMsisdn(String msisdn) {
        localProfile.setMSISDN(msisdn);
    }


    /**
     * Binds the UDP listening point to the current local IP and the profile's SIP port, but only
     * when that IP differs from the last bound one; returns false when it is unchanged or the bind
     * throws.
     */
    public final boolean updateUdpListeningPoint() {

        boolean isUpdated = false;
        try {
            String hostAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            // lastCallee is recorded before the bind, so the same address is not retried until it
            // changes or clearConnectionInfo clears it.
            if (lastCallee == null || (lastCallee != null && !lastCallee.equals(hostAddress))) {

                lastCallee = hostAddress;
                // The return value of the manager's update becomes this method's result.
                isUpdated = sipManager.updateUDPListeningPoint(hostAddress, localProfile.getLocalSipPort());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return isUpdated;

    }

    /**
     * Same as updateUdpListeningPoint, for a TCP listening point; shares lastCallee with the other
     * transports.
     */
    public final boolean updateTcpListeningPoint() {

        boolean isUpdated = false;
        try {
            String hostAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            if (lastCallee == null || (lastCallee != null && !lastCallee.equals(hostAddress))) {

                lastCallee = hostAddress;
                isUpdated = sipManager.updateTCPListeningPoint(hostAddress, localProfile.getLocalSipPort());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return isUpdated;

    }

    /**
     * Same as updateUdpListeningPoint, for a TLS listening point.
     */
    public final boolean updateTlsListeningPoint() {

        boolean isUpdated = false;
        try {
            String hostAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            if (lastCallee == null || (lastCallee != null && !lastCallee.equals(hostAddress))) {

                lastCallee = hostAddress;
                isUpdated = sipManager.updateTLSListeningPoint(hostAddress, localProfile.getLocalSipPort());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return isUpdated;

    }


    /**
     * Same as updateUdpListeningPoint, for a WebSocket listening point.
     */
    public final boolean updateWsListeningPoint() {

        boolean isUpdated = false;
        try {
            String hostAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            if (lastCallee == null || (lastCallee != null && !lastCallee.equals(hostAddress))) {

                lastCallee = hostAddress;
                isUpdated = sipManager.updateWSListeningPoint(hostAddress, localProfile.getLocalSipPort());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return isUpdated;

    }

    /**
     * Each start refreshes the status notification, reloads the incoming ringtone when it is not
     * playing, reloads the message tones, and handles connectivity or SMS actions. START_STICKY
     * asks the system to recreate the service after it is killed; a null intent skips all
     * handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            try {
                // Same registration-screen gate as updateListeningPoint.
                if (Common.getInstance().getVoopeeScreen() == 9 || HalfPriceService.sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP || (((Common.getInstance().getVoopeeScreen() == 5) || (Common.getInstance().getVoopeeScreen() == 4) || (Common.getInstance().getVoopeeScreen() == 8)) && (HalfPriceService.sipState == SipManagerState.IDLE || HalfPriceService.sipState == SipManagerState.ERROR))) {
                    postNotificationUpdate();
                }
                // The incoming ringtone is rebuilt only while it is not playing, so a ringing call
                // is not cut off.
                if (HalfPriceService.ringtone2 == null || HalfPriceService.ringtone2.isPlaying() == false) {
                    HalfPriceService.this.ringtoneManager = new RingtoneManager(HalfPriceService.this);
                    HalfPriceService.this.ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
                    HalfPriceService.this.ringtoneManager.stopPreviousRingtone();

                    // A stored index above 0 is 1-based into the system ringtone list (index 3
                    // picks position 2); 0 selects the bundled resource ringtone.
                    if (Common.getInstance().getRingtoneIndex() > 0) {
                        Cursor cursor = HalfPriceService.this.ringtoneManager.getCursor();
                        HalfPriceAndroidClientActivity clientActivity = HalfPriceAndroidClientActivity.getInstance();
                        // The cursor is handed to the main screen to manage when it exists;
                        // otherwise it is closed right after the ringtone is read.
                        if (clientActivity != null)
                            clientActivity.startManagingCursor(cursor);
                        HalfPriceService.ringtone2 = HalfPriceService.this.ringtoneManager.getRingtone(Common.getInstance().getRingtoneIndex() - 1);
                        if (clientActivity == null && cursor != null)
                            cursor.close();
                    } else {
                        // The bundled ringtone is addressed by an android.resource URI in the
                        // app's package.
                        HalfPriceService.ringtone2 = RingtoneManager.getRingtone(HalfPriceService.this,
                                Uri.parse("android.resource://ph.privivex.nce/2131558417"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Message tones are reloaded on every start so changed settings take effect.
            initRingtones();


            // A null action becomes "", so the tests below never see null.
            final String action = NullChecker.defaultIfNull(intent.getAction(), "");


            final Bundle extras = intent.getExtras();

            // The snapshot is stored for handleConnectionChange and updateNetworkType.
            this.networkInfo = NetworkUtils
                    .getActiveNetworkInfo(getApplicationContext());

            // Inside the registration-screen gate, reboot restarts and connectivity and SMS
            // actions are handled.
            if (Common.getInstance().getVoopeeScreen() == 9 || HalfPriceService.sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP || (((Common.getInstance().getVoopeeScreen() == 5) || (Common.getInstance().getVoopeeScreen() == 4) || (Common.getInstance().getVoopeeScreen() == 8)) && (HalfPriceService.sipState == SipManagerState.IDLE || HalfPriceService.sipState == SipManagerState.ERROR))) {


                if (extras != null) {

                    String showNotification = intent.getExtras().getString("showNotification");
                    // After a reboot the status notification and any missed-call notification are
                    // shown again.
                    if (showNotification != null && showNotification.equals("RebootReceiver")) {
                        postNotificationUpdate();

                        // The missed-call notification is only rebuilt for a positive stored
                        // count.
                        if (Common.getInstance().getMissedCallCount() > 0) {
                            showCallNotification(Common.getInstance().getMissedCallCount(), true, SipManagerState.CANCEL);
                        }

                    }

                }

                if (!"".equals(action)) {
                    // Connectivity changes are handled only with a network snapshot.
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && this.networkInfo != null) {
                        handleConnectionChange();
                    } else if ("ph.privivex.sms.SMS_RECEIVED".equals(action)) {
                        String address = intent.getStringExtra("address");
                        if (Common.getInstance().getVoopeeScreen() == 9) {
                            handler.post(new DoGsmReceivedRunnable(this, address));
                        }
                    }
                }


            } else {

                // Outside the gate a connected network clears connection info and forces sipState
                // to IDLE before handling the change, which lets handleConnectionChange's own gate
                // pass for screens 4, 5 and 8.
                if (!"".equals(action) && ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && this.networkInfo != null) {

                    NetworkInfo.State state = this.networkInfo.getState();
                    if (NetworkInfo.State.CONNECTED == state) {
                        clearConnectionInfo();
                        sipState = SipManagerState.IDLE;
                        handleConnectionChange();
                    }
                }
            }


        }

        // Restarted by the system after being killed.
        return Service.START_STICKY;
    }

    /**
     * Sets the profile's network type; any exception, such as no active network, leaves the
     * profile's value unchanged.
     */
    public final void updateNetworkType() {
        try {
            int networkType = 2;

            // Fetched here if onStartCommand has not stored one yet.
            if(this.networkInfo == null)
                this.networkInfo = NetworkUtils.getActiveNetworkInfo(getApplicationContext());

            int type = networkInfo.getType();
            // mobile connections are network type 2, everything else type 1
            if (type != ConnectivityManager.TYPE_MOBILE && type != 4 && type != 5 && type != ConnectivityManager.TYPE_MOBILE_MMS && type != ConnectivityManager.TYPE_MOBILE_SUPL) {
                networkType = 1;
            }
            // Example: a Wi-Fi network sets type 1, mobile data sets type 2.
            localProfile.setNetworkType(networkType);
        } catch (Exception e) {
        }

    }


    /**
     * Loads the tone for empty-payload messages (ringtone) and for other messages (callRingtone)
     * by 0-based index into the notification sound list, falling back to the default notification
     * sound for negative indexes, then loads the in-conversation tone from a bundled resource.
     */
    private void initRingtones() {

        RingtoneManager ringtoneManager = new RingtoneManager(HalfPriceService.this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        ringtoneManager.stopPreviousRingtone();

        // Unlike the incoming ringtone index, these indexes are 0-based, and -1 selects the
        // default sound.
        if (Common.getInstance().getNotificationToneIndex() >= 0) {
            Cursor cursor = ringtoneManager.getCursor();
            if (HalfPriceAndroidClientActivity.getInstance() != null)
                HalfPriceAndroidClientActivity.getInstance().startManagingCursor(cursor);
            ringtone = ringtoneManager.getRingtone(Common.getInstance().getNotificationToneIndex());
        } else {
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }


        // The same manager and cursor serve both tones.
        if (Common.getInstance().getMessageToneIndex() >= 0) {
            Cursor cursor = ringtoneManager.getCursor();
            if (HalfPriceAndroidClientActivity.getInstance() != null)
                HalfPriceAndroidClientActivity.getInstance().startManagingCursor(cursor);
            callRingtone = ringtoneManager.getRingtone(Common.getInstance().getMessageToneIndex());
        } else {
            callRingtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // Without the activity, the tone cursor is closed here once both tones are read.
        if (HalfPriceAndroidClientActivity.getInstance() == null
                && (Common.getInstance().getNotificationToneIndex() >= 0 || Common.getInstance().getMessageToneIndex() >= 0)) {
            Cursor toneCursor = ringtoneManager.getCursor();
            if (toneCursor != null)
                toneCursor.close();
        }

        // callWaitingTone is played by handleSmsReceived when a message arrives in the
        // conversation already open.
        Uri uri = Uri.parse("android.resource://ph.privivex.nce/2131558410");
        callWaitingTone = RingtoneManager.getRingtone(VoopeeApplication.getAppContext(), uri);
    }

    /**
     * Runnable that handles a received GSM message.
     */
    static class DoGsmReceivedRunnable implements Runnable {

        private final HalfPriceService owner;
        private String smsTo;
        private String body;

        /**
         * body stays null, so handleSmsReceived gets a null payload, which its emptiness test
         * treats as the empty-payload path.
         */
        public DoGsmReceivedRunnable(HalfPriceService owner, String smsTo) {
            this.owner = owner;
            this.smsTo = smsTo;
            this.body = null;
        }

        @Override
        public void run() {
            // notify unless the call page is showing with the messages manager in state 1
            if (!HalfPriceAndroidClientActivity.flagI
                    || HalfPriceAndroidClientActivity.getInstance() == null
                    || HalfPriceAndroidClientActivity.getInstance().currentPage != 3
                    || HalfPriceAndroidClientActivity.getInstance().messagesManager == null
                    || HalfPriceAndroidClientActivity.getInstance().messagesManager.state != 1) {
                owner.showSmsNotification(false);
            }

            // The sender is recorded, and date 0 marks the message as new so the screen wakes and
            // a tone plays.
            owner.messageList.add(smsTo);
            owner.handleSmsReceived(smsTo, body, 0L);
        }
    }
	public CallScreenActivity callScreenActivity;
	SynchronizeWSClient synchronizeClient;
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock secondaryWakeLock;
	private TelephonyManager phoneManager;
	public String currentText;
	int networkType;
	public int counter = 0;
	public int retryCounter = 0;
	public int stateCounter = 0;
	protected String currentState = Constants.DEFAULT_STATE;
	int pendingRetries = 0;
	public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {}
	};
	String pendingMessage = null;
	private boolean started = false;

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * On network changed.
	 */
	public final void handleConnectionChange() {
		// Falls back to NetworkUtils.getNetworkInfo when no snapshot is stored.
		if (networkInfo == null)
			networkInfo = NetworkUtils.getNetworkInfo(getApplicationContext());
		NetworkInfo.State state = networkInfo.getState();
		// Emptied so SubscribeRunnable sends a subscribe again after the change.
		NCEPresenceSync.lastPresence = "";
		switch (state) {
		case CONNECTED:

			// Get the type of connectivity
			networkType = networkInfo.getType();
			// Wi-Fi and other connections are counted separately in the stored statistics, saved
			// after each count.
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				AppStatistics.wifiConnectionCount++;
				AppStatistics.save();
			} else {
				AppStatistics.mobileConnectionCount++;
				AppStatistics.save();
			}
			// Same registration-screen gate as updateListeningPoint.
			if (Common.getInstance().getVoopeeScreen() == 9 ||
					sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP ||
					((Common.getInstance().getVoopeeScreen() == 5 ||
							Common.getInstance().getVoopeeScreen() == 4 ||
							Common.getInstance().getVoopeeScreen() == 8) &&
							(sipState == SipManagerState.IDLE || sipState == SipManagerState.ERROR))) {
				// Only logged in (login state 1) and reload state other than 3.
				if (Common.getInstance().getLoginState() == 1 &&
						Common.getInstance().getReloadState() != 3) {

					// The rebind runs on a thread named doConnectionChange and reports back
					// through the handler.
					Thread doConnectionChangeThread = new Thread(
							new Runnable() {
								@Override
								public void run() {
									// Network type is stored before the rebind.
									updateNetworkType();
									registered = false;
									// Update the listening points
									if (SettingsProvider.transport
											.equalsIgnoreCase("UDP"))
										registered = updateUdpListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("TCP"))
										registered = updateTcpListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("TLS"))
										registered = updateTlsListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("WS"))
										registered = updateWsListeningPoint();

									// Update the user interface in the main thread

									handler.post(new Runnable() {

										@Override
										public void run() {
											// Every network change resets the flag.
											SipManager.isRegistering = false;
											// Any of login state 0, allow state 1, reload state 3
											// or reload state 4 skips the re-register, since the
											// bracketed test with the next one reduces to reload 3
											// or allow 1.
											if (Common.getInstance().getLoginState() == 0 ||
													(Common.getInstance().getReloadState() == 3 && Common.getInstance().getAllowState() != 1) ||
													Common.getInstance().getAllowState() == 1 ||
													Common.getInstance().getReloadState() == 4) {
												// Nothing to do in this state.
											} else {
												// With the SBC domain and an open call screen only
												// sbcPending is set.
												if (SettingsProvider.sipDomain
														.equalsIgnoreCase(SettingsProvider.SBC_IP) && CallScreenActivity.isActive) {
													CallScreenActivity.sbcPending = true;
												} else {
													// The main screen is told the network reconnected,
													// then roaming, SIM and a forced re-register follow.
													HalfPriceAndroidClientActivity.networkReconnected = true;
													// Update roaming.
													updateRoamingState();
													handleSimState();
													reRegister(true);
												}
											}
										}

									});

								}

							}, "doConnectionChange");
					doConnectionChangeThread.start();

				}
			} else {
				// Outside the gate with a connection, SIP is unregistered unless a call screen is
				// active.
				if (!CallScreenActivity.isActive)
					unregister();
			}
			break;
		default:
			// Any state other than connected unregisters, except while a call screen is active.
			if (!CallScreenActivity.isActive)
				unregister();
			break;
		}
		// The status notification is refreshed on every path.
		postNotificationUpdate();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * On Sim state changed.
	 */
	public final void handleSimState() {
		// With a ready SIM the signal listener is removed and, when the main screen exists, the
		// current country is compared with the stored one; otherwise the listener is installed so
		// signal changes rerun this check.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		// SIM_STATE_READY is the only state that continues to the country check.
		if (simState == TelephonyManager.SIM_STATE_READY) {
			// Remove the listener
			if (simStateListener != null) {
				telephonyManager.listen(simStateListener,
						PhoneStateListener.LISTEN_NONE);
			}

			// Without a main screen the roaming prompt is skipped, after the listener has been
			// removed.
			if (activity == null) {
				return;
			}
			// If sim found
			String countryHome = Common.getInstance().getHomeCountry();
			String countryPrev   = Common.getInstance().getPreviousCountry();
			String countryCurr   = Common.getInstance().getCurrentCountry();
			// The literal setting "GET FROM NETWORK" means the country comes from the network's
			// ISO code.
			if(countryCurr.equals("GET FROM NETWORK")) countryCurr = telephonyManager.getNetworkCountryIso();

			// Stored before comparing, so each country change prompts once.
			Common.getInstance().setPreviousCountry(countryCurr);

			// Then display one good prompt.
			if(countryCurr != null && !countryCurr.equals("") && ( countryPrev != null && !countryPrev.equals("")) && !countryPrev.equals(countryCurr)) {
				launchIntent = new Intent(activity, WhenTravellingDialog.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A prompt needs both countries non-empty and different: the home country shows
				// HOME, any other needs the profile's roaming flag and shows ABROAD with the
				// country name. Example: previous "ph", current "sg", roaming set: ABROAD with
				// that country's name.
				if(countryCurr.equals(countryHome)) {
					launchIntent.putExtra("when travelling state", Constants.TRAVELLING_STATES.HOME);
					launchIntent.putExtra("when travelling country name", VoopeeApplication.getAppContext().getString(R.string.not_applicable));
					// startActivity is posted to the main screen's UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(launchIntent);
						}
					});
				}
				else if(HalfPriceService.localProfile != null && HalfPriceService.localProfile.isRoaming()) {
					String countryName = Utils.getCountryName(countryCurr);
					launchIntent.putExtra("when travelling state", Constants.TRAVELLING_STATES.ABROAD);
					launchIntent.putExtra("when travelling country name", countryName);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(launchIntent);
						}
					});
				}
			}
		} else {
			// Create the listener
			if (simStateListener == null)
				simStateListener = new SimStateListener();
			// Add listener for signal strength
			telephonyManager.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Updates the roaming state of the local profile from the network state.
	 */
	public final void updateRoamingState() {
		// Roaming is copied from telephony only once the manager has a message handler; until then
		// the profile keeps its previous value.
		boolean isRoaming;
		// sipManager must be set; it is read without a null check.
		if (HalfPriceService.sipManager.getSipMessageHandler() != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			isRoaming = telephonyManager.isNetworkRoaming();
			HalfPriceService.localProfile.setRoaming(isRoaming);
		}
	}

	/**
	 * Broadcast an sms to recipients. Use an underscore as a separator between the recipients.
	 *
	 * @param receivers The recipients separated by underscore
	 * @param prefix the prefix matching the receivers
	 * @param rawMessage The message to send
	 * @param uuid The uuid of the message
	 */
	public static void broadcastSms(final String receivers, final String prefix,
			final String rawMessage, final String uuid, final boolean isEncrypted) {
		ArrayList<SipContact> receiversList = new ArrayList<SipContact>();
		// Receivers are split on "_". Example: "111_222" gives two contacts, "111" one, and
		// "111__222" three, the middle one empty.
		if (receivers.contains("_")) {
			for (String s : receivers.split("_"))
				receiversList.add(new SipContact(s, SettingsProvider.sipDomain,
						true));
		} else {
			receiversList.add(new SipContact(receivers,
					SettingsProvider.sipDomain, true));
		}

		// --------------------------------------------------------------------------------------
		try {
			// Send the function
			sipManager.sendBroadcastSms(receiversList, prefix, rawMessage, uuid, isEncrypted);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
		// --------------------------------------------------------------------------------------
	}

	/**
	 * Send an sms.
	 * @param receiverId The receiver ID
	 * @param rawMessage The raw message
	 * @param uuid the uuid of the message
	 */
	public final void sendSms(final String receiverId, final String rawMessage,
			final String uuid, final boolean isEncrypted) {

		// The receiver becomes currentContact before the SMS goes out.
		currentContact = new SipContact(receiverId, SettingsProvider.sipDomain,
				true);

		try {
			// Send the function
			sipManager.sendSms(currentContact, rawMessage, uuid, isEncrypted);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Send a DTMF tone.
	 * 
	 * @param number
	 *            The number to send
	 */
	public static void sendDtmfTone(String number) {
		// The digit string is sent as DTMF through SIP; failures are printed.
		try {
			// Send the function
			sipManager.sendDTMF(number);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @param secureMmsOpts New secure mms option
	 */
	static public void sendSecureMmsSettings(String secureMmsOpts) {
		// Sent as "Opt1=" followed by the option.
		secureMmsOpts = "Opt1=" + secureMmsOpts;

		try {
			sipManager.sendSecureMMSettings(secureMmsOpts);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the credit card purchase URL of the local profile.
	 *
	 * @return The credit card Url
	 */
	static public String getCreditCardUrl() {

		// localProfile must exist; the URL is read from it directly.
		return localProfile.getCreditCardURL();
	}

	/**
	 * Send the incoming call HC settings.
	 */
	static public void sendInCallHcSettings() {
		// Built as "Opt1=a;Opt2=b;Opt3=c" from the three stored options, then sent with the
		// incoming-call HC function code.
		String data = "Opt1=" + Common.getInstance().getInCallHcOpt1() + ";Opt2=" + Common.getInstance().getInCallHcOpt2() + ";Opt3=" + Common.getInstance().getInCallHcOpt3();

		try {
			// Send the function
			sipManager.sendCallHCSettings(data, Function.SET_IN_CALL_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing call HC settings.
	 */
	static public void sendOutCallHcSettings() {
		// Same "Opt1;Opt2;Opt3" string from the outgoing-call HC options, sent with
		// SET_OUT_CALL_HC.
		String data = "Opt1=" + Common.getInstance().getOutCallHcOpt1() + ";Opt2=" + Common.getInstance().getOutCallHcOpt2() + ";Opt3=" + Common.getInstance().getOutCallHcOpt3();

		try {
			// Send the function
			sipManager.sendCallHCSettings(data, Function.SET_OUT_CALL_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming sms HC settings.
	 */
	static public void sendInSmsHcSettings() {
		// Incoming SMS HC options in the same string format, sent through the SMS HC request.
		String data = "Opt1=" + Common.getInstance().getInSmsHcOpt1() + ";Opt2=" + Common.getInstance().getInSmsHcOpt2() + ";Opt3=" + Common.getInstance().getInSmsHcOpt3();

		try {
			// Send the function
			sipManager.sendSMSHCSettings(data, Function.SET_IN_SMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing sms HC settings.
	 */
	static public void sendOutSmsHcSettings() {
		// Outgoing SMS HC options, same format, sent with SET_OUT_SMS_HC.
		String data = "Opt1=" + Common.getInstance().getOutSmsHcOpt1() + ";Opt2=" + Common.getInstance().getOutSmsHcOpt2() + ";Opt3=" + Common.getInstance().getOutSmsHcOpt3();

		try {
			// Send the function
			sipManager.sendSMSHCSettings(data, Function.SET_OUT_SMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming mms HC settings.
	 */
	static public void sendInMmsHcSettings() {
		// Incoming MMS HC options in the same format, sent through the MMS HC request.
		String data = "Opt1=" + Common.getInstance().getInMmsHcOpt1() + ";Opt2=" + Common.getInstance().getInMmsHcOpt2() + ";Opt3=" + Common.getInstance().getInMmsHcOpt3();

		try {
			// Send the function
			sipManager.sendMMSHCSettings(data, Function.SET_IN_MMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing mms HC settings.
	 */
	static public void sendOutMmsHcSettings() {
		// Outgoing MMS HC options, same format, sent with SET_OUT_MMS_HC.
		String data = "Opt1=" + Common.getInstance().getOutMmsHcOpt1() + ";Opt2=" + Common.getInstance().getOutMmsHcOpt2() + ";Opt3=" + Common.getInstance().getOutMmsHcOpt3();
		try {
			// Send the function
			sipManager.sendMMSHCSettings(data, Function.SET_OUT_MMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming call AB settings.
	 */
	static public void sendInCallAbSettings() {
		// Incoming-call AB options joined the same way and sent through the call AB request.
		String data = "Opt1=" + Common.getInstance().getInCallAbOpt1() + ";Opt2=" + Common.getInstance().getInCallAbOpt2() + ";Opt3=" + Common.getInstance().getInCallAbOpt3();

		try {
			// Send the function
			sipManager.sendCallABSettings(data, Function.SET_IN_CALL_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing call AB settings.
	 */
	static public void sendOutCallAbSettings() {
		// Outgoing-call AB options, same format, sent with SET_OUT_CALL_AB.
		String data = "Opt1=" + Common.getInstance().getOutCallAbOpt1() + ";Opt2=" + Common.getInstance().getOutCallAbOpt2() + ";Opt3=" + Common.getInstance().getOutCallAbOpt3();

		try {
			// Send the function
			sipManager.sendCallABSettings(data, Function.SET_OUT_CALL_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming SMS AB settings.
	 */
	static public void sendInSmsAbSettings() {
		// Incoming SMS AB options in the same format, sent through the SMS AB request.
		String data = "Opt1=" + Common.getInstance().getInSmsAbOpt1() + ";Opt2=" + Common.getInstance().getInSmsAbOpt2() + ";Opt3=" + Common.getInstance().getInSmsAbOpt3();

		try {
			// Send the function
			sipManager.sendSMSABSettings(data, Function.SET_IN_SMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing SMS AB settings.
	 */
	static public void sendOutSmsAbSettings() {
		// Outgoing SMS AB options, same format, sent with SET_OUT_SMS_AB.
		String data = "Opt1=" + Common.getInstance().getOutSmsAbOpt1() + ";Opt2=" + Common.getInstance().getOutSmsAbOpt2() + ";Opt3=" + Common.getInstance().getOutSmsAbOpt3();

		try {
			// Send the function
			sipManager.sendSMSABSettings(data, Function.SET_OUT_SMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming MMS AB settings.
	 */
	static public void sendInMmsAbSettings() {
		// Incoming MMS AB options in the same format, sent through the MMS AB request.
		String data = "Opt1=" + Common.getInstance().getInMmsAbOpt1() + ";Opt2=" + Common.getInstance().getInMmsAbOpt2() + ";Opt3=" + Common.getInstance().getInMmsAbOpt3();

		try {
			// Send the function
			sipManager.sendMMSAbSettings(data, Function.SET_IN_MMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing MMS AB settings.
	 */
	static public void sendOutMmsAbSettings() {
		// Outgoing MMS AB options, same format, sent with SET_OUT_MMS_AB.
		String data = "Opt1=" + Common.getInstance().getOutMmsAbOpt1() + ";Opt2=" + Common.getInstance().getOutMmsAbOpt2() + ";Opt3=" + Common.getInstance().getOutMmsAbOpt3();

		try {
			// Send the function
			sipManager.sendMMSAbSettings(data, Function.SET_OUT_MMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the applied call forwarding option
	 */
	static public void applyCallForwarding() {
		// The stored forwarding number is sent only while forwarding is enabled.
		String nr = Common.getInstance().getCallForwardingNumber();

		// Disabled forwarding sends an empty number.
		if (!Common.getInstance().isCallForwardingEnabled()) {
			nr = "";
		}

		try {
			// Send the function
			sipManager.setCallForwarding(nr);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}
    public static boolean otherCallActive = false;

    // Banners, Vouchers, News Updates
    public final synchronized void updateBanners(final String imgOldUrl, final String imgUrlDownload, final long expiry, final String title, final String description, final String action) {

        // The synchronized lock covers only starting the thread, not the table and file work done
        // on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The banner table is initialised before any query.
                BannerTable.init();

                // The description argument is parsed as the expiry, "yyyy-MM-dd HH:mm:ss"; an
                // empty one gives 0, which is never later than now, so default and insert do
                // nothing then.
                long timeExpiration = !TextUtils.isEmpty(description) ? Utils.parseDateToMillis(description,
                        "yyyy-MM-dd HH:mm:ss") : 0;
                // Now is device time plus the server offset.
                long improvedTime = System.currentTimeMillis() + Common.getInstance().getServerTimeOffset();

                // default and insert replace the current default banner only when the expiry is in
                // the future.
                if ((action.equals("default") ||
                        action.equals("insert")) && timeExpiration > improvedTime) {
                    // The old default banner's image file and row are removed before inserting.
                    Cursor cursor = BannerTable.queryByAction("default");
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            String url = cursor.getString(cursor.getColumnIndex("urlImage"));
                            File file = new File(url);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // The default row is deleted after its file.
                    BannerTable.deleteByAction("default");

                    // An empty download URL leaves no banner row after the delete.
                    if (imgUrlDownload != null && !"".equals(imgUrlDownload)) {
                        // fileUrl is the local path for the old image, newUrl for the downloaded
                        // one.
                        String fileUrl = NCEFileUtility.getBannerFilePath(imgOldUrl);
                        String newUrl = NCEFileUtility.getBannerFilePath(imgUrlDownload);

                        // The new banner's path and expiry are stored in Common.
                        if (action.equals("default") || action.equals("insert")) {
                            Common.getInstance().setBannerUrl(newUrl);
                            Common.getInstance().setBannerExpiry(expiry);
                        }

                        // A row is inserted only if none already has newUrl, so a repeated push
                        // does not duplicate it.
                        if (newUrl != null && !"".equals(newUrl)) {
                            Cursor cursor2 = BannerTable.queryByUrl(newUrl);

                            try {
                                if (cursor2 == null || cursor2.getCount() == 0) {
                                    BannerTable.insert(fileUrl, newUrl, expiry, title,
                                            description, action);
                                }
                            } finally {
                                if (cursor2 != null) {
                                    cursor2.close();
                                }
                            }
                        }
                    }
                } else if (action.equals("delete")) {
                    // delete: the last path segment of each URL names files in the banners folder;
                    // table paths are updated, then both files deleted. Example: ".../a/b.png"
                    // becomes "b.png".
                    if (imgUrlDownload != null && !"".equals(imgUrlDownload)) {
                        // imgOldUrl is split too and must not be null here.
                        String fileUrl[] = imgUrlDownload.split("/");
                        String newUrl[] = imgOldUrl.split("/");
                        BannerTable.updateImagePaths(NCEFileUtility.bannersPath + "/" + fileUrl[fileUrl.length - 1], NCEFileUtility.bannersPath + "/" + newUrl[newUrl.length - 1]);

                        // Files live under the root path's "/voopee/banners" folder.
                        File dirPath = new File(NCEFileUtility.rootPath, "/voopee/banners");

                        File file = new File(dirPath, fileUrl[fileUrl.length - 1]);
                        File file2 = new File(dirPath, newUrl[newUrl.length - 1]);
                        if (file.exists()) {
                            file.delete();
                            new StringBuilder("delete this ::").append(file.getAbsolutePath());
                        }

                        if (file2.exists()) {
                            file2.delete();
                            new StringBuilder("delete this ::").append(file2.getAbsolutePath());
                        }
                    }
                }

                // The main screen is told through the "ph.privivex.nce.BANNER" broadcast when
                // flagG is set.
                if (HalfPriceAndroidClientActivity.flagG) {
                    Intent intent = new Intent("ph.privivex.nce.BANNER");
                    sendBroadcast(intent);
                }
            }
        }, "BannerReceivedThread").start();

    }

    /**
     * A non-empty URL first empties the vouchers folder; insert and default then store the local
     * path for the URL, and any other action restores the bundled vouchers from assets. The
     * voucher view redraws its barcode when shown.
     */
    public final void updateVouchers(final String imgUrlDownload, final String action) {
        //Delete vouchers folder
        if (imgUrlDownload != null && !(imgUrlDownload != null && imgUrlDownload.equals(""))) {
            // Folder emptied on the calling thread, before the thread starts.
            File dirPathTemp = new File(NCEFileUtility.vouchersPath);

            if (dirPathTemp.exists() && dirPathTemp.isDirectory()) {
                // Only direct children are deleted.
                String[] children = dirPathTemp.list();
                for (String aChildren : children) {
                    new File(dirPathTemp, aChildren).delete();
                }
            }


            // The rest runs on a thread named VoucherPartnerReceivedThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the path is stored for insert and default; no file is copied here.
                    if (action.equals("insert") || action.equals("default")) {

                        String newUrl = NCEFileUtility.getVoucherFilePath(imgUrlDownload);
                        Common.getInstance().setVoucherUrl(newUrl);
                    } else {


                        // The folder is created if missing, then the bundled voucher assets are
                        // copied into it.
                        if (!NCEFileUtility.directoryExists(NCEFileUtility.vouchersPath)) {
                            NCEFileUtility.createDirectory(NCEFileUtility.rootPath, "/voopee/vouchers");
                        }
                        NCEFileUtility.copyAssetFolder(HalfPriceAndroidClientActivity.getInstance(), "vouchers", NCEFileUtility.vouchersPath);
                    }
                    // The barcode only redraws when the main screen, its more manager, top-up
                    // fragment and voucher view with a barcode all exist.
                    if (activity != null && activity.moreManager != null && activity.moreManager.topUpManager != null) {
                        TopUpManagerFragment topUpManagerFragment = activity.moreManager.topUpManager;
                        if (topUpManagerFragment != null) {
                            VoucherView voucherFragment = topUpManagerFragment.voucherView;
                            if (voucherFragment != null && voucherFragment.barcodeImage != null)
                                voucherFragment.updateBarcode();
                        }
                    }
                }
            }, "VoucherPartnerReceivedThread").start();

        }


    }

    /**
     * The arrays are parallel: index i of each describes one news item. The lock covers only
     * logging and starting the thread.
     */
    public final synchronized void updateNews(final String[] newsTitle, final String[] newsDesc, final String[] imgUrl, final String[] expiry, final String[] action, final String[] read) {

        // Builds log strings per item; newsTitle sets the count.
        for (int i = 0; i < newsTitle.length; i++) {
            new StringBuilder(" title  - ").append(newsTitle[i]);
            new StringBuilder(" desc  - ").append(newsDesc[i]);
            new StringBuilder(" url  - ").append(imgUrl[i]);
            new StringBuilder(" expiry  - ").append(expiry[i]);
            new StringBuilder(" action  - ").append(action[i]);
            new StringBuilder(" read  - ").append(read[i]);
        }


        // Counting and table work run on a thread named NewsReceivedThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any transfer history adds one to the news badge.
                int newsUpDown = 0;
                if (TransferHistoryTable.getCount() > 0) {
                    newsUpDown = 1;
                }
                // The stored news counter is read once and adjusted per item.
                int newsPrev = Prefs.getInt2("news", 0);
                int newsVal = newsPrev;
                // action sets the loop count; the other arrays must be at least as long.
                for (int i = 0; i < action.length; i++) {
                    // default resets the counter to 0 and stores a fixed placeholder item.
                    if (action[i].equals("default")) {
                        Prefs.putInt2("news", 0);
                        NewsTable.insertAll(new String[]{"Brightline"}, new String[]{"Brightline"}, new String[]{"http://www.brightline.example"}, new String[]{""}, new String[]{"default"}, new String[]{"1"});
                    } else if (action[i].equals("insert")) {
                        // An insert with no image URL is skipped.
                        if (imgUrl == null || "".equals(imgUrl[i])) {
                            continue;
                        }
                        int newsCountDb = NewsTable.getCount();
                        if (!action[i].equals("default") || newsCountDb == 0) {
                            // Badge is counter plus the transfer bonus, plus one when the update
                            // status is 0 and the software-update badge flag is unset. Example:
                            // counter 2, transfers present, status 0, flag false gives 2 + 1 + 1 =
                            // 4.
                            newsVal = newsVal + 1;
                            Prefs.putInt2("news", newsVal);
                            boolean swUpdateBadge = Prefs.getBoolean2("SWUpdateBadge");
                            if (Common.getInstance().getUpdateStatus() == 0) {
                                if (!swUpdateBadge) {
                                    Common.getInstance().setNewsBadgeCount(newsVal + 1 + newsUpDown);
                                } else {
                                    Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                                }
                            } else {
                                Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                            }

                            // The total badge sums call, news, SMS, MMS and transfer counts.
                            Common.getInstance().setTotalBadgeCount(Common.getInstance().getCallBadgeCount() + Common.getInstance().getNewsBadgeCount() + Common.getInstance().getSmsBadgeCount() + Common.getInstance().getMmsBadgeCount() + Common.getInstance().getTransferBadgeCount());
                            // The total is pushed to the launcher icon.
                            ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());

                            // The placeholder is removed when a real item arrives; an item whose
                            // URL is already stored is not inserted again.
                            NewsTable.deleteByAction("default");


                            Cursor cursor = NewsTable.queryByUrl(imgUrl[i]);
                            try {
                                if (cursor == null || cursor.getCount() == 0) {
                                    NewsTable.insert(newsTitle[i], newsDesc[i], imgUrl[i], expiry[i], action[i], read[i]);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    } else if (action[i].equals("delete")) {
                        // delete decrements the counter and recomputes the badges with the same
                        // rule as insert.
                        newsVal = newsVal - 1;
                        Prefs.putInt2("news", newsVal);
                        boolean swUpdateBadge = Prefs.getBoolean2("SWUpdateBadge");

                        if (Common.getInstance().getUpdateStatus() == 0) {
                            if (!swUpdateBadge) {
                                Common.getInstance().setNewsBadgeCount(newsVal + 1 + newsUpDown);
                            } else {
                                Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                            }
                        } else {
                            Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                        }

                        Common.getInstance().setTotalBadgeCount(Common.getInstance().getCallBadgeCount() + Common.getInstance().getNewsBadgeCount() + Common.getInstance().getSmsBadgeCount() + Common.getInstance().getMmsBadgeCount() + Common.getInstance().getTransferBadgeCount());
                        ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());

                        // The row is removed only when its URL is given.
                        if (imgUrl[i] != null) {
                            NewsTable.deleteByUrl(imgUrl[i]);
                        }
                    }
                }


                // The shortcut badge is refreshed on the main screen's UI thread.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MoreManager.updateShortcutBadge();
                        }
                    });
                // The news list reloads only while the user is on the news screen inside the more
                // page.
                if (activity != null && activity.moreManager != null) {
                    int currentPage = activity.currentPage;
                    final MoreManager moreManager = activity.moreManager;
                    int state = moreManager.state;
                    // 5: "more" page, 13: news screen
                    if (currentPage == 5) {
                        if (state == 13) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moreManager.newsActivity.loadNews();
                                }
                            });
                        }
                    }
                }
            }

        }, "NewsReceivedThread").start();
    }
    /**
     * Any exception is swallowed silently.
     */
    public static void initialRegister(SipManagerState state) {


        // The manager builds the initial register for the given state.
        try {
            sipManager.initialRegisterProfile(state);
        } catch (Exception ex) {

        }
    }

    /**
     * Same preparation as reRegister (cleared transactions, local use) without its two-second
     * gate.
     */
    public static void registerProfile(SipManagerState state) {


        // Transactions from earlier register requests are cleared first.
        localProfile.getSipRegisterRequestTransactionMap().clear();
        localProfile.setUseLocal(true);
        try {

            sipManager.registerProfile(state);



        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forgets the remembered connection and local IP so the next listening-point update rebinds,
     * and zeroes the error count.
     */
    public final void clearConnectionInfo() {
        ConnectionReceiver.lastConnectionType = "";
        ConnectionReceiver.lastConnectionName = "";
        lastCallee = null;
        errorCount = 0;
    }

    /**
     * Unregisters the profile; failures are printed.
     */
    public final void unregister() {

        try {
            // registerState returns to INITIAL so the next reRegister is not blocked by an earlier
            // WAITING.
            registerState = SipManager.RegisterState.INITIAL;
            clearConnectionInfo();
            sipManager.unregisterProfile();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The voucher code is sent for top-up; the answer arrives later through the status listener.
     */
    public static void sendVoucher(String voucherCode) {
        try {
            sipManager.sendVoucherTopUp(voucherCode);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The target screen is kept so the success or error answer opens it.
     */
    public final void sendCardTopUp(CardDetails cardDetails, Class<?> activityClass) {
        // Stored before sending, since the answer can arrive on another thread.
        this.activityClass = activityClass;
        try {
            sipManager.sendCardTopUp(cardDetails);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Incoming-call exception settings, sent with SET_IN_CALL_AB_EX.
     */
    public static void setInCallAbExSettings(IncomingCallAbroadException callAbroadException)
    {
        try {
            sipManager.sendCallAbExSettings(callAbroadException,Function.SET_IN_CALL_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Takes the same settings type as the incoming variant but sends it with the outgoing function
     * code.
     */
    public static void setOutCallAbExSettings(IncomingCallAbroadException callAbroadException)
    {
        try {
            sipManager.sendCallAbExSettings(callAbroadException,Function.SET_OUT_CALL_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Incoming SMS exception settings, sent with SET_IN_SMS_AB_EX.
     */
    public static void setInSmsAbExSettings(IncomingSMSAbroadException smsAbroadException)
    {
        try {
            sipManager.sendSMSAbExSettings(smsAbroadException,Function.SET_IN_SMS_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Outgoing SMS exception settings, same settings type, sent with SET_OUT_SMS_AB_EX.
     */
    public static void setOutSmsAbExSettings(IncomingSMSAbroadException smsAbroadException)
    {
        try {
            sipManager.sendSMSAbExSettings(smsAbroadException,Function.SET_OUT_SMS_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Incoming MMS exception settings, sent with SET_IN_MMS_AB_EX.
     */
    public  static void setInMmsAbExSettings(IncomingMMSAbroadException mmsAbroadException)
    {
        try {
            sipManager.sendMMSAbExSettings(mmsAbroadException,Function.SET_IN_MMS_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Outgoing MMS exception settings, same settings type, sent with SET_OUT_MMS_AB_EX.
     */
    public static void setOutMmsAbExSettings(IncomingMMSAbroadException mmsAbroadException)
    {
        try {
            sipManager.sendMMSAbExSettings(mmsAbroadException,Function.SET_OUT_MMS_AB_EX);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        } catch (SipException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The Base64 string goes to uploadPhoto as the recipient with isSelf false and no group, so it
     * becomes the Room part next to the file.
     */
    public final void saveFile(final File file, final String byteBase64) {
        uploadPhoto(file, false, byteBase64, null);
    }

	/**
	 * Cleared by resetCallState.
	 */
	public boolean busy = false;

	/**
	 * Builds a multipart form and uploads it: a group ID sends Prefix and ID; no recipient sends
	 * the user's two MSISDNs; otherwise Room. A non-self upload attaches the file as "photo"; a
	 * self upload with no recipient sends no file and marks the photo removed and changed.
	 */
	public final void uploadPhoto(File file, boolean isSelf, String recipient,
			final String groupId) {
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			// A non-empty group ID wins over the other two cases.
			if (!TextUtils.isEmpty(groupId)) {
				mpEntity.addPart("Prefix", new StringBody(groupId));
				mpEntity.addPart("ID", new StringBody(recipient));
			} else if (recipient == null) {
				// The user's NCE MSISDN and account MSISDN identify whose photo this is.
				mpEntity.addPart("NCEMsisdn", new StringBody(Common.getInstance()
						.getNceMsisdn()));
				mpEntity.addPart("Msisdn", new StringBody(Common.getInstance()
						.getMsisdn()));
			} else {
				// Otherwise the recipient is sent as the Room field.
				mpEntity.addPart("Room", new StringBody(recipient));
			}

			// Only non-self uploads attach the file.
			if (!isSelf) {
				ContentBody cbFile = new FileBody(file, "application/octet");
				mpEntity.addPart("photo", cbFile);
			} else {
				// A self request without recipient records a removed and changed photo in Common.
				if (recipient == null) {
					Common.getInstance().setPhotoRemoved(true);
					Common.getInstance().setPhotoChanged(true);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Same replacement rule as synchronizeTask: every call executes a new client, cancelling a
		// running one first.
		if(uploadPhotoClient == null){
			uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
			uploadPhotoClient.execute(mpEntity);
		}else {
			// PENDING and FINISHED clients are replaced without cancelling.
			switch (uploadPhotoClient.getStatus()) {
				case PENDING:
				case FINISHED:
					uploadPhotoClient = null;
					uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
					uploadPhotoClient.execute(mpEntity);
					break;
				// A running upload is cancelled before the new one starts.
				case RUNNING:
					uploadPhotoClient.cancel(true);
					uploadPhotoClient = null;

					uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
					uploadPhotoClient.execute(mpEntity);
					break;
			}
		}

	}

	/**
	 * Example: calls at 0 s and 3 s run the subscribe once, at 8 s.
	 */
	public final void scheduleSubscribe() {
		handler.removeCallbacks(subscribeRunnable);
		handler.postDelayed(subscribeRunnable, 5000);
	}

	/**
	 * Sends the stop-publish request; errors reach the caller.
	 */
	public static void stopPublish() throws NullPointerException,
			ParseException, InvalidArgumentException, SipException {
		sipManager.sendPublish(false);
	}

	/**
	 * Sends start or stop publishing as given; errors reach the caller.
	 */
	public static void setPublish(boolean startPublish) throws NullPointerException,
			ParseException, InvalidArgumentException, SipException {
		sipManager.sendPublish(startPublish);
	}

	/**
	 * A plain message: not hidden, date 0, no original body or group.
	 */
	public final void onMessageReceived(String msisdn, String message) {
		this.doMessageReceived(msisdn, message, false, 0, null, null);
	}

	/**
	 * On voopee screen 9 the message goes to DoMessageReceivedRunnable on the main thread.
	 * Elsewhere only senders containing "voopee" without a group are handled: top-up texts show a
	 * dialog on the sign-up screen, subscription notices also process the message, hidden ones and
	 * SIM-change notices are stored in Common.
	 */
	public final void doMessageReceived(final String msisdn,
										final String messagePayload, final boolean hidden,
										final long messageDate, final String originalBody,
										final String groupID) {

		// Tones are reloaded so current settings apply.
		initRingtones();

		StringBuilder messageReceivedStringBuilder = new StringBuilder("doMessageReceived:: ");
		messageReceivedStringBuilder.append(msisdn);
		messageReceivedStringBuilder.append(": ");
		messageReceivedStringBuilder.append(messagePayload);
		messageReceivedStringBuilder.append("==voopee screen: ");
		messageReceivedStringBuilder.append(Common.getInstance().getVoopeeScreen());

		// Screen 9 handling is posted to the main thread.
		if (Common.getInstance().getVoopeeScreen() == 9) {
			handler.post(new DoMessageReceivedRunnable(this, msisdn, messagePayload, hidden, messageDate, originalBody, groupID));
		} else {
			// "voopee" is matched in the lower-cased sender; group messages are skipped.
			if (msisdn.toLowerCase().contains("voopee") && groupID == null) {

				//Message for free topup
				if (messagePayload.toLowerCase().contains("topped-up") || messagePayload.contains("top-up")) {
					// "topped-up" is matched case-insensitively, "top-up" exactly; a dialog shows
					// only while the sign-up screen exists.
					if(SignUpActivity.getInstance() != null) {
						final String body = messagePayload;
						Common.getInstance().setTopUpMessage(body);
						Common.getInstance().setTopUpSender(msisdn);

						// Built and shown on the sign-up screen's UI thread.
						SignUpActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								topUpDialog = new TopUpPopUpMaterialDialog(SignUpActivity.getInstance());

								topUpDialog.setListenerCode(0);
								// TOP_UP_PROMPT texts get two buttons and a balance refresh;
								// "Invalid Voucher:" texts get a title, icon and rewritten
								// opening; others get one button.
								if(body.contains(Constants.TOP_UP_PROMPT)) {
									topUpDialog.setTitle("");
									topUpDialog.setMessage(body);
									topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
									topUpDialog.negativeText = StringUtils.getString(2131624536);

									if(HalfPriceAndroidClientActivity.getInstance() != null) {
										Common.getInstance();
										Common.refreshBalance(HalfPriceAndroidClientActivity.getInstance());
									}
								}
								else if(body.contains("Invalid Voucher:"))
								{
									topUpDialog.setTitle(StringUtils.getString(2131624522));
									topUpDialog.setIcon(2131232522);

									// Example: "Invalid Voucher: your code..." becomes "Your
									// code...".
									topUpDialog.setMessage(body.replace("Invalid Voucher: your","Your"));
									topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
									topUpDialog.negativeText = "";
								}
								else {
									topUpDialog.setTitle("");
									topUpDialog.setMessage(body);
									topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
									topUpDialog.negativeText = "";
								}
								topUpDialog.show();
							}
						});

					}
				}
				else if(messagePayload.contains("monthly subscription fee will be charged automatically")){

					// Subscription notices are processed only with the sign-up screen present.
					if(SignUpActivity.getInstance() != null){
						// The sender is recorded and the original body handled as a new message
						// (date 0).
						messageList.add(msisdn);
						handleSmsReceived(msisdn, originalBody, 0);
						final String body = messagePayload;

						// The account is marked subscribed before the dialog.
						Common.getInstance()
								.markSubscribed();

						// This dialog is built and shown on the calling thread, not through
						// runOnUiThread.
						topUpDialog = new TopUpPopUpMaterialDialog(SignUpActivity.getInstance());
						topUpDialog.setListenerCode(0);

							if(body.contains(Constants.TOP_UP_PROMPT)) {
								topUpDialog.setTitle("");
								topUpDialog.setMessage(body);
								topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
								topUpDialog.negativeText = StringUtils.getString(2131624536);

								if(SignUpActivity.getInstance() != null) {
									Common.getInstance();
									Common.refreshBalance(SignUpActivity.getInstance());
								}
							}
							else if(body.contains("Invalid Voucher:"))
							{
						topUpDialog.setTitle(StringUtils.getString(2131624522));
						topUpDialog.setIcon(2131232522);

						topUpDialog.setMessage(body.replace("Invalid Voucher: your","Your"));
						topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
						topUpDialog.negativeText = "";
							}
							else {

						topUpDialog.setTitle("");
						topUpDialog.setMessage(body);
						topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
						topUpDialog.negativeText = "";
							}

						topUpDialog.show();

					}

				}
					else if (hidden) {
					// Hidden messages are stored for later, with no dialog.
					Common.getInstance().setHiddenMessageBody(
							messagePayload);
					Common.getInstance().setHiddenMessageSender(
							msisdn);
				} else if  (messagePayload.toLowerCase().contains("changed sim card")) 
				{

					// SIM-change notices are stored for later.
					Common.getInstance().setSimChangeMessage(
							messagePayload);
					Common.getInstance().setSimChangeSender(
							msisdn);

				}
			}
		}
	}

	/**
	 * Shows the top-up dialog on the main screen's UI thread, with listener code 1.
	 */
	public final void showMessagePopUp(final String message) {
		if(HalfPriceAndroidClientActivity.getInstance() != null) {
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only while flagG is set; nothing shows otherwise.
					if(HalfPriceAndroidClientActivity.flagG){

						topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
						topUpDialog.setListenerCode(1);
						// The top-up prompt, or a text equal to one stored app string, gets two
						// buttons and a balance refresh.
						if(message.contains(Constants.TOP_UP_PROMPT) || message.equals(VoopeeApplication.getAppContext().getString(2131624091))){
							topUpDialog.setTitle("");
							topUpDialog.setMessage(message);
							topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
							topUpDialog.negativeText = StringUtils.getString(2131624536);

							Common.getInstance();
							Common.refreshBalance(HalfPriceAndroidClientActivity.getInstance());
						}
						else if(message.contains("Invalid Voucher:"))
						{
							topUpDialog.setTitle(StringUtils.getString(2131624522));
							topUpDialog.setIcon(2131232522);

							topUpDialog.setMessage(message.replace("Invalid Voucher: your","Your"));
							topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
							topUpDialog.negativeText = "";
						}
						else {
							topUpDialog.setTitle("");
							topUpDialog.setMessage(message);
							topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
							topUpDialog.negativeText = "";
						}
						topUpDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Removes the notification with ID 6000 posted by reRegister.
	 */
	public final void cancelNotification() {
		this.notificationManager.cancel(6000);
	}

	/**
	 * With sounds enabled and the debug preference set, a debug line is stored and a bundled tone
	 * played.
	 */
	public final void notifyReconnected() {

		HalfPriceAndroidClientActivity.getInstance();

		// Nothing happens unless notification sounds are enabled.
		if (NceAppSettings.Notifications.isSoundEnabled()) {

			Context context = VoopeeApplication.getAppContext();
			SharedPreferences preferences = context
					.getSharedPreferences(
							"ph.privivex.nce.DebugInfoActivity.java",
							Context.MODE_PRIVATE);
			boolean debugInfo = preferences.getBoolean(
					"isDebugEnabled", false);

			// Debug preference from the debug screen's preferences file.
			if (debugInfo) {
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SS a", Locale.ENGLISH);

				NCESMSServiceImpl
						.getInstance()
						.insertDebugInfo(
								"Reconnected. Registration successful at "
										+ df.format(new Date(System
												.currentTimeMillis()
												+ Common.getInstance()
														.getServerTimeOffset())));

				// Any earlier notification tone from a manager is stopped first.
				RingtoneManager ringtoneManager = new RingtoneManager(
						getApplicationContext());
				ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
				ringtoneManager.stopPreviousRingtone();
				ringtoneManager.setStopPreviousRingtone(true);

				// The tone is a bundled resource; a null ringtone plays nothing.
				Ringtone ringtone = RingtoneManager
						.getRingtone(
								this,
								Uri.parse("android.resource://ph.privivex.nce/2131558409"));

				if (ringtone != null) {
					ringtone.play();
				}
			}
		}
	}

	/**
	 * Records one statistics row on a single-thread executor and waits for it, so the caller
	 * blocks until the write ends; the pool is shut down afterwards. Execution errors are printed;
	 * an interrupt while waiting reaches the caller.
	 */
	public final void logUsageStatistics(final String Action, final String Details) throws InterruptedException, ExecutionException{
		try {
			// The month key is the month without padding, a dash, then the year, from
			// server-adjusted time.
			final String yearMonth = (String) DateFormat.format("M-yyyy", System.currentTimeMillis() + Common.getInstance()
					.getServerTimeOffset());

			// A new single-thread pool per call.
			ExecutorService threadpool = Executors .newSingleThreadExecutor();
			CompletionService<Object> pool = new ExecutorCompletionService<Object>( threadpool );

			pool.submit(new Callable<Object>() {
		        public Object call() throws Exception {
		        	UsageStatistics.record(yearMonth, Action, Details);
		            return "success";
		        }
		    });

		    // take().get() waits for the one submitted task; shutdown runs even if it fails.
		    try {
		        pool.take().get();
		    } finally {
		        threadpool.shutdown();
		    }
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides how a new message is announced from screen, call, background, lock and
	 * open-conversation state. A message landing in the conversation already open updates matching
	 * rows and reloads the list instead of a full alert.
	 */
	private void handleSmsReceived(final String fromNumber, String messagePayload, long originalMessageDate) {

	    new StringBuilder("doSmsReceivedIntent :: NCEBaseActivity.isOnScreen > ").append(NCEBaseActivity.started)
					.append(" | HalfPriceAndroidClientActivity.isOnScreen > ").append(HalfPriceAndroidClientActivity.flagG)
		.append(" | HalfPriceAndroidClientActivity.isShareFacebookOnScreen > ").append(HalfPriceAndroidClientActivity.isShareFacebookOnScreen)
		.append(" | powerManager.isScreenOn() > ").append(powerManager.isScreenOn())
		.append(" | mKeyguardManager.inKeyguardRestrictedInputMode() > ").append(keyguardManager.inKeyguardRestrictedInputMode());

		// Nothing is announced while message notifications are disabled.
		if (Common.getInstance().isMessageNotificationEnabled()) {
			new StringBuilder("showPopUpForMessage :: ").append(MessageAlertDialog.getInstance());
			new StringBuilder("showPopUpForMessage :: ").append(MessageAlertDialog.isShowing);
			// An open message alert is closed first.
			if (MessageAlertDialog.getInstance() != null
					&& MessageAlertDialog.isShowing) {
				MessageAlertDialog.getInstance().close();
			}

			// An empty payload counts as isGroupMessage; a non-empty one is compared with the open
			// conversation's group ID below.
			boolean isGroupMessage = TextUtils.isEmpty(messagePayload);

			// Screen on: call screen, background and unlocked foreground are handled in turn.
			if (powerManager.isScreenOn()) {
				// Over a visible call screen only the tone and notification.
				if (CallScreenActivity.isActive
						&& CallScreenActivity.isVisible) {
					playRingtone(isGroupMessage, originalMessageDate);
				} else if (Utils.isInBackground()) {
					// The open thread view is flagged to retrieve local messages.
					if(SmsMmsUtils.isThreadOpen()){
						HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.retrieveLocalMessages = true;
					}

					playRingtone(isGroupMessage, originalMessageDate);
				} else if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					// The main screen is looked up when not yet known.
					if (activity == null) {
						activity = HalfPriceAndroidClientActivity
								.getInstance();
					}

					if (activity != null) {
						new StringBuilder("halfPriceAndroidClientActivity.getState()::").append(activity.currentPage);
						new StringBuilder("halfPriceAndroidClientActivity.getMessagesManager() != null::").append(String.valueOf(activity.messagesManager != null));
						new StringBuilder("halfPriceAndroidClientActivity.getMessagesManager().getState():: ").append(activity.messagesManager != null ? (Object) Integer.valueOf(activity.messagesManager.state) : "Messages Manager is null");

						// SmsMmsUtils.isConversationMatch checks the message against the open
						// conversation before the address or group comparison.
						if (SmsMmsUtils.isConversationMatch(
										fromNumber,
										messagePayload,
										!TextUtils.isEmpty(messagePayload))) {
							
							// Address and group ID of the conversation shown.
							String dck = activity.messagesManager.smsDetailsView.getCurrentAddress();
							String gid = activity.messagesManager.smsDetailsView.getCurrentGroupId();
							
							// Empty payload matches by normalized sender number; otherwise the
							// payload must equal the open group ID.
							boolean conditionalCheckPasses = false;
							if (isGroupMessage) {
								if (dck != null
										&& StringUtils
												.normalizeNumber(dck)
												.equals(StringUtils.normalizeNumber(fromNumber))) {
									conditionalCheckPasses = true;
								}
							} else if (gid != null
									&& gid.equals(messagePayload)) {
								conditionalCheckPasses = true;
							}
							
							// A matching conversation marks rows and reloads instead of only
							// playing a tone.
							if (conditionalCheckPasses) {
								
								NCEMessageServiceImpl messageService = NCEMessageServiceImpl.getInstance();

								// This flag is the opposite of isGroupMessage: true for a
								// non-empty payload.
								boolean isGroupMessage2 = !TextUtils
										.isEmpty(messagePayload);

								// The conversation is matched and marked again through
								// SmsMmsUtils.
								SmsMmsUtils
										.isConversationMatchAndMark(
												fromNumber, messagePayload,
												isGroupMessage2);

								// Sets status 3 on the sender's hidden, non-MMS SMS rows with
								// status 1 or 2, type other than 1 and 7, a free local or roaming
								// charge type, and no group.
								StringBuilder whereClause = new StringBuilder();
								whereClause.append(StringUtils.buildAddressSelection(fromNumber, messagePayload));
								whereClause.append(" AND (status=1 OR status=2) AND type!=1 AND type!=7");
								whereClause.append(" AND is_mms=0 AND hidden=1 AND (");
								whereClause
										.append("charge_type='FreeSmsLocal' OR charge_type='FreeSmsRoaming'");
								whereClause.append(") AND group_id IS NULL");

								// Only the status column changes.
								ContentValues contentValues = new ContentValues();
								contentValues.put("status", Integer.valueOf(3));

								// Token 8 and a cookie of number, "v@@v" and payload identify this
								// update to the async handler.
								messageService.startUpdate(8,
										fromNumber + "v@@v" + messagePayload,
										NCEMessagingContract.Sms.messagesSmsUri,
										contentValues, whereClause.toString(),
										null);

								new StringBuilder("address::").append(fromNumber).append("selection:: ").append(StringUtils.buildAddressSelection(fromNumber, messagePayload))
										.append(" AND (status=1 OR status=2) AND is_mms=0 AND hidden=1 AND (charge_type='FreeSmsLocal' OR charge_type='FreeSmsRoaming') AND group_id IS NULL");

								// Messages manager state 11 plays the tone and reloads the
								// messages.
								if (HalfPriceAndroidClientActivity
										.getInstance().messagesManager.state == 11) {
									playRingtone(isGroupMessage, originalMessageDate);
									activity.messagesManager.smsDetailsView.loadMessages();
								} else {
									// Date 0 marks a live message: screen woken, in-conversation
									// tone toggled.
									if (originalMessageDate == 0) {

										// Screen held on for three seconds.
										acquireScreenWakeLock();

										// Tone stops when already playing or during audio or video
										// recording, otherwise plays, with vibration in vibrate
										// mode.
										if (callWaitingTone != null) {
											try {

												if (callWaitingTone.isPlaying()
														|| MMSAudioDialog.recording
														|| NCEVideoRecorder.recording) {
													callWaitingTone.stop();
													VibrationUtils.cancel();
												} else {
													callWaitingTone.play();
													if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
														VibrationUtils
																.vibrate(getApplicationContext());
													}
												}
											} catch (IllegalStateException ed) {
												ed.printStackTrace();
											} catch (NullPointerException ed) {
												ed.printStackTrace();
											}
										}
									}

									// The last visible row is read before reloading. Example: 10
									// items with row 9 visible means the list was at its end, so
									// the first-load flag is set; otherwise a notification is
									// shown.
									LinearLayoutManager layoutManager = activity.messagesManager.smsDetailsView.layoutManager;
									int i = 0;
									if (layoutManager != null) {
										i = layoutManager
												.findLastVisibleItemPosition();
									}

									// Reload runs whether or not the list was at its end.
									activity.messagesManager.smsDetailsView.loadMessages();

									// getItemCount() - 1 is the last row index.
									if (layoutManager != null
											&& i >= SMSDetailsView
													.getThreadAdapter()
													.getItemCount() - 1) {
										SMSDetailsView.isFirstLoad = true;
									} else {
										showSmsNotification(false);
									}
								}
							} else {
								playRingtone(isGroupMessage, originalMessageDate);
							}
						} else {
							playRingtone(isGroupMessage, originalMessageDate);
						}
					} else {
						playRingtone(isGroupMessage, originalMessageDate);
					}
				} else {
					playRingtone(isGroupMessage, originalMessageDate);
				}
			} else {
				// Screen off: call screen, background and the rest are handled in turn.
				if (CallScreenActivity.isActive && CallScreenActivity.isVisible) {
					playRingtone(isGroupMessage, originalMessageDate);
				} 
				else if (Utils.isInBackground()) {
					// The open thread view is flagged to retrieve local messages.
					if(HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null)
						HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.retrieveLocalMessages = true;

					// Unlocked: tone, then the open conversation reloads if it is with the sender.
					if (!Utils.isDeviceLocked()) {
						playRingtone(isGroupMessage, originalMessageDate);

						// Each step of the chain is null-checked before the address is compared.
						if(HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
							if(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress() != null) {
								if (StringUtils
										.normalizeNumber(
												HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress())
										.equals(StringUtils.normalizeNumber(fromNumber)))
									HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadMessages();
							}
						}
					} else{
						playRingtone(isGroupMessage, originalMessageDate);
					}
				} else {
					if (!Utils.isInBackground()) {
						keyguardManager.inKeyguardRestrictedInputMode();
					}

					playRingtone(isGroupMessage, originalMessageDate);
				}
			}

		}
	}

	/**
	 * Date 0 marks a live message that wakes the screen and plays a tone; a non-zero date only
	 * notifies.
	 */
	private void playRingtone(boolean isGroupMessage, long originalMessageDate) {
		// The screen wakes for three seconds.
		if (originalMessageDate == 0) {
			acquireScreenWakeLock();
		}

		// The notification is skipped only when the main screen shows the messages list (page 3,
		// manager state 1).
		if (!HalfPriceAndroidClientActivity.flagG
				|| HalfPriceAndroidClientActivity.getInstance() == null
				|| HalfPriceAndroidClientActivity.getInstance().currentPage != 3
				|| HalfPriceAndroidClientActivity.getInstance().messagesManager == null
				|| HalfPriceAndroidClientActivity.getInstance().messagesManager.state != 1) {
			showSmsNotification(true);
		}

		// Older messages play no tone.
		if (originalMessageDate == 0) {

			// Empty payload uses the notification tone, others the message tone.
			if (isGroupMessage) {
				if (ringtone != null) {

					try {
						// Playing tone or recording stops the tone and cancels vibration instead
						// of starting again.
						if (ringtone.isPlaying() || MMSAudioDialog.recording
								|| NCEVideoRecorder.recording) {
							ringtone.stop();
							VibrationUtils.cancel();
						} else {
							// The group tone stays silent during a call; vibration in vibrate mode
							// still applies.
							if(!CallScreenActivity.isActive)
								ringtone.play();
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
								VibrationUtils
										.vibrate(getApplicationContext());
							}

						}
					} catch (IllegalStateException ed) {
						ed.printStackTrace();
					} catch (NullPointerException ed) {
						ed.printStackTrace();
					}


				}

			} else {
				// The same toggle with the message tone, which also plays during a call.
				if (callRingtone != null) {

					try {
						if (callRingtone.isPlaying() || MMSAudioDialog.recording
								|| NCEVideoRecorder.recording) {
							callRingtone.stop();
							VibrationUtils.cancel();
						} else {
							callRingtone.play();
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
								VibrationUtils
										.vibrate(getApplicationContext());
							}

						}

					} catch (IllegalStateException ed) {
						ed.printStackTrace();
					} catch (NullPointerException ed) {
						ed.printStackTrace();
					}

				}
			}
		}
	}
	private static final Timer waitTimer = new Timer("WaitCallEstablished", true);
    private static boolean pendingFlag = false;

    /**
     * Opens the stored screen with CARD_TOP_UP_SUCCESSFUL; activityClass must be set.
     */
    public final void showCardTopUpSuccess() {
        callActive2 = true;
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.CARD_TOP_UP_SUCCESSFUL);
        startActivity(launchIntent);
    }
    /**
     * Opens the stored screen with VOUCHER_TOP_UP_SUCCESSFUL.
     */
    public final void showVoucherTopUpSuccess() {
        callActive2 = true;
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.VOUCHER_TOP_UP_SUCCESSFUL);
        startActivity(launchIntent);
    }
    /**
     * Stores the screen, then opens it with BALANCE_INQUIRY_SUCCESSFUL.
     */
    public final void showBalanceInquirySuccess(Class<?> cls) {
        activityClass = cls;
        launchIntent = new Intent(getApplicationContext(), cls);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_SUCCESSFUL);
        startActivity(launchIntent);
    }
    /**
     * Opens the stored screen with BALANCE_INQUIRY_ERROR; activityClass is kept.
     */
    public final void showBalanceInquiryError() {
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_ERROR);
        startActivity(launchIntent);
    }

    /**
     * Sends the block-caller request; errors are printed.
     */
    public static void blockCaller(BlockCallerModel blockCaller) {
        try {
            sipManager.sendBlockCaller(blockCaller);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (SipException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Status refreshes are posted to the main thread.
	 */
	public final void postNotificationUpdate() {
        // Skipped while app state is 4.
        if (Common.getInstance().getAppState() != 4) {
            handler.post(updateNotificationsRunnable);
        }
	}

	/**
	 * A full-screen media screen opened or closed: the status notification is posted again, so
	 * its tap opens the screen now showing.
	 */
	public final void refresh() {
		postNotificationUpdate();
	}

	/**
	 * Same as refresh.
	 */
	public final void refreshState() {
		postNotificationUpdate();
	}

	/**
	 * "empty" only flags the repository; the current category clears the flag; any other category
	 * is selected and its stickers fetched.
	 */
	@SuppressLint("CheckResult")
    public final void updateStickers(String category) {
	    // The repository is a shared instance from its companion.
	    StickerRepository stickerRepo = StickerRepository.Companion.getInstance(this);
	    String currCat = stickerRepo.getCurrentCategory();

	    // The category is compared case-insensitively with "empty".
	    if (category.equalsIgnoreCase("empty")) {
            stickerRepo.emptyCategory = true;
        } else if(currCat.equals(category)) {
            stickerRepo.emptyCategory = false;
        } else {
            // The new category is stored before fetching and again when results arrive.
            stickerRepo.setCurrentCategory(category);
            // Fetched on an IO thread with results on the main thread; errors are read and
            // ignored.
            stickerRepo.fetchStickers(true, category)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new io.reactivex.functions.Consumer<List<?>>() {
                        @Override
                        public void accept(List<?> stickers) throws Exception {
                            stickerRepo.setCurrentCategory(category);
                            stickers.toString();
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.getMessage();
                        }
                    });
        }
    }

	/**
	 * Builds the avatar bitmap on an IO thread, then on the main thread posts either the
	 * missed-call notification (CANCEL with isIncoming) or the ongoing call notification.
	 */
	public final void showCallNotification(final int counter, final boolean isIncoming, final SipManagerState state) {
        // Start time is recorded but not used below.
        final long startTime = System.currentTimeMillis();
        // Avatar size for the large notification icon.
        final int listAvatarSize = SmsMmsUtils.getAvatarSize();
        // fromCallable defers the bitmap work until subscription.
        final Observable<Bitmap> observable = Observable.fromCallable(new Callable<Bitmap>() {

            public Bitmap call() throws Exception {
                Bitmap sender = null;
                // Missed call: a group avatar for several callers, else the caller's round scaled
                // photo, else the default avatar.
                if (state == SipManagerState.CANCEL && isIncoming) {
                    // More than one display name with a positive count selects the group avatar.
                    if (counter > 0 && PeopleManager.displayNames.size() > 1) {
                        sender = SmsMmsUtils.createGroupAvatar(PeopleManager.pendingNumbers);
                    } else {
                        // The last missed caller is found by normalized number.
                        ContactInfo ci = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLastMissedCallNumber()));
                        if (ci != null) {
                            long contactId = -1;
                            // A contact without ID uses -1.
                            if (ci.getContactId() != null) {
                                contactId = Long.valueOf(ci.getContactId());
                            }
                            // The photo is scaled to the avatar size and cropped to a circle.
                            sender = BitmapUtils.getContactBitmap(contactId);
                            sender = Bitmap.createScaledBitmap(sender, listAvatarSize, listAvatarSize, false);
                            int color = VoopeeApplication.getInstance().getResources().getColor(R.color.borderProfilePic);
                            sender = BitmapUtils.cropCircle(sender, 1);

                        } else {
                            sender = BitmapUtils.getDefaultAvatar(getApplicationContext());
                        }
                    }
                } else {
                    // Other states read the call screen: its caller photo, otherwise the default
                    // avatar in every case.
                    if (CallScreenActivity.getInstance().getCallerPhoto() != null) {
                        sender = CallScreenActivity.getInstance().getCallerPhoto();
                    } else if (CallScreenActivity.getInstance().getContactNumber() != null) {
                        ContactInfo ci = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(CallScreenActivity.getInstance().getContactNumber()));
                        if (ci != null) {
                            sender = BitmapUtils.getDefaultAvatar(getApplicationContext());
                        } else {
                            sender = BitmapUtils.getDefaultAvatar(getApplicationContext());
                        }
                    } else {
                        sender = BitmapUtils.getDefaultAvatar(getApplicationContext());
                    }
                }
                return sender;
            }
        });
        // Subscribed on the IO scheduler and observed on the main thread through
        // MoodsRetrofitUtil.
        MoodsRetrofitUtil.prepareObservable(observable
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()))
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onNext(Bitmap bitmapAvatar) {
                        // A local copy of the count, as the title code may raise it.
                        int counter1 = counter;
                        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder notificationBuilder = null;
                        // Missed-call branch for incoming CANCEL.
                        if (state == SipManagerState.CANCEL && isIncoming) {
                            // A count of 0 or less posts nothing.
                            if (counter1 > 0) {
                                // Tapping opens recents through NotificationReceiver.
                                Intent notif2 = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                notif2.setAction("ph.privivex.nce.notify_missed_calls_notification");
                                notif2.putExtra("view", "recents");
                                PendingIntent notificationReceiver2 = PendingIntent.getBroadcast(getApplicationContext(), 0, notif2, PendingIntent.FLAG_UPDATE_CURRENT);

                                // Delete intent is built but not attached.
                                Intent intentDelete = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                intentDelete.setAction("ph.privivex.nce.delete_notification");
                                intentDelete.putExtra("view", "current");

                                // Missed calls use channel "3000" with the count as content info.
                                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "3000")
                                        .setLights(Color.argb(0, 115, 0, 255), 1000, 5000)
                                        .setContentInfo(String.valueOf(counter1))
                                        .setContentIntent(notificationReceiver2).setSmallIcon(2131232574)
                                        .setWhen(System.currentTimeMillis())
                                        .setLights(Color.argb(0, 115, 0, 255), 1000, 5000);
                                // Several callers: "name and N others" text with the plural title.
                                if (PeopleManager.displayNames.size() > 1) {
                                    notificationBuilder.setContentText(ContactManager.getDisplayName(Common.getInstance().getLastMissedCaller()) + " " + StringUtils.getString(R.string.NOtxAndTxt) + " " + (PeopleManager.displayNames.size()-1) + SmsMmsUtils.getOthersSuffix((PeopleManager.displayNames.size()-1))).setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCall)).setLargeIcon(bitmapAvatar);
                                } else {
                                    // A single caller gets Call and Read actions.
                                    notificationBuilder.setContentText(ContactManager.getDisplayName(Common.getInstance().getLastMissedCaller())).setLargeIcon(bitmapAvatar);

                                    // Call action is a broadcast carrying the number.
                                    Intent phoneCall = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    phoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    phoneCall.putExtra("phoneNumber", Common.getInstance().getLastMissedCallNumber());
                                    phoneCall.setAction("ph.privivex.nce.call_action");
                                    // Request code 344 is shared by the call broadcast and the
                                    // read activity; pending intents of different kinds are kept
                                    // apart.
                                    PendingIntent phoneCallPending = PendingIntent.getBroadcast(HalfPriceService.this, 344, phoneCall, PendingIntent.FLAG_UPDATE_CURRENT);

                                    // Read action opens the main screen with the
                                    // SMS_ACTION_MISSED_CALL state and the number.
                                    Intent receiveIntent = new Intent(HalfPriceService.this.getApplicationContext(), HalfPriceAndroidClientActivity.class);
                                    receiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    receiveIntent.putExtra("sip state", SipManagerState.SMS_ACTION_MISSED_CALL);
                                    receiveIntent.putExtra("address", Common.getInstance().getLastMissedCallNumber());
                                    // FLAG_UPDATE_CURRENT keeps the extras current.
                                    PendingIntent intentReceivePending = PendingIntent.getActivity(HalfPriceService.this.getApplicationContext(), 344, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    notificationBuilder.addAction(R.drawable.stat_notify_call, StringUtils.getString(R.string.ButntxCall), phoneCallPending);
                                    notificationBuilder.addAction(R.drawable.msgs_ico_3_read, StringUtils.getString(R.string.MBtxRead), intentReceivePending);

                                    // Counts above one use the plural title; one uses the
                                    // singular.
                                    if (counter1 > 1) {
                                        notificationBuilder.setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCall));
                                    } else {
                                        if (counter1 == 0) {
                                            counter1 = 1;
                                        }
                                        notificationBuilder.setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCallSingular));
                                    }
                                }
                                // The badge sums the missed calls with unread SMS, MMS, chat and
                                // voicemail counts.
                                Common.getInstance().setBadgeCount(counter1+Common.getInstance().getUnreadSmsCount()+Common.getInstance().getUnreadMmsCount()+Common.getInstance().getUnreadChatCount()+Common.getInstance().getUnreadVoicemailCount());
                                int count = Common.getInstance().getBadgeCount();
                                ShortcutBadger.applyCount(VoopeeApplication.getInstance(), count);

                                // Auto-cancel: a tap removes the missed-call notification.
                                notificationBuilder.setAutoCancel(true);
                                notificationBuilder.setColor(Common.getInstance().getThemeColor());
                                // Channel "3000" is created silent from API 26.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    NotificationChannel mChannel = new NotificationChannel("3000", "Missed Calls Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                    mChannel.setSound(null, null);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                // ID 3000 replaces any earlier missed-call notification.
                                notificationManager.notify(3000, notificationBuilder.build());
                                // MISSED_CALL is posted on the EventBus.
                                eventBus.post(new CallEvent(CallEvent.MISSED_CALL));
                            } else {
                                return;
                            }
                        } else if (CallScreenActivity.getInstance() != null) {
                            // Ongoing call branch: only when a call screen instance exists.
                            SipManagerState callState = getSipState();
                            // Only calling, incoming, answered, established, ringing, early media
                            // and HOLD get an ongoing notification.
                            if (callState == SipManagerState.CALLING ||
                                    callState == SipManagerState.INCOMING ||
                                    callState == SipManagerState.ANSWERED ||
                                    callState == SipManagerState.ESTABLISHED ||
                                    callState == SipManagerState.RINGING ||
                                    callState == SipManagerState.SESSION_PROGRESS ||
                                    callState == SipManagerState.HOLD
                                    ) {
                                // Tapping reopens the call screen outside recents in the matching
                                // state.
                                Intent callIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // RINGING and SESSION_PROGRESS both reopen as RINGING.
                                if (callState == SipManagerState.CALLING) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("contact number", CallScreenActivity.getInstance().getContactNumber());
                                    callIntent.putExtra("sip state", SipManagerState.CALLING);
                                } else if (callState == SipManagerState.RINGING || callState == SipManagerState.SESSION_PROGRESS) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("sip state", SipManagerState.RINGING);
                                } else if (callState == SipManagerState.INCOMING) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("sip state", SipManagerState.INCOMING);
                                    callIntent.putExtra("contact number", CallScreenActivity.getInstance().getContactNumber());
                                } else if (callState == SipManagerState.ANSWERED) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("sip state", SipManagerState.ANSWERED);
                                } else if (callState == SipManagerState.ESTABLISHED) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("sip state", SipManagerState.ESTABLISHED);
                                } else if (callState == SipManagerState.HOLD) {
                                    callIntent.putExtra("call type", Constants.CALL_TYPES.SIP);
                                    callIntent.putExtra("sip state", SipManagerState.HOLD);
                                }

                                Notification notify = null;
                                // Call notifications use channel "2000".
                                notificationBuilder = new NotificationCompat.Builder(HalfPriceService.this, "2000")
                                        .setSmallIcon(R.drawable.stat_notify_call_small)
                                        .setWhen(System.currentTimeMillis());
                                // FLAG_UPDATE_CURRENT refreshes the extras of the existing intent.
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(HalfPriceService.this.getApplicationContext(), 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                // Incoming calls get Decline and Accept actions through
                                // NotificationReceiver.
                                if (callState == SipManagerState.INCOMING) {
                                    Intent intentDecline = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    intentDecline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentDecline.setAction("ph.privivex.nce.action_decline_call");
                                    intentDecline.putExtra("sip state", SipManagerState.INCOMING);
                                    PendingIntent notificationReceiverDecline = PendingIntent.getBroadcast(HalfPriceService.this, 322, intentDecline, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Intent intentAccept = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    intentAccept.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentAccept.setAction("ph.privivex.nce.action_accept_call");
                                    intentAccept.putExtra("sip state", SipManagerState.INCOMING);
                                    // Accept and decline share request code 322 but differ in
                                    // action, so they stay separate pending intents.
                                    PendingIntent notificationReceiverAccept = PendingIntent.getBroadcast(HalfPriceService.this, 322, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT);

                                    notificationBuilder.addAction(R.drawable.decline_button_state, StringUtils.getString(R.string.AnstxDecline), notificationReceiverDecline);
                                    notificationBuilder.addAction(R.drawable.accept_button_state, StringUtils.getString(R.string.AnstxAccept), notificationReceiverAccept);
                                }

                                // Avatar and caller name come from the call screen.
                                notificationBuilder.setLargeIcon(bitmapAvatar);
                                // The call screen's contactNameView text becomes the title.
                                notificationBuilder.setContentTitle(CallScreenActivity.getInstance().contactNameView.getText().toString());
                                // During a connected or held call the text shows the value formatted from retryCount
                                if (getSipState() == SipManagerState.ESTABLISHED ||
                                        getSipState() == SipManagerState.HOLD) {
                                    notificationBuilder.setContentText(formatDuration(retryCount));
                                } else {
                                    notificationBuilder.setContentText(CallScreenActivity.getInstance().callStatusView.getText().toString());
                                }
                                // Ongoing and not auto-cancelled, so a tap does not dismiss it.
                                notificationBuilder.setAutoCancel(false);
                                notificationBuilder.setOngoing(true);
                                notificationBuilder.setColor(Common.getInstance().getThemeColor());

                                // Channel "2000" is created silent from API 26.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    NotificationChannel mChannel = new NotificationChannel("2000", "Call Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                    mChannel.setSound(null, null);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                notify = notificationBuilder.build();
                                notificationManager.notify(
                                        2000,
                                        notify);
                                // Unless foreground mode is disabled, the same notification makes
                                // the service a foreground service under ID 2000, undone by
                                // cancelCallNotification.
                                if (!NceAppSettings.Core.isForegroundDisabled()) {
                                    startForeground(2000, notificationBuilder.build());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Removes the call notification 2000 and leaves foreground mode, unless foreground mode is
     * disabled.
     */
    public final void cancelCallNotification() {
        System.out.println("CANCEL NOTIFICATION");
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2000);
        // stopForeground(true) also removes the foreground notification.
        if (!NceAppSettings.Core.isForegroundDisabled()) {
            stopForeground(true);
        }
    }

	/**
	 * Interrupts the worker thread only while it runs.
	 */
	public final void interruptWaitThread() {
		if (workerThread != null && workerThread.isAlive()) {
			workerThread.interrupt();
		}
	}

	/**
	 * Clears the call-service flag, asks the call screen to end while RTP is not released, and
	 * stops the worker thread.
	 */
	public final void resetCallState() {
		NCECallServiceImpl.callActive = false;
        // Depends on RtpStreamSender.released being false.
        if (CallScreenActivity.getInstance() != null &&
                !RtpStreamSender.released) {
            CallScreenActivity.getInstance().endCall();
        }
                // The thread is interrupted, busy cleared and the reference dropped.
                if (workerThread != null) {
                    workerThread.interrupt();
                    busy = false;
                    workerThread = null;
                }
	}
    /**
     * Removes notification 1000.
     */
    public final void cancelVoopeeNotification() {
        System.out.println("CANCEL VOOPEE NOTIFICATION");
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1000);
    }


    /**
     * Synchronized getter for the audio manager.
     */
    public final synchronized AudioManager getAudioManager() {
		return audioManager;
	}

    /**
     * Main screen reference, possibly null.
     */
    public final HalfPriceAndroidClientActivity getMainActivity() {
        return activity;
    }

    /**
     * Opens the terms screen with ERROR as the state extra.
     */
    public final void showTermsAndConditions() {
        launchIntent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.ERROR);
        startActivity(launchIntent);
    }

    /**
     * Sends a hold for the given call ID; errors are printed.
     */
    public static void holdCall(String callID) {
        try {
            sipManager.sendHoldCall(callID);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (SipException e) {
            e.printStackTrace();
        } catch (SdpException e) {
            e.printStackTrace();
        }
    }

    // Flips the RTP sender flag and returns its new value
    public final synchronized boolean toggleRtpStreamFlag() {
        // Example: unmuted gives muted and returns true.
        if (RtpStreamSender.muted) {
            RtpStreamSender.muted = false;
            return false;
        } else {
            RtpStreamSender.muted = true;
            return true;
        }
    }

    /**
     * Sends a state reset to the server; errors are printed.
     */
    public static void resetSipState() {
        try {
            sipManager.sendStateReset();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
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
     * Requests the mandatory sign-up data; the answer arrives through the status listener.
     */
    public static void requestMandatoryData() {
        try {
            sipManager.sendGetMandatoryData();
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
    /** set once the mandatory data step has succeeded. */
    public static boolean mandatoryCompleted = false;

    /**
     * Sends the mandatory data; errors are printed.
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

    /** The state of the SIP registration, which the drawer's online switch asks before it acts. */
    public final SipManagerState getRegistrationInfo() {
        return getSipState();
    }

    /** The main screen is built: the status it shows is brought up to date. */
    public final void onActivityReady() {
        postStatusUpdate();
    }

    /**
     * Method used to stack the runnable whenever the status update is
     * requested.
     */
    public final void postStatusUpdate() {
        handler.post(synchronizeTask);
    }

    /**
     * Updates or starts the sign-up screen with MANDATORY_SUCCESSFUL, then clears activityClass
     * and marks the mandatory step done.
     */
    public final void notifySignUpMandatorySuccess() {
        if (SignUpActivity.getInstance() != null) {
            SignUpActivity.getInstance().updateSipState(
                    SipManagerState.MANDATORY_SUCCESSFUL);
        } else {
            launchIntent = new Intent(getApplicationContext(),
                    SignUpActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("sip state", SipManagerState.MANDATORY_SUCCESSFUL);
            HalfPriceService.this.startActivity(launchIntent);
        }
        // Cleared so no later answer opens a stale screen.
        activityClass = null;
        mandatoryCompleted = true;
    }

    /**
     * An answer to My info's request, handed to the main screen as the state its handler reads; for
     * MY_INFO with the data ("info": first and last name, e-mail, country, expiry).
     */
    public final void showMyInfoState(SipManagerState state, String[] info) {
        launchIntent = new Intent(getApplicationContext(), HalfPriceAndroidClientActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", state);
        launchIntent.putExtra("info", info);
        startActivity(launchIntent);
    }

    /**
     * Sets contactsChanged to active; the XOR test writes only when the value differs.
     */
    public static void setServiceActive(boolean active) {
        if (contactsChanged ^ active) {
            contactsChanged = active;
        }

    }

    /**
     * Initial register with local use; errors are printed.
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

    /**
     * Components keep only digits and drop leading zeros; a longer digit string is larger, equal
     * lengths compare lexically, and a missing component counts as empty. Example: "2.10" vs "2.9"
     * is positive, since "10" is longer than "9"; "1.0" vs "1" is 0 because "0" trims to "".
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // Runs over the longer of the two component lists.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Non-digits are removed, then leading zeros.
            String x = i < a.length ? a[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
            String y = i < b.length ? b[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
            // The length difference or the lexical result is returned at the first differing
            // component.
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns the package's version name, "" when the package cannot be found.
     */
    private String getAppVersionName() {
        long startTime = System.currentTimeMillis();
        String pkgName = getPackageName();
        PackageManager pckMgr = getPackageManager();
        // Default when the lookup fails.
        String appVersion = "";
        try {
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

    /**
     * Acts only when acquireWakeLock took the lock: release(int) is invoked by reflection with -1,
     * then the plain release; errors are swallowed.
     */
    public final synchronized void releaseWakeLock() {
        if (partialWakeLock == null || !audioFocusGranted) {
            return;
        }
        // Both releases need the reflected method.
        if (reflectMethod != null) {
            try {
                reflectMethod.invoke(partialWakeLock, -1);
                partialWakeLock.release();
            } catch (Exception e) {
            }
        }
        // The flag is cleared after any attempt.
        audioFocusGranted = false;

    }

    /**
     * Acquires once; the flag blocks repeats until releaseWakeLock.
     */
    private synchronized void acquireWakeLock() {
        if (partialWakeLock == null || audioFocusGranted) {
            return;
        }

        partialWakeLock.acquire();
        audioFocusGranted = true;
    }

    /**
     * Skipped when the lock is missing or already held.
     */
    private synchronized void acquireScreenWakeLock() {
        if (screenWakeLock == null || screenWakeLock.isHeld()) {
            return;
        }

        // 3000 ms timeout: the lock ends by itself.
        screenWakeLock.acquire(3000);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Proximity readings count only while the call screen is visible or the messages page (3)
     * shows. A near reading takes the proximity lock during a non-incoming call or while a voice
     * clip plays with the speaker off; otherwise the lock is released.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        ThreadRecyclerAdapter adapter = null;

        HalfPriceAndroidClientActivity instance = HalfPriceAndroidClientActivity
                .getInstance();
        // -1 when no messages manager exists.
        int callState = -1;
        if (instance != null && instance.messagesManager != null) {
            callState = instance.messagesManager.state;
        }

        if (instance != null) {
            // Visible call screen counts as a call.
            boolean isCallActive = CallScreenActivity.isVisible ? true : false;
            boolean showScreen = instance.currentPage == 3 ? true : false;

            // Neither call nor messages page: lock released.
            if (!isCallActive && !showScreen) {
                releaseProximityLock();
            } else {
                // values[0] is the distance reading.
                float distance = event.values[0]; // 0 is on the head,
                // above 0 (max ~4) is
                // away
                int sensorType = event.sensor.getType();
                // Near when in [0, 5) and below the maximum range.
                foregroundActive = distance >= 0.0f && distance < 5.0f
                        && distance < event.sensor.getMaximumRange();
                // The thread adapter is read only when the details view exists.
                try {
                    if ((instance.messagesManager != null ? instance.messagesManager.smsDetailsView : null) != null)
                        adapter = SMSDetailsView.getThreadAdapter();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // A playing clip with speaker off counts.
                boolean isSouspect = false;
                if (adapter != null && adapter.mediaPlayer.isPlaying())
                    isSouspect = true;
                // Speaker mode turns the clip case off.
                isSouspect = isSouspect && !Common.getInstance().isSpeakerMode() ? true : false;

                // Reduces to a visible call that is not incoming.
                showScreen = isCallActive && (!isCallActive || CallScreenActivity.callState != CallScreenActivity.CALL_STATE_INCOMING) ? true
                        : false;
                // Neither case: lock released.
                if (!(showScreen || isSouspect)) {
                    releaseProximityLock();
                } else {
                    // Sensor type 8 is Sensor.TYPE_PROXIMITY; near takes the lock when free.
                    if (sensorType == 8) {
                        if (foregroundActive && partialWakeLock != null
                                && !partialWakeLock.isHeld()) {
                            acquireWakeLock();
                        }
                    } else {
                        releaseProximityLock();
                    }
                    // The adapter shows its loading state while the phone is near.
                    if (ThreadRecyclerAdapter.enabled) {
                        if (isSouspect && sensorType == 8 && adapter != null)
                            adapter.setLoading(foregroundActive);
                    }
                }
            }
        }
    }

    /**
     * Audio mode saved by setMediaMode; normal when nothing is saved.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;

    /**
     * Before a voice clip plays: the proximity sensor is watched, so holding the phone to the ear
     * turns the screen off and moves the clip to the earpiece (onSensorChanged).
     */
    public final void prepareMediaPlayback() {
        // Registering the sensor starts onSensorChanged calls.
        registerSensorListener();
    }

    /** The clip plays as media; the mode in force is kept for restoreAudioMode. A call's mode is left alone. */
    public final void setMediaMode() {
        // Skipped without an audio manager or during a call.
        if (audioManager == null || CallScreenActivity.isActive) {
            return;
        }
        // The current mode is kept for restoreAudioMode.
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /** The clip ended: the mode kept by setMediaMode is set again and the loudspeaker switched off. */
    public final void restoreAudioMode() {
        if (audioManager == null || CallScreenActivity.isActive) {
            return;
        }
        // Speaker off and the saved mode reset to normal after restoring.
        audioManager.setMode(savedAudioMode);
        audioManager.setSpeakerphoneOn(false);
        savedAudioMode = AudioManager.MODE_NORMAL;
    }

    /** The clip stopped: the proximity lock and sensor are released, unless a call screen still uses them. */
    public final void onMediaPlaybackStopped() {
        // A call screen keeps using the sensor, so nothing is released.
        if (CallScreenActivity.isActive) {
            return;
        }
        unregisterSensorListener();
    }

    /**
     * Sensor type 8 is Sensor.TYPE_PROXIMITY and rate 0 is SENSOR_DELAY_FASTEST.
     */
    public final void registerSensorListener() {
        if (sensorManager != null) {
            // Registered only while the sensor manager exists.
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(8), 0);
        }
    }

    /**
     * The lock is released before the listener is removed.
     */
    public final void unregisterSensorListener() {
        releaseProximityLock();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Releases only a held lock.
     */
    public final void releaseProximityLock() {
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            // An active call screen is marked visible again.
            if (CallScreenActivity.isActive) {
                CallScreenActivity.isVisible = true;
            }
            releaseWakeLock();
        }
    }

    /**
     * While a contacts sync runs the contacts observer is detached; otherwise it is reattached and
     * contacts refreshed.
     */
    @Override
    public void onStatusChanged(int which) {
        Account account = AccountsUtils.getAccount();
        if (account != null) {
            // Sync state is checked for the contacts authority.
            boolean syncActive = ContentResolver
                    .isSyncActive(account, ContactsContract.AUTHORITY);
            // Active sync detaches the observer.
            if (syncActive) {
                VoopeeApplication.getAppContext().getContentResolver()
                        .unregisterContentObserver(ContactsContentObserver.getInstance());
            } else {
                // Not recursive: only the contacts URI itself.
                VoopeeApplication.getAppContext().getContentResolver()
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                                false, ContactsContentObserver.getInstance());
                ContactManager.refreshContacts();
            }
        }
    }

    /**
     * Sends a room request; any exception is printed.
     */
    public static void sendRoomRequest(Room roomInfo, String method,
                                       SipManager.RoomResponseListener listener) {

        try {
            sipManager.sendRoomHttpRequest(roomInfo, method, listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Runs on the handler after scheduleSubscribe's delay and starts a fresh thread, interrupting
	 * a previous one, that decides whether to subscribe to contacts' presence. It postpones
	 * (hasPendingSubscribe) while a presence SOAP call is pending or contacts are still loading,
	 * and otherwise subscribes once per registration through the web service or SIP, loading the
	 * phonebook first when no subscribe manager exists.
	 */
	static class SubscribeRunnable implements Runnable {

        /**
         * The service whose subscribe managers are read and built.
         */
        private final HalfPriceService owner;
        /**
         * The last thread started, interrupted before a new one.
         */
        private Thread subscribeThread;

        /**
         * One instance is created per service.
         */
        public SubscribeRunnable(HalfPriceService owner) {

            this.owner = owner;

        }

		/**
		 * Runs on the main thread; the subscribe work runs on the new thread.
		 */
		@Override
		public void run() {

			// Only ExceptionInInitializerError is caught around building and starting the thread.
			try {
				// An earlier thread is interrupted.
				if (subscribeThread != null) {
					subscribeThread.interrupt();
					subscribeThread = null;
				}
				// Named SubscribeInitialThread.
				subscribeThread = new Thread("SubscribeInitialThread") {
					@Override
					public void run() {
						// A pending SOAP result postpones the subscribe.
						if (PresenceWSClient.isWaitingForSoapResult) {
							PresenceWSClient.hasPendingSubscribe = true;
						} else if (ContactManager.getInstance().loadedContacts.size() == 0 && ContactManager.getInstance().pendingContacts != null
								&& ContactManager.getInstance().pendingContacts.size() > 0) {
							// Contacts still loading also postpone it.
							PresenceWSClient.hasPendingSubscribe = true;
						} else if (sipState != SipManagerState.IDLE
								&& sipState != SipManagerState.REGISTERING
								&& sipState != SipManagerState.ERROR
								&& sipState != SipManagerState.UNREGISTERING
								&& !contactsChanged && !CallScreenActivity.isActive) {

							// Only with the main screen's flagI set, after the state checks.
							if (HalfPriceAndroidClientActivity.flagI) {
								// Marked done so a later run does not repeat it.
								contactsChanged = true;

								new StringBuilder("SipManager.fromRegister:: ").append(SipManager.fromRegister);
								// SipManager.fromRegister: managers are reused or built, then the
								// flag is cleared.
								if (SipManager.fromRegister) {
									// Web service path when enabled.
									if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
										// An existing web-service manager is used directly.
										if (owner.initialSubscribeManager2 != null) {
											// Stored and current contacts keys are compared.
											String socWsUser = Common.getInstance().getLastContactsKey();
											String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
											// Time of the last full subscribe, 0 when none.
											long xDays = Common.getInstance().getLastFullSubscribeTime();

											// unchanged contact list and a full subscribe within the last day: no reset needed
											if (socWsUser.equals(socWsUser2) &&
													(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
													!Common.getInstance().isSubscribeResetForced()) {

												// A non-reset subscribe goes out only if no presence
												// arrived since the last reset of lastPresence.
												if (NCEPresenceSync.lastPresence.equals("")) {
													try {
														PresenceWSClient.isReset = false;
														sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
													} catch (ParseException e) {
														e.printStackTrace();
													}
												}

											} else {
												// Otherwise key and time are stored and a reset
												// subscribe sent. Example: last full subscribe 25 h
												// ago exceeds 24 h, so a reset.
												Common.getInstance().setLastContactsKey(socWsUser2);
												Common.getInstance().setLastFullSubscribeTime(
														System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

												// isReset tells PresenceWSClient this is a full
												// subscribe.
												try {
													PresenceWSClient.isReset = true;
													sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										} else {
											// No manager yet: the phonebook is loaded first and
											// the callback builds one.
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													// A null result builds empty managers.
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															// entries are split on NUL into the MSISDN and an optional name
															for (String s : contNames) {
																// Example: "111" NUL "Ann" gives MSISDN 111 and name
																// Ann; "222" gives an MSISDN only, so the name list
																// can be shorter.
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																// A name is added only when present.
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															// The web-service manager receives raw entries,
															// names and MSISDNs.
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																// The SIP manager gets names only.
																if (owner.initialSubscribeManager == null) {
																	// Built from the profile's MSISDN and registered on
																	// the profile.
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															// A NullPointerException leaves empty lists in the
															// manager.
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														// A null phonebook result also leaves empty lists.
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
													// After the lists are ready, the same subscribe
													// decision as above runs.
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														// The SIP path subscribes the manager's list.
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});

										}
									} else {
										// An existing SIP manager subscribes at once.
										if (owner.initialSubscribeManager != null) {
											try {
												sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
											} catch (ParseException e) {
												e.printStackTrace();
											} catch (InvalidArgumentException e) {
												e.printStackTrace();
											} catch (SipException e) {
												e.printStackTrace();
											}
										} else {
											// No SIP manager yet: phonebook loaded, then the same
											// build and subscribe.
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															// The callback builds managers for the configured
															// path.
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}

													// Subscribe decision after building, as above.
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									}

									// Cleared after the register-triggered subscribe.
									SipManager.fromRegister = false;
								} else {
									// Builds a log string for needsQueryPhonebook.
									new StringBuilder("ContactsDataAccess.needsQueryPhonebook:: ").append(ContactsDataAccess.needsQueryPhonebook);
									// A flagged phonebook is reloaded every time, then the flag is
									// cleared.
									if (ContactsDataAccess.needsQueryPhonebook) {
										// Lists rebuilt from the new phonebook, then subscribe.
										ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
											@Override
											public final void onResult(String[] contacts) {
												if (contacts != null) {
													try {

														ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

														ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
														ArrayList<String> contactName = new ArrayList<String>(contNames.size());
														String[] tmpContactInfo;
														for (String s : contNames) {
															tmpContactInfo = s.split("\0");
															contactMisdn.add(tmpContactInfo[0]);
															if (tmpContactInfo.length > 1) {
																contactName.add(tmpContactInfo[1]);
															}
														}

														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		contNames,
																		contactName,
																		contactMisdn);
															} else {
																owner.initialSubscribeManager2.nameList = contactName;
																owner.initialSubscribeManager2.msisdnList = contactMisdn;
																owner.initialSubscribeManager2.setContacts(contNames);
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(contactName);
															}
														}
													} catch (NullPointerException ex) {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
												} else {
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														if (owner.initialSubscribeManager2 == null) {
															owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																	new ArrayList<String>(),
																	new ArrayList<String>(),
																	new ArrayList<String>());
														} else {
															owner.initialSubscribeManager2.nameList = new ArrayList<String>();
															owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
															owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
														}
													} else {
														if (owner.initialSubscribeManager == null) {
															owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
															localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
														} else {
															owner.initialSubscribeManager.setContacts(new ArrayList<String>());
														}
													}
												}

												// Subscribe decision after building, as above.
												if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
													String socWsUser = Common.getInstance().getLastContactsKey();
													String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
													long xDays = Common.getInstance().getLastFullSubscribeTime();

													if (socWsUser.equals(socWsUser2) &&
															(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
															!Common.getInstance().isSubscribeResetForced()) {

														if (NCEPresenceSync.lastPresence.equals("")) {
															try {
																PresenceWSClient.isReset = false;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}

													} else {
														Common.getInstance().setLastContactsKey(socWsUser2);
														Common.getInstance().setLastFullSubscribeTime(
																System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

														try {
															PresenceWSClient.isReset = true;
															sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
														} catch (ParseException e) {
															e.printStackTrace();
														}
													}
												} else {
													try {
														sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
													} catch (ParseException e) {
														e.printStackTrace();
													} catch (InvalidArgumentException e) {
														e.printStackTrace();
													} catch (SipException e) {
														e.printStackTrace();
													}
												}
											}
										});

										// Cleared right after the load request starts.
										ContactsDataAccess.needsQueryPhonebook = false;
									} else if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
										// Web service path with an existing manager.
										if (owner.initialSubscribeManager2 != null) {
											String socWsUser = Common.getInstance().getLastContactsKey();
											String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
											long xDays = Common.getInstance().getLastFullSubscribeTime();

											if (socWsUser.equals(socWsUser2) &&
													(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
													!Common.getInstance().isSubscribeResetForced()) {

												if (NCEPresenceSync.lastPresence.equals("")) {
													try {
														PresenceWSClient.isReset = false;
														sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
													} catch (ParseException e) {
														e.printStackTrace();
													}
												}

											} else {
												Common.getInstance().setLastContactsKey(socWsUser2);
												Common.getInstance().setLastFullSubscribeTime(
														System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

												try {
													PresenceWSClient.isReset = true;
													sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										} else {
											// No manager: phonebook loaded first.
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
													// Subscribe decision after building, as above.
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									} else {

										// SIP path with an existing manager.
										if (owner.initialSubscribeManager != null) {
											try {
												sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
											} catch (ParseException e) {
												e.printStackTrace();
											} catch (InvalidArgumentException e) {
												e.printStackTrace();
											} catch (SipException e) {
												e.printStackTrace();
											}
										} else {
											// No SIP manager: phonebook loaded first.
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}

													// Subscribe decision after building, as above.
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									}
								}
							}
						}
					}
				};
				// Started after any previous thread was interrupted.
				subscribeThread.start();
			} catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Runnable that handles a received message and shows the top-up dialog
     * for matching messages.
     */
    static class DoMessageReceivedRunnable implements Runnable {

        /**
         * The service handling the message.
         */
        private final HalfPriceService owner;
        /**
         * Hidden message flag from doMessageReceived.
         */
        private boolean isSilent;
        private long timestamp;
        private String sender;
        private String messageBody;
        private String subject;
        private String tag;

        /**
         * doMessageReceived passes hidden as isSilent, the date as timestamp, the original body as
         * subject and the group ID as tag.
         */
        public DoMessageReceivedRunnable(HalfPriceService owner, String sender,
                                         String messageBody, boolean isSilent, long timestamp,
                                         String subject, String tag) {
            // All values are kept for run.
            this.owner = owner;
            this.sender = sender;
            this.messageBody = messageBody;
            this.isSilent = isSilent;
            this.timestamp = timestamp;
            this.subject = subject;
            this.tag = tag;
        }

        /**
         * Runs on the main thread.
         */
        @Override
        public void run() {
            new StringBuilder().append("DoMessageReceivedRunnable:: ")
                    .append(sender).append(": ").append(messageBody)
                    .append("==voopee screen: ").append(Common.getInstance()
                            .isOnVoopeeScreen());

            // The sender is recorded.
            owner.messageList.add(sender);
            // subject, the original body, is passed as the payload, so its emptiness decides the
            // path in handleSmsReceived.
            owner.handleSmsReceived(sender, subject, timestamp);

            // top-up dialog
            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                // Only senders containing "voopee" in any case get a dialog.
                String lowerCaseSMS = sender.toLowerCase();
                // Matched on the lower-cased sender.
                if (lowerCaseSMS.contains("voopee")) {
                    // Group, silent and SIM-change messages get no dialog.
                    if (tag == null && !isSilent && !messageBody.toLowerCase().contains("changed sim card")) {
                        // Top-up texts match "topped-up" or "top-up" exactly.
                        if (messageBody.contains("topped-up") || messageBody.contains("top-up")) {
                            // A dialog shows only while no top-up is pending in Common; a pending
                            // one is cleared instead, so the next top-up text shows.
                            if ("".equals(Common.getInstance().getPendingTopUpMessage())
                                    && "".equals(Common.getInstance().getPendingTopUpNumber())) {
                                // Only with the main screen's flagI set.
                                if (HalfPriceAndroidClientActivity.flagI) {
                                    topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                                    topUpDialog.setListenerCode(1);
                                    new StringBuilder().append("Message :: ").append(messageBody);
                                    // Top-up keyword: two buttons and top-up handling.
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
                                // Both pending fields are reset to "".
                                Common.getInstance().setPendingTopUpMessage("");
                                Common.getInstance().setPendingTopUpNumber("");
                            }
                        } else if (messageBody
                                .contains("monthly subscription fee will be charged automatically")) {
                            // Subscription notices mark the reminder shown, then show the dialog.
                            if (HalfPriceAndroidClientActivity.flagI) {
                                // Marked before the dialog is built.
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
                        } else if (HalfPriceAndroidClientActivity.flagI) {
                            // Any other message from the sender uses the same three dialog
                            // layouts.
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
	 * Web-service presence subscription list, built lazily by SubscribeRunnable and used only when
	 * PRESENCE_WEBSERVICE_ENABLED is set.
	 */
	private InitialSubscribeManagerForWS initialSubscribeManager2 = null;
}
