package ph.privivex.nce.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privivex.rtp.RtpStreamReceiver;
import com.privivex.rtp.util.NCEAudioManagerUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipSession;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;

/**
 * The in-call screen. It shows the other party and the call's progress, hosts the in-call menus
 * (options, keypad, audio effects) and the end screen, and turns the service's SIP states
 * (restoreCallState) into what is shown. Accept, decline and hang-up go to the SIP layer.
 */
public class CallScreenActivity extends NCEBaseActivity implements CallMenuOptions.OnAudioEffectListener,
        SoundPool.OnLoadCompleteListener, View.OnClickListener {
    private static final String TAG = CallScreenActivity.class.getSimpleName();

    public static final int CALL_STATE_IDLE = 0;
    public static final int CALL_STATE_INCOMING = 1;
    public static final int CALL_STATE_CALLING = 2;
    public static final int CALL_STATE_RINGING = 3;
    public static final int CALL_STATE_ANSWERED = 4;
    public static final int CALL_STATE_HOLD = 5;
    public static final int CALL_STATE_HOLDING = 6;
    public static final int CALL_STATE_RETRIEVING = 7;
    public static final int CALL_STATE_ENDED = 8;

    private static final long SETUP_TIMEOUT_MS = 35000L;
    private static final long RTP_STALL_MS = 10000L;

    public static CallScreenActivity instance = null;
    /** A call is under way (set by the service before the screen is up, cleared at the end). */
    public static volatile boolean isActive = false;
    /** The screen is in the foreground. */
    public static volatile boolean isVisible = false;
    public static volatile boolean isCallerInfoSet = false;
    /** A re-registration is owed once the call is over (SBC in use during the call). */
    public static volatile boolean sbcPending = false;
    public static volatile int callState = CALL_STATE_IDLE;
    /** The GSM phone state (TelephonyManager.CALL_STATE_*) while a SIP call is on. */
    public static volatile int currentPosition = 0;
    public static HalfPriceService halfPriceService = null;
    public static MediaPlayer ringtonePlayer = null;

    private static CharSequence contactDisplayName = "";
    private static CountDownTimer setupCountDown = null;
    private static Timer inviteResponseTimer = null;

    public CallMenuOptions menuOptions;
    public CallMenuDialpad dialpadMenu;
    public CallMenuAudioEffect audioEffectMenu;
    public SoundPool soundPool;
    public ViewGroup contentFrame;
    public View fragmentContainer;
    public View endScreenContainer;
    public View callLayout;
    public TextView timerView;
    public TextView statusView;
    public TextView contactNameView;
    public TextView callStatusView;
    public int pendingCount = 0;

    private TextView numberView;
    private ImageView photoView;
    private ImageView speakerView;
    private View incomingControls;
    private View callControls;
    private FirebaseAnalytics analytics;
    private Bitmap callerPhoto;
    /** The number of the call on the screen; kept while the screen is away, cleared when it closes. */
    private static String contactNumber;
    private boolean endScreenShown = false;
    private boolean dialpadShown = false;

    /** Closes the screen once the end screen has been shown for its delay (arg1 0). */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == 0) {
                closeCallScreen();
            }
        }
    };

    public static CallScreenActivity getInstance() {
        return instance;
    }

    public static HalfPriceService getHalfPriceService() {
        if (halfPriceService == null && SipManager.getInstance() != null) {
            halfPriceService = SipManager.getInstance().getHalfPriceService();
        }
        return halfPriceService;
    }

    public static CharSequence getContactDisplayName() {
        return contactDisplayName;
    }

    /** Stops the call set-up countdown (no answer to the connecting screen in time). */
    public static synchronized void cancelCountDown() {
        if (setupCountDown != null) {
            setupCountDown.cancel();
            setupCountDown = null;
        }
    }

    /** Stops the wait for the callee's first answer. */
    public static synchronized void cancelInviteResponseTimer() {
        if (inviteResponseTimer != null) {
            inviteResponseTimer.cancel();
            inviteResponseTimer = null;
        }
    }

    public static void stopRingtonePlayer() {
        MediaPlayer player = ringtonePlayer;
        ringtonePlayer = null;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, "ringtone", e);
            }
        }
    }

    public static void stopTones() {
        HalfPriceService service = getHalfPriceService();
        if (service != null && service.toneGenerator != null) {
            service.toneGenerator.stopTone();
        }
    }

    /** Back to the normal audio mode once the call is over. */
    public static void setAudioMode() {
        NCEAudioManagerUtil.setAudioMode(AudioManager.MODE_NORMAL);
    }

    // ------------------------------------------------------------------------------------------
    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        isActive = true;
        getHalfPriceService();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call_screen);

        contentFrame = (ViewGroup) findViewById(R.id.callScreenContent);
        endScreenContainer = findViewById(R.id.callScreenEndContainer);
        callLayout = findViewById(R.id.callScreenEndLayout);
        fragmentContainer = findViewById(R.id.callScreenFragments);
        timerView = (TextView) findViewById(R.id.callScreenTimer);
        statusView = (TextView) findViewById(R.id.callScreenStatus);
        contactNameView = (TextView) findViewById(R.id.callScreenName);
        callStatusView = (TextView) findViewById(R.id.callScreenCallStatus);
        numberView = (TextView) findViewById(R.id.callScreenNumber);
        photoView = (ImageView) findViewById(R.id.callScreenPhoto);
        speakerView = (ImageView) findViewById(R.id.callScreenSpeaker);
        incomingControls = findViewById(R.id.callScreenIncomingControls);
        callControls = findViewById(R.id.callScreenCallControls);
        findViewById(R.id.callScreenAccept).setOnClickListener(this);
        findViewById(R.id.callScreenDecline).setOnClickListener(this);
        findViewById(R.id.callScreenEndCall).setOnClickListener(this);
        findViewById(R.id.callScreenDialpad).setOnClickListener(this);
        speakerView.setOnClickListener(this);

        menuOptions = new CallMenuOptions();
        dialpadMenu = new CallMenuDialpad();
        audioEffectMenu = new CallMenuAudioEffect();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.callScreenFragments, menuOptions)
                .commitAllowingStateLoss();

        CallEndScreen.subtitleShown = false;
        applyIntent(getIntent());
        // the call may have moved on (ringing, answered, ended) while the screen was starting
        SipManagerState current = HalfPriceService.getSipState();
        if ((callState == CALL_STATE_CALLING || callState == CALL_STATE_INCOMING)
                && current != getIntent().getSerializableExtra("sip state")) {
            applyState(Constants.CALL_TYPES.SIP, current);
        }
        // the call's notification (accept and decline while it rings) needs this screen
        if (getHalfPriceService() != null) {
            halfPriceService.showCallNotification(0, false, SipManagerState.READY);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        updateSpeakerIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (instance == this) {
            instance = null;
            isVisible = false;
            if (callState == CALL_STATE_ENDED || callState == CALL_STATE_IDLE) {
                isActive = false;
                contactNumber = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // the call goes on; the screen only moves to the back
        moveTaskToBack(true);
    }

    private void applyIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String number = extras.getString("contact number");
        CharSequence name = extras.getCharSequence("contact name");
        if (number != null) {
            if (contactNumber != null && !contactNumber.equals(number) && callState == CALL_STATE_ENDED) {
                // a new call on the screen that showed the last one
                resetScreen();
            }
            contactNumber = number;
        }
        if (callState == CALL_STATE_ENDED && extras.getSerializable("sip state") == SipManagerState.INCOMING) {
            resetScreen();
        }
        setContactName(!TextUtils.isEmpty(name) ? name : ContactCache.getDisplayName(contactNumber));
        loadCallerPhoto(extras.getString("contact_photo_id"));
        applyState(extras.getSerializable("call type"), extras.getSerializable("sip state"));
    }

    private void resetScreen() {
        endScreenShown = false;
        CallEndScreen.subtitleShown = false;
        uiHandler.removeCallbacksAndMessages(null);
        callLayout.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        contentFrame.bringChildToFront(findViewById(R.id.callScreenMain));
        timerView.setText("");
        statusView.setText("");
        callState = CALL_STATE_IDLE;
        isActive = true;
    }

    // ------------------------------------------------------------------------------------------
    // state

    /** The service's view of the call; may be called from any thread. */
    public final void restoreCallState(final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String number = bundle.getString("contact number");
                if (number == null && bundle.getSerializable("contact number") != null) {
                    number = String.valueOf(bundle.getSerializable("contact number"));
                }
                if (number != null && number.length() > 0) {
                    contactNumber = number;
                    numberView.setText(number);
                }
                CharSequence name = bundle.getCharSequence("contact name");
                if (!TextUtils.isEmpty(name)) {
                    setContactName(name);
                }
                applyState(bundle.getSerializable("call type"), bundle.getSerializable("sip state"));
            }
        });
    }

    private void applyState(Serializable callType, Serializable sipState) {
        if (callType == Constants.CALL_TYPES.GSM) {
            return;
        }
        if (!(sipState instanceof SipManagerState)) {
            return;
        }
        SipManagerState state = (SipManagerState) sipState;
        if (endScreenShown && state != SipManagerState.INCOMING && state != SipManagerState.CONNECTING
                && state != SipManagerState.CALLING) {
            return;
        }
        switch (state) {
            case CONNECTING:
                callState = CALL_STATE_CALLING;
                showCallControls();
                callStatusView.setText(R.string.callscreen_connecting);
                startSetupCountDown();
                break;
            case CALLING:
                cancelCountDown();
                callState = CALL_STATE_CALLING;
                showCallControls();
                callStatusView.setText(R.string.callscreen_calling);
                startInviteResponseTimer();
                break;
            case RINGING:
            case SESSION_PROGRESS:
                cancelInviteResponseTimer();
                callState = CALL_STATE_RINGING;
                showCallControls();
                callStatusView.setText(R.string.callscreen_ringing);
                break;
            case INCOMING:
                callState = CALL_STATE_INCOMING;
                incomingControls.setVisibility(View.VISIBLE);
                callControls.setVisibility(View.GONE);
                menuOptions.showCallFrame();
                callStatusView.setText(R.string.callscreen_incoming);
                startRingtone();
                break;
            case ANSWERED:
            case ESTABLISHED:
                onEstablished();
                timerView.setText(formatDuration(HalfPriceService.retryCount));
                break;
            case HOLD:
                callState = CALL_STATE_HOLD;
                showHeld(true);
                callStatusView.setText(R.string.callscreen_on_hold);
                timerView.setText(formatDuration(HalfPriceService.retryCount));
                break;
            case HOLDING:
                callState = CALL_STATE_HOLDING;
                callStatusView.setText(R.string.callscreen_holding);
                break;
            case RETRIEVING:
                callState = CALL_STATE_RETRIEVING;
                callStatusView.setText(R.string.callscreen_resuming);
                break;
            case REGISTERING:
            case UNREGISTERING:
                callStatusView.setText(R.string.callscreen_reconnecting);
                break;
            case BYE:
                logEndedCall();
                showEndScreen(getString(R.string.callscreen_call_ended), formatDuration(HalfPriceService.retryCount),
                        CallEndScreen.Tone.END_TONE);
                break;
            case CANCEL:
                // an incoming call the caller cancelled before it was answered is a missed call
                if (SipManager.isBParty && SipManager.cancelCallReceived) {
                    logMissedCall();
                }
                showEndScreen(getString(R.string.callscreen_call_cancelled), "", CallEndScreen.Tone.END_TONE);
                break;
            case DECLINED:
                showEndScreen(getString(R.string.callscreen_call_declined), serverAnswer(), CallEndScreen.Tone.BUSY_TONE);
                break;
            case BUSY:
                showEndScreen(getString(R.string.callscreen_busy), serverAnswer(), CallEndScreen.Tone.BUSY_TONE);
                break;
            case UNREACHABLE:
                showEndScreen(getString(R.string.callscreen_unreachable), serverAnswer(), CallEndScreen.Tone.UNREACHABLE_TONE);
                break;
            case INVALID:
                showEndScreen(getString(R.string.callscreen_invalid), serverAnswer(), CallEndScreen.Tone.UNREACHABLE_TONE);
                break;
            case PAYMENT_REQUIRED:
                showEndScreen(getString(R.string.callscreen_payment_required), serverAnswer(), CallEndScreen.Tone.END_TONE);
                break;
            case ERROR:
                showEndScreen(getString(R.string.callscreen_call_failed), serverAnswer(), CallEndScreen.Tone.END_TONE);
                break;
            default:
                break;
        }
    }

    /** The ended call goes into the recents. */
    private void logEndedCall() {
        SipManager sipManager = SipManager.getInstance();
        SipSession session = sipManager != null ? sipManager.getCurrentSession() : null;
        HalfPriceService service = getHalfPriceService();
        if (session != null && service != null) {
            service.addCallLog(SipManagerState.BYE, session.isIncoming(), session.getCallerNumber(),
                    HalfPriceService.retryCount);
        }
    }

    /**
     * Logs the cancelled incoming call as missed, counts it with its caller and posts the
     * missed-call notification.
     */
    private void logMissedCall() {
        SipSession session = SipManager.getInstance().getCurrentSession();
        String number = session != null ? session.getCallerNumber() : null;
        HalfPriceService service = getHalfPriceService();
        if (TextUtils.isEmpty(number) || service == null) {
            return;
        }
        service.addCallLog(SipManagerState.CANCEL, true, number, 0);
        Common.getInstance().setMissedCallCount(Common.getInstance().getMissedCallCount() + 1);
        Common.getInstance().setLastMissedCallNumber(number);
        Common.getInstance().setLastMissedCaller(number);
        if (!PeopleManager.pendingNumbers.contains(number)) {
            PeopleManager.pendingNumbers.add(number);
            PeopleManager.displayNames.add(ContactManager.getDisplayName(number));
        }
        service.showCallNotification(Common.getInstance().getMissedCallCount(), true, SipManagerState.CANCEL);
    }

    /** The server's own words for how the call ended ("404 Not Found"). */
    private static String serverAnswer() {
        SipManager sipManager = SipManager.getInstance();
        if (sipManager == null || sipManager.getLastResponseCode() == 0) {
            return "";
        }
        return sipManager.getLastResponseCode() + " " + sipManager.getLastResponseReason();
    }

    private void showCallControls() {
        incomingControls.setVisibility(View.GONE);
        callControls.setVisibility(View.VISIBLE);
    }

    public final void onEstablished() {
        cancelCountDown();
        cancelInviteResponseTimer();
        stopRingtonePlayer();
        callState = CALL_STATE_ANSWERED;
        showCallControls();
        callStatusView.setText("");
        if (menuOptions != null) {
            menuOptions.enableButtons();
            menuOptions.showCallFrame();
        }
        showHeld(false);
    }

    /** The hold button shows whether the call is held, so a tap on a held call resumes it. */
    private void showHeld(boolean held) {
        CallMenuOptions.onHold = held;
        if (menuOptions != null && menuOptions.holdButton != null) {
            menuOptions.holdButton.setSelected(held);
        }
    }

    private void showEndScreen(String headline, String subtitle, CallEndScreen.Tone tone) {
        if (endScreenShown) {
            return;
        }
        endScreenShown = true;
        callState = CALL_STATE_ENDED;
        isActive = false;
        if (getHalfPriceService() != null) {
            halfPriceService.cancelCallNotification();
        }
        cancelCountDown();
        cancelInviteResponseTimer();
        incomingControls.setVisibility(View.GONE);
        callControls.setVisibility(View.GONE);
        callStatusView.setText("");
        CallEndScreen.Builder builder = new CallEndScreen.Builder(this);
        builder.headline = headline;
        builder.subtitle = subtitle;
        builder.tone = tone;
        builder.delayMillis = 2000;
        builder.show();
    }

    private void closeCallScreen() {
        isActive = false;
        callState = CALL_STATE_IDLE;
        HalfPriceService service = getHalfPriceService();
        if (sbcPending && service != null) {
            sbcPending = false;
            service.reRegister(true);
        }
        finish();
    }

    private void startSetupCountDown() {
        cancelCountDown();
        synchronized (CallScreenActivity.class) {
            setupCountDown = new CountDownTimer(SETUP_TIMEOUT_MS, SETUP_TIMEOUT_MS) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (callState == CALL_STATE_CALLING) {
                        endCall();
                    }
                }
            };
            setupCountDown.start();
        }
    }

    private void startInviteResponseTimer() {
        cancelInviteResponseTimer();
        long extension = SipManager.getInstance() != null ? SipManager.getInstance().getExtendedCallSetupTimer() : 0;
        synchronized (CallScreenActivity.class) {
            inviteResponseTimer = new Timer("InviteResponseTimer", true);
            inviteResponseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (callState == CALL_STATE_CALLING) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                endCall();
                            }
                        });
                    }
                }
            }, SETUP_TIMEOUT_MS + extension);
        }
    }

    private void startRingtone() {
        if (ringtonePlayer != null) {
            return;
        }
        try {
            // the ringtone picked in Sounds or at sign-up, as the service reads it: 0 the app's own
            // tone, n the phone's ringtone n - 1
            Uri uri = Uri.parse("android.resource://ph.privivex.nce/2131558417");
            if (Common.getInstance().getRingtoneIndex() > 0) {
                RingtoneManager ringtones = new RingtoneManager(this);
                ringtones.setType(RingtoneManager.TYPE_RINGTONE);
                ringtones.getCursor();
                uri = ringtones.getRingtoneUri(Common.getInstance().getRingtoneIndex() - 1);
            }
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(this, uri);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            player.prepare();
            player.start();
            ringtonePlayer = player;
        } catch (Exception e) {
            Log.d(TAG, "no ringtone: " + e.getMessage());
        }
    }

    private static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return (hours > 0 ? (hours < 10 ? "0" : "") + hours + ":" : "")
                + (minutes < 10 ? "0" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs;
    }

    // ------------------------------------------------------------------------------------------
    // actions

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.callScreenAccept) {
            acceptCall();
        } else if (id == R.id.callScreenDecline) {
            declineCall();
        } else if (id == R.id.callScreenEndCall) {
            endCall();
        } else if (id == R.id.callScreenDialpad) {
            toggleDialpad();
        } else if (id == R.id.callScreenSpeaker) {
            menuOptions.onClick(menuOptions.speakerButton);
        }
    }

    /** Answers the incoming call. */
    public final void acceptCall() {
        stopRingtonePlayer();
        if (callState != CALL_STATE_INCOMING) {
            return;
        }
        if (!HalfPriceService.acceptIncomingCall()) {
            showEndScreen(getString(R.string.callscreen_call_failed), serverAnswer(), CallEndScreen.Tone.END_TONE);
        }
    }

    /** Turns the incoming call down (603 Decline). */
    public final void declineCall() {
        stopRingtonePlayer();
        SipManager sipManager = SipManager.getInstance();
        try {
            if (sipManager != null && sipManager.getCurrentSession() != null) {
                sipManager.declineCall();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "declineCall", e);
        }
        showEndScreen(getString(R.string.callscreen_call_declined), "", CallEndScreen.Tone.END_TONE);
    }

    /** Hangs up: BYE when connected, CANCEL while calling, decline while ringing. */
    public final void endCall() {
        stopRingtonePlayer();
        if (callState == CALL_STATE_INCOMING) {
            declineCall();
            return;
        }
        SipManager sipManager = SipManager.getInstance();
        SipSession session = sipManager != null ? sipManager.getCurrentSession() : null;
        if (session == null || session.isTerminated()) {
            showEndScreen(getString(R.string.callscreen_call_ended), "", CallEndScreen.Tone.END_TONE);
            return;
        }
        HalfPriceService.cancelCall();
    }

    private void toggleDialpad() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.callScreenFragments, dialpadShown ? menuOptions : dialpadMenu);
        transaction.commitAllowingStateLoss();
        dialpadShown = !dialpadShown;
    }

    /** The options menu's debug button: shows or hides the audio effect menu. */
    @Override
    public void onAudioEffectClicked() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (audioEffectMenu.isAdded()) {
            transaction.remove(audioEffectMenu);
        } else {
            transaction.add(R.id.callScreenFragments, audioEffectMenu);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        if (status == 0) {
            pool.play(sampleId, 1f, 1f, 1, 0, 1f);
        }
    }

    public final void updateSpeakerIcon() {
        if (speakerView != null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            speakerView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    /** Notes on the screen when the other party's audio has stopped arriving. */
    public final void checkRtpStall() {
        SipManager sipManager = SipManager.getInstance();
        RtpStreamReceiver receiver = sipManager != null ? sipManager.getRtpReceiver() : null;
        if (receiver == null || callState != CALL_STATE_ANSWERED) {
            return;
        }
        long last = receiver.getLastPacketTime();
        final boolean stalled = last != 0 && System.currentTimeMillis() - last > RTP_STALL_MS;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callStatusView.setText(stalled ? getString(R.string.callscreen_poor_connection) : "");
            }
        });
    }

    /** Shows the caller's name again from the contacts (they changed). */
    public final void updateContactDisplay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContactName(ContactCache.getDisplayName(contactNumber));
                isCallerInfoSet = true;
            }
        });
    }

    private void setContactName(CharSequence name) {
        contactDisplayName = name != null ? name : "";
        contactNameView.setText(contactDisplayName);
        numberView.setText(contactNumber != null ? contactNumber : "");
        isCallerInfoSet = true;
    }

    private void loadCallerPhoto(String photoId) {
        callerPhoto = null;
        if (photoId != null && !"-1".equals(photoId)) {
            try {
                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        Uri.parse(photoId));
                if (stream != null) {
                    callerPhoto = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "no photo: " + e.getMessage());
            }
        }
        if (callerPhoto != null) {
            photoView.setImageBitmap(callerPhoto);
        }
    }

    public static String getContactNumber() {
        return contactNumber;
    }

    public final Bitmap getCallerPhoto() {
        return callerPhoto;
    }

    public final FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }
}
