package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import java.text.ParseException;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.background.presence.InitialSubscribeManager;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.calllogs.RecentsUtil;
import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.messages.notification.SMSNotification;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerCallStatusEvent;
import ph.privivex.nce.sip.SipManagerSessionEvent;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.sip.SipRequestState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {

    static final String TAG = HalfPriceService.class.getSimpleName();
    static public String statusText = "";
    static public SipManager sipManager = null;
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static boolean callActive = false;
    public static boolean callActive2 = false;
    public static int retryCount = 0;
    public static long lastUpdateTime = 0L;
    public static String callerName = "";

    public static LocalSipProfile localProfile = null;

    private PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock partialWakeLock;
    public boolean foregroundActive;
    public KeyguardManager keyguardManager;
    public NCEUpdateConnections updateConnections;
    public String lastCallee;
    /**
     * The handler binds to the thread that creates the service, so runnables posted to it run
     * there.
     */
    public final Handler handler = new Handler();
    public int retryCount2 = 0;
    public int attemptCount = 0;
    public int errorCount = 0;
    int pendingCount;
    protected Intent launchIntent = null;
    /**
     * Holds the latest GSM call state given to onGsmStatusChanged, starting at idle. The offhook
     * polling loop runs while it equals callStateOffhook.
     */
    protected String defaultCountry = Constants.callStateIdle;
    int callScreenState = 0;

    public static Ringtone ringtone2 = null;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {


        }
    };
    private boolean audioFocusGranted = false;
    public AudioManager audioManager = null;
    public ToneGenerator toneGenerator = null;

    public RingtoneManager ringtoneManager = null;
    private Ringtone ringtone = null;
    private Ringtone callWaitingTone = null;
    private Ringtone callRingtone = null;
    private InitialSubscribeManager initialSubscribeManager = null;
    private static MoodModel moodModel = null;
    private NetworkInfo networkInfo;

    public final void startAudioRouting() {


        // Focus is requested as transient gain on STREAM_MUSIC, and the listener below ignores
        // every focus change.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Bluetooth SCO is started only while VoopeeApplication.syncInProgress is true.
        if (VoopeeApplication.syncInProgress == true) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

        }


        if (sipState == SipManagerState.INCOMING) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        } else {
            // The device check must come before the API level check. A pre-Honeycomb device can
            // still be at GINGERBREAD_MR1 or above and would otherwise get MODE_IN_COMMUNICATION
            // instead of MODE_IN_CALL.
            if (Common.getInstance().hasApiLevel(Build.VERSION_CODES.HONEYCOMB) == false && Build.MODEL.toUpperCase().startsWith("GT-I9100")) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else if (Common.getInstance().hasApiLevel(Build.VERSION_CODES.GINGERBREAD_MR1)) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        try {
            // Volume 100 is the top of ToneGenerator's 0 to 100 range. If construction throws,
            // toneGenerator keeps its previous value.
            toneGenerator = new ToneGenerator(audioRouteType(), 100);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static SipManager getSipManager() {
        return sipManager;
    }


    public final void showSmsNotification(boolean markWithWaitingMessage) {


        new SMSNotification(this, markWithWaitingMessage);

    }


    public final void sendSmsReceived(final SipContact contact, final String body, final SipRequestState state) {

        // no notification is sent to contacts whose SIP user name contains "voopee"
        if (contact != null && contact.getSipUserName() != null && contact.getSipUserName().toLowerCase().contains("voopee")) {
            return;
        }
        // The SIP send runs on its own thread so this method returns at once on the caller's
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {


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

                    // On IllegalStateException the connection is rebuilt and the send is retried
                    // by recursion on a fresh thread. There is no retry limit, so each new
                    // IllegalStateException starts another attempt.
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
                    reRegister(false);
                    sendSmsReceived(contact, body, state);


                }

            }
        }, "sendSmsReceivedNotification");

        thread.start();

    }


    public final void sendSmsRead(final String address, final String body) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Unlike sendSmsReceived, this check runs inside the worker thread, so a thread is
                // started even for skipped addresses.
                if (address != null && address.toLowerCase().contains("voopee")) {
                    return;
                }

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
                    reRegister(false);
                    // The retry passes the contact's SIP user name, not the original address, so
                    // the voopee check and the new SipContact are built from that name.
                    sendSmsRead(contact.getSipUserName(), body);


                }

            }
        }, "sendSmsReadNotification");

        thread.start();

    }

    @Override
    public void SipManagerCallStatusChanged(SipManagerCallStatusEvent event) {

    }

    @Override
    public void SipManagerSessionChanged(SipManagerSessionEvent event) {

    }


    /**
     * Times are stored as epoch milliseconds shifted by Common's time offset. Log id 0 and isVoope
     * 0 are fixed for every entry.
     */
    private void addRecentCall(RecentsDb db, String callLogNumber, int callType, int duration) {
        RecentsInfo info = new RecentsInfo();
        info.setCallLogId(0);
        info.setNumber(callLogNumber);
        info.setEpochTime(String.valueOf(System.currentTimeMillis() + Common.getInstance().getTimeOffset()));
        info.setDuration(String.valueOf(duration));
        info.setCallType(callType);
        info.setIsVoope(0);
        db.addRecent(RecentsUtil.build(info, callLogNumber));
    }

    public final void addCallLog(SipManagerState state, boolean isIncoming, String callLogNumber, int duration) {

        if (callLogNumber != null) {
            // A number from an incoming call that begins with a digit other than 0 gets a "+"
            // prefix, e.g. "639171234567" becomes "+639171234567". "0917..." is left unchanged. An
            // empty string throws at charAt(0).
            if (!callLogNumber.startsWith("0") && Character.isDigit(callLogNumber.charAt(0))) {
                if (isIncoming) {
                    callLogNumber = "+" + callLogNumber;
                }
            }
            // call types: 1 incoming, 2 outgoing, 3 missed
            switch (state) {
                // Only BYE and CANCEL are logged; every other state records nothing. An outgoing
                // call is logged as type 2 in both cases. It is counted in Frequents only when its
                // normalized number maps to a known contact.
                case BYE:
                    if (isIncoming) {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber, 1, duration);
                    } else {
                        addRecentCall(RecentsDb.getInstance(), callLogNumber,
                                2, duration);
                        ContactInfo contact = ContactManager.getInstance().contactMap.get(StringUtils.normalizeNumber(callLogNumber));
                        if (contact != null) {
                            Frequents.add(StringUtils.normalizeNumber(callLogNumber), contact.getContactId(), String.valueOf(System.currentTimeMillis() + Common.getInstance().getTimeOffset()), "call");
                        }
                    }
                    break;
                case CANCEL:
                    // An incoming call that ends in CANCEL is logged as missed (type 3).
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

    public final void onGsmStatusChanged(String gsmState, final String incomingNumber) {
        defaultCountry = gsmState;
        if (defaultCountry.equals(Constants.callStateIdle)) {
            // Leaving offhook for idle resets the elapsed-seconds counter and its start time.
            retryCount = 0;
            lastUpdateTime = 0L;
        } else if (defaultCountry.equals(Constants.callStateOffhook)) {
            // Each offhook report starts a new polling thread, so a second offhook while one is
            // looping leaves two loops running. A loop ends within about one second after the
            // state leaves offhook.
            Thread gsmStatusChangeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    lastUpdateTime = System.nanoTime();
                    while (defaultCountry.equals(Constants.callStateOffhook)) {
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
     * These setters dereference localProfile, which starts null. Until it is assigned they throw
     * NullPointerException.
     */
    public static void setProfileUserName(String userName) {
        localProfile.setUserName(userName);
        localProfile.setDisplayName(userName);
    }

    public static void setSelectedNumber(String number) {
        localProfile.setNumberSelected(number);
    }

    public static void setMsisdn(String msisdn) {
        localProfile.setMSISDN(msisdn);
    }


    public final boolean updateUdpListeningPoint() {

        boolean isUpdated = false;
        try {
            String hostAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            // lastCallee holds the last local IP address bound, and all four transports share it.
            // It is assigned before the SIP manager call, so a failed update still records the
            // address, and a later call with the same address, even for another transport, does
            // nothing and returns false.
            if (lastCallee == null || (lastCallee != null && !lastCallee.equals(hostAddress))) {

                lastCallee = hostAddress;
                isUpdated = sipManager.updateUDPListeningPoint(hostAddress, localProfile.getLocalSipPort());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return isUpdated;

    }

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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            try {
                // This condition is repeated below. Both copies must change together or the
                // notification update and the action dispatch will disagree.
                if (Common.getInstance().getCallMode() == 9 || HalfPriceService.sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP || (((Common.getInstance().getCallMode() == 5) || (Common.getInstance().getCallMode() == 4) || (Common.getInstance().getCallMode() == 8)) && (HalfPriceService.sipState == SipManagerState.IDLE || HalfPriceService.sipState == SipManagerState.ERROR))) {
                    postNotificationUpdate();
                }
                // The ringtone is rebuilt only when none exists or it is silent, so a ring already
                // in progress is not interrupted by a restart command.
                if (HalfPriceService.ringtone2 == null || HalfPriceService.ringtone2.isPlaying() == false) {
                    HalfPriceService.this.ringtoneManager = new RingtoneManager(HalfPriceService.this);
                    HalfPriceService.this.ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
                    HalfPriceService.this.ringtoneManager.stopPreviousRingtone();

                    // A positive ringtone index is 1-based, so index 1 picks cursor row 0. Zero or
                    // less falls back to the bundled app resource. The notification and message
                    // indexes in initRingtones are 0-based.
                    if (Common.getInstance().getRingtoneIndex() > 0) {
                        Cursor cursor = HalfPriceService.this.ringtoneManager.getCursor();
                        if (HalfPriceAndroidClientActivity.getInstance() != null)
                            HalfPriceAndroidClientActivity.getInstance().startManagingCursor(cursor);
                        HalfPriceService.ringtone2 = HalfPriceService.this.ringtoneManager.getRingtone(Common.getInstance().getRingtoneIndex() - 1);
                    } else {
                        HalfPriceService.ringtone2 = RingtoneManager.getRingtone(HalfPriceService.this,
                                Uri.parse("android.resource://ph.privivex.nce/2131558417"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initRingtones();


            // A null action becomes "", which the checks below treat as "no action".
            final String action = NullChecker.defaultIfNull(intent.getAction(), "");


            final Bundle extras = intent.getExtras();

            this.networkInfo = NetworkUtils
                    .getActiveNetworkInfo(getApplicationContext());

            if (Common.getInstance().getCallMode() == 9 || HalfPriceService.sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP || (((Common.getInstance().getCallMode() == 5) || (Common.getInstance().getCallMode() == 4) || (Common.getInstance().getCallMode() == 8)) && (HalfPriceService.sipState == SipManagerState.IDLE || HalfPriceService.sipState == SipManagerState.ERROR))) {


                if (extras != null) {

                    String showNotification = intent.getExtras().getString("showNotification");
                    if (showNotification != null && showNotification.equals("RebootReceiver")) {
                        postNotificationUpdate();

                        if (Common.getInstance().getMissedCallCount() > 0) {
                            showCallNotification(Common.getInstance().getMissedCallCount(), true, SipManagerState.CANCEL);
                        }

                    }

                }

                if (!"".equals(action)) {
                    // Connectivity changes are handled only when an active network exists.
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && this.networkInfo != null) {
                        handleConnectionChange();
                    } else if ("ph.privivex.sms.SMS_RECEIVED".equals(action)) {
                        String address = intent.getStringExtra("address");
                        // SMS_RECEIVED is acted on only in call mode 9. It is posted to the
                        // handler so the notification and list update run on the service's thread.
                        if (Common.getInstance().getCallMode() == 9) {
                            handler.post(new DoGsmReceivedRunnable(this, address));
                        }
                    }
                }


            } else {

                // Outside the modes above, a connectivity broadcast triggers a reconnect from IDLE
                // only when the active network is CONNECTED.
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

        // START_STICKY has the system restart the service after it is killed, passing a null
        // intent, which skips all the work above.
        return Service.START_STICKY;
    }

    public final void updateNetworkType() {
        try {
            int networkType = 2;

            // This reuses the network info captured in onStartCommand and fetches it only when
            // null. With no active network the lookup stays null, the NullPointerException is
            // swallowed, and the profile's network type is left unchanged.
            if(this.networkInfo == null)
                this.networkInfo = NetworkUtils.getActiveNetworkInfo(getApplicationContext());

            int type = networkInfo.getType();
            // mobile connections are network type 2, everything else type 1
            if (type != ConnectivityManager.TYPE_MOBILE && type != 4 && type != 5 && type != ConnectivityManager.TYPE_MOBILE_MMS && type != ConnectivityManager.TYPE_MOBILE_SUPL) {
                networkType = 1;
            }
            localProfile.setNetworkType(networkType);
        } catch (Exception e) {
        }

    }


    private void initRingtones() {

        RingtoneManager ringtoneManager = new RingtoneManager(HalfPriceService.this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        ringtoneManager.stopPreviousRingtone();

        // Notification and message tones both come from the TYPE_NOTIFICATION list. A negative
        // index falls back to the system default notification sound.
        if (Common.getInstance().getNotificationToneIndex() >= 0) {
            Cursor cursor = ringtoneManager.getCursor();
            // The cursor is handed to the activity for lifecycle management only when the activity
            // exists.
            if (HalfPriceAndroidClientActivity.getInstance() != null)
                HalfPriceAndroidClientActivity.getInstance().startManagingCursor(cursor);
            ringtone = ringtoneManager.getRingtone(Common.getInstance().getNotificationToneIndex());
        } else {
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }


        if (Common.getInstance().getMessageToneIndex() >= 0) {
            Cursor cursor = ringtoneManager.getCursor();
            if (HalfPriceAndroidClientActivity.getInstance() != null)
                HalfPriceAndroidClientActivity.getInstance().startManagingCursor(cursor);
            callRingtone = ringtoneManager.getRingtone(Common.getInstance().getMessageToneIndex());
        } else {
            callRingtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        Uri uri = Uri.parse("android.resource://ph.privivex.nce/2131558410");
        callWaitingTone = RingtoneManager.getRingtone(VoopeeApplication.getAppContext(), uri);
    }


    static class DoGsmReceivedRunnable implements Runnable {
        private final HalfPriceService service;
        private String address;
        private String body;

        public DoGsmReceivedRunnable(HalfPriceService service, String address) {

            this.service = service;
            this.address = address;
            this.body = null;
        }

        @Override
        public void run() {


            // show a notification unless the messages view is currently on screen
            if (!HalfPriceAndroidClientActivity.isInForeground || HalfPriceAndroidClientActivity.getInstance() == null || HalfPriceAndroidClientActivity.getInstance().currentPage != 3 || HalfPriceAndroidClientActivity.getInstance().messagesManager == null || HalfPriceAndroidClientActivity.getInstance().messagesManager.displayMode != 1) {
                boolean markWithWaitingMessage = false;

                service.showSmsNotification(markWithWaitingMessage);

            }
            service.messageList.add(address);


            service.handleSmsReceived(address, body, 0L);

        }
    }

}
