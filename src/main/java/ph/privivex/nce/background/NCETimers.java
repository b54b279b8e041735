/*
 * Drives the app's one-shot AlarmManager timers and handles every one of their broadcasts in a
 * single receiver. The constructor builds a PendingIntent per custom action, registers the
 * receiver on the HalfPriceService context for thirteen of those actions, and then starts the
 * muted-thread check. The schedule and cancel methods arm or disarm these alarms, and each
 * schedule method cancels before setting, so rescheduling moves the deadline instead of adding a
 * second alarm. When an alarm fires, the receiver first handles app-level actions (contact sync,
 * mood, photo and presence timeouts, unmute checks, update prompts) behind an account-status gate.
 * It then handles network-level actions (SIP, SBC, STUN, keepalive and connection timeouts) by
 * re-registering, or it unregisters when no network is connected. State that other classes share
 * lives in static fields such as the SIP watchdog interval and the STUN watchdog flag.
 */
package ph.privivex.nce.background;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.contacts.NewGroupFragment;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.softwareupdate.SoftwareUpdateDialog;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * Singleton: start builds the instance and getInstance returns it, so getInstance yields null
 * until start has run. Each start call builds a fresh set of PendingIntents and registers another
 * receiver.
 */
public class NCETimers {
    private static final String TAG = NCETimers.class.getSimpleName();
    private static NCETimers instance = null;
    /**
     * Static, so the context passed to the most recent start is the one the receiver uses for
     * dialogs, network checks and launching the update screen.
     */
    static Context context;

    /**
     * Looked up once here. The receiver fetches sipManager and halfPriceService again if either is
     * null when a broadcast arrives on a connected network.
     */
    public SipManager sipManager;
    private HalfPriceService halfPriceService;
    /**
     * May be null at construction. The receiver's unmute branch retries the lookup before using
     * it.
     */
    private HalfPriceAndroidClientActivity activity;

    //Alarm Intent
    private PendingIntent stunWatchDogIntent;
    private PendingIntent sipWatchDogIntent;
    private PendingIntent reregisterIntent;
    private PendingIntent signupUdpPingIntent;
    private PendingIntent tcpKeepaliveIntent;
    public PendingIntent socketClosedIntent;
    public PendingIntent syncContactsIntent;
    private PendingIntent moodTimeoutIntent;
    private PendingIntent photoTimeoutIntent;
    public PendingIntent presenceTimeoutIntent;
    public PendingIntent foregroundTimeoutIntent;
    private PendingIntent unmuteCheckIntent;
    private PendingIntent softwareUpdateIntent;
    public PendingIntent connectionFailedIntent;

    public AlarmManager alarmManager;

    /**
     * Holds the receiver that is registered on halfPriceService at the end of the constructor.
     */
    BroadcastReceiver receiver;

    //SIP Alarm timeout and backoff
    public static long sipWatchDogInterval = 2500;
    /**
     * True from scheduleStunWatchDog until cancelStunWatchDog runs or the STUN alarm fires and
     * clears it.
     */
    public static boolean stunWatchDogActive = false;
    /**
     * Set when a SIP registration alarm fires. The next scheduleSipWatchDog call consumes it to
     * change the interval, and stopSipWatchDog clears it.
     */
    private static boolean sipBackoffPending = false;
    /**
     * Milliseconds. A value of 0 is replaced with the 38000 ms default the next time the watchdog
     * is scheduled.
     */
    private static int stunWatchDogTimeout = 38000;

    private NCETimers(Context context) {
        NCETimers.context = context;
        sipManager = SipManager.getInstance();
        halfPriceService = sipManager.getHalfPriceService();
        activity = HalfPriceAndroidClientActivity.getInstance();
        // Every PendingIntent here uses request code 0 and no flags. They stay distinct because
        // each wraps a different action, so cancelling one alarm leaves the others armed.
        stunWatchDogIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.stunalarm"), 0);
        sipWatchDogIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.registeralarm"), 0);
        reregisterIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.registeralarmsbc"), 0);
        signupUdpPingIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.signupudpping"), 0);
        tcpKeepaliveIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.tcp.keepalive"), 0);
        socketClosedIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.socket.closed"), 0);
        syncContactsIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.synccontactstodb"), 0);
        moodTimeoutIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.mood.timeout"), 0);
        photoTimeoutIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.photo.timeout"), 0);
        presenceTimeoutIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.publish.presence.timeout"), 0);
        foregroundTimeoutIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.foreground.timeout"), 0);
        unmuteCheckIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.unmute.checker"), 0);
        softwareUpdateIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.software.update"), 0);
        connectionFailedIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.connection.receiver.failed"), 0);
        // ELAPSED_REALTIME_WAKEUP alarms set through this manager count time since boot and wake
        // the device. Each method checks the manager for null before using it.
        alarmManager = (AlarmManager) VoopeeApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // Resets presence state and resubscribes once the app is back on screen
        final Runnable foregroundRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing unless flagG is set when it runs, which is about 20 ms after the
                // foreground timeout broadcast posts it.
                if (HalfPriceAndroidClientActivity.flagG) {
                    // Clearing pending presences, subscribe flags and the last presence before
                    // scheduleSubscribe means the resubscribe starts from an empty presence state.
                    if (NCEPresenceSync.pendingPresences != null)
                        NCEPresenceSync.pendingPresences.clear();

                    if (NCEPresenceSync.pendingSubscribeFlags != null)
                        NCEPresenceSync.pendingSubscribeFlags.clear();

                    NCEPresenceSync.lastPresence = "";

                    cancelForegroundTimeout();

                    ContactsContentObserver.updatePending = false;
                    HalfPriceService.contactsChanged = false;

                    halfPriceService.scheduleSubscribe();
                }
            }
        };

        // Handles each alarm broadcast in two stages. App-level actions run under the account gate
        // below. Then, for every action, a network check either re-registers for the SIP-related
        // actions or unregisters when the network is down.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent) {

                // Together these terms reduce to: logged in, user status not 1, and account status
                // neither 3 nor 4. A broadcast that fails this gate still reaches the network
                // stage after this block.
                if (Common.getInstance().getLoginStatus() != 0 && (Common.getInstance().getAccountStatus() != 3 || Common.getInstance().getUserStatus() == 1) && Common.getInstance().getUserStatus() != 1 && Common.getInstance().getAccountStatus() != 4) {

                    if (intent.getAction().equals("ph.privivex.nce.synccontactstodb")) {
                        // Contact sync runs only while flagG is clear.
                        if (!HalfPriceAndroidClientActivity.flagG) {
                            try {
                                ContactManager contactManager = null;
                                contactManager = ContactManager.getInstance();
                                new StringBuilder("hmTempPairNumbersByContactId size ").append(contactManager.hmTempPairNumbersByContactId.size());
                                // Needs both a sync request and at least one pending number pair.
                                // Any existing sync thread is interrupted and its reference is
                                // replaced by a new UpdateContactCache thread.
                                if (ContactManager.isSyncNeeded() && contactManager.hmTempPairNumbersByContactId.size() > 0) {
                                    try {
                                        if (ContactManager.syncThread != null)
                                            ContactManager.syncThread.interrupt();
                                        ContactManager.syncThread = null;
                                        ContactManager.syncThread = new Thread(contactManager.new UpdateContactCache(), "SyncContactsToDBThread");
                                        // The new thread starts only when the activity exists and
                                        // READ_CONTACTS is granted. Otherwise it stays stored but
                                        // unstarted until the next sync alarm replaces it.
                                        if (HalfPriceAndroidClientActivity.getInstance() != null) {
                                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_CONTACTS)) {
                                                ContactManager.syncThread.start();
                                            }
                                        }
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.mood.timeout")) {
                        // Disarmed first, so the mood timeout ends whatever happens in the checks
                        // below, which may throw.
                        cancelMoodTimeout();
                        try {
                            // The dialog appears only if the activity is not finishing, Common
                            // reports offline and flagG is set, and mood is then marked unsynced.
                            // Any other outcome marks it synced. A null activity instance throws
                            // here; the catch prints it and leaves the flag unchanged.
                            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing() && !Common.getInstance().isOnline() && HalfPriceAndroidClientActivity.flagG) {
                                new GenericMaterialDialog(context)
                                        .setDialogType(17)
                                        .setPositiveText(VoopeeApplication.getAppContext().getString(2131624907).toUpperCase())
                                        .setNegativeTextRes(2131624110)
                                        .setTitle(VoopeeApplication.getAppContext().getString(2131625402))
                                        .setMessage(VoopeeApplication.getAppContext().getString(2131624381))
                                        .show();

                                Common.getInstance().setMoodSynced(false);
                            } else {
                                Common.getInstance().setMoodSynced(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.photo.timeout")) {
                        new StringBuilder("on Screen :: ").append(HalfPriceAndroidClientActivity.flagG);
                        cancelPhotoTimeout();
                        try {
                            // Shows the error dialog and marks the photo unsynced only when an
                            // upload is still pending and no group photo upload is flagged.
                            // Otherwise the photo is marked synced only if neither the profile
                            // photo nor its thumbnail file exists, and it is left unchanged if
                            // either file exists.
                            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing() && HalfPriceAndroidClientActivity.flagG && Common.getInstance().isPhotoUploadPending() && !NewGroupFragment.uploadPhoto) {
                                new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                        .setDialogType(18)
                                        .setPositiveText(VoopeeApplication.getAppContext().getString(2131624907).toUpperCase())
                                        .setNegativeTextRes(2131624110)
                                        .setTitle("Something Wrong")
                                        .setMessage(VoopeeApplication.getAppContext().getString(2131624386))
                                        .show();

                                Common.getInstance().setPhotoSynced(false);
                            } else if (!NCEFileUtility.getProfilePhotoFile(true).exists() && !NCEFileUtility.getProfileThumbFile(true).exists()) {
                                Common.getInstance().setPhotoSynced(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.publish.presence.timeout")) {
                        // Disarmed first. The retry dialog then appears whenever the activity is
                        // not finishing, with its message chosen by Common.isOnline.
                        cancelPresenceTimeout();
                        try {
                            if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                                new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                        .setDialogType(19)
                                        .setPositiveText(VoopeeApplication.getAppContext().getString(2131624907).toUpperCase())
                                        .setNegativeTextRes(2131624110)
                                        .setTitle(VoopeeApplication.getAppContext().getString(2131625361))
                                        .setMessage(Common.getInstance().isOnline() ? "Failed to go online. Try again?" : "Failed to go offline. Try again?")
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.unmute.checker")) {

                        try {
                            int unmuteCount = NCEMessageServiceImpl.getInstance().getMutedThreadCount();
                            // Order matters here. cancelUnmuteCheck nulls unmuteCheckIntent, which
                            // lets processUnmuteCheck(false) recreate it and arm the next 60 s
                            // check. If the field were still set, scheduleUnmuteCheck(false) would
                            // skip arming. If no thread is still muted, no new check is armed.
                            cancelUnmuteCheck();
                            processUnmuteCheck(false);
                            if (activity == null)
                                activity = HalfPriceAndroidClientActivity.getInstance();

                            if (unmuteCount > 0 && activity != null) {

                                // Refreshes the open conversation only on page 3 with a
                                // conversation view and thread present, and only when the thread's
                                // mute-until value is now 0 and it has a non-empty group id.
                                // mutedUntil is then cleared and the header redrawn to match the
                                // stored value.
                                if (activity.currentPage == 3) {
                                    if (activity.messagesManager != null) {
                                        MessagesManager messages = activity.messagesManager;
                                        SMSDetailsView smsDetailsView = messages.smsDetailsView;
                                        if (smsDetailsView != null) {
                                            if (smsDetailsView.messageThread != null) {
                                                if (NCEMessageServiceImpl.getInstance().getMuteUntil(smsDetailsView.getCurrentAddress2(), smsDetailsView.getCurrentGroupId2()) == 0l &&
                                                        !TextUtils.isEmpty(smsDetailsView.getCurrentGroupId2())) {

                                                    smsDetailsView.messageThread.mutedUntil = 0;
                                                    smsDetailsView.updateHeader();

                                                    // In messages state 10 the conversation is reopened.
                                                    // If the thread has no subject, it falls back to one
                                                    // of two string resources, chosen by whether the
                                                    // thread type is 0.
                                                    if (messages.state == 10) {
                                                        String[] destination = smsDetailsView.getRecipientAddresses();
                                                        String msisdn = smsDetailsView.getCurrentAddress2();
                                                        boolean isSpeedMessage = smsDetailsView.messageThread != null && smsDetailsView.messageThread.threadType == 0;
                                                        String subject = smsDetailsView.messageThread.subject != null ? smsDetailsView.messageThread.subject.toString() : (isSpeedMessage ? context.getString(2131625211) : context.getString(2131625405));
                                                        messages.openConversation(destination, subject, msisdn,
                                                                isSpeedMessage, 0L);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.software.update")) {
                        // Rescheduled first, so the six-hour cycle of 21600000 ms continues even
                        // when no prompt is shown.
                        scheduleSoftwareUpdate();

                        new StringBuilder("Version :: ").append(Common.getInstance().getLatestVersion()).append(" - ").append(Common.getInstance().getSkippedVersion());

                        if (NetworkUtils.isNetworkAvailable(context)) {
                            // The update screen opens only when a network is available, the
                            // SoftwareUpdate preference is false or the latest version differs
                            // from the skipped one, and the installed version name differs from
                            // the latest. Example: installed A, latest B, skipped B with the
                            // preference true gives no prompt. With skipped A instead, the prompt
                            // opens.
                            if (!Prefs.getBoolean2("SoftwareUpdate") ||
                                    !Common.getInstance().getLatestVersion().equals(Common.getInstance().getSkippedVersion())) {

                                if (!VoopeeApplication.getAppVersionName().equals(Common.getInstance().getLatestVersion())) {
                                    Intent in = new Intent(context, SoftwareUpdateDialog.class);
                                    // NEW_TASK is needed because the stored context is not
                                    // guaranteed to be an Activity.
                                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(in);
                                }
                            }
                        }
                    }
                }

                // This network stage runs for every broadcast, including the app-level actions
                // handled above and broadcasts that failed the account gate.
                NetworkInfo info = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
                if (info != null) {
                    // pendingCount holds the active network's type here, and the timeout counters
                    // below compare it against 1.
                    halfPriceService.pendingCount = info.getType();
                }

                // When there is no active network or it is not connected, the else branch
                // unregisters for any action unless CallScreenActivity.isActive is set.
                if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    if (sipManager == null) {
                        sipManager = SipManager.getInstance();
                    }

                    if (halfPriceService == null) {
                        halfPriceService = SipManager.getInstance().getHalfPriceService();
                    }

                    // On a socket close with a domain other than SBC_IP, the service re-registers
                    // and returns. When the domain equals SBC_IP, ignoring case, the action
                    // matches no branch below and the broadcast ends there.
                    if (intent.getAction().equals("ph.privivex.nce.socket.closed")) {
                        if (!SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
                            halfPriceService.reRegister(false);
                            return;
                        }
                    }

                    // A network type of 1 is Wi-Fi
                    if (intent.getAction().equals("ph.privivex.nce.registeralarm")) {
                        // Moves to the next registration priority and sets sipBackoffPending, so
                        // the next scheduleSipWatchDog call doubles or resets the interval after
                        // arming.
                        PriorityRegList.setNextPriority();
                        sipBackoffPending = true;
                        // The timeout counters are split by the network type stored above; any
                        // type other than 1 counts as mobile. AppStatistics.increment follows each
                        // counter update.
                        if (halfPriceService.pendingCount == 1) {
                            AppStatistics.sipTimeoutWifi++;
                            AppStatistics.increment();
                        } else {
                            AppStatistics.sipTimeoutMobile++;
                            AppStatistics.increment();
                        }

                        halfPriceService.reRegister(false);

                    } else if (intent.getAction().equals("ph.privivex.nce.registeralarmsbc")) {
                        if (halfPriceService.pendingCount == 1) {
                            AppStatistics.sbcTimeoutWifi++;
                            AppStatistics.increment();
                        } else {
                            AppStatistics.sbcTimeoutMobile++;
                            AppStatistics.increment();
                        }

                        halfPriceService.reRegister(false);

                    } else if (intent.getAction().equals("ph.privivex.nce.stunalarm")) {
                        if (halfPriceService.pendingCount == 1) {
                            AppStatistics.stunTimeoutWifi++;
                            AppStatistics.increment();
                        } else {
                            AppStatistics.stunTimeoutMobile++;
                            AppStatistics.increment();
                        }
                        // Cleared before reRegister(true), so the watchdog reads as inactive while
                        // the re-registration proceeds.
                        stunWatchDogActive = false;
                        halfPriceService.reRegister(true);

                    } else if (intent.getAction().equals("ph.privivex.nce.tcp.keepalive")) {
                        // The state is set to REGISTERING before the forced re-register.
                        sipManager.setStatusChanged(SipManagerState.REGISTERING);
                        halfPriceService.reRegister(true);
                    } else if (intent.getAction().equals("ph.privivex.nce.connection.receiver.failed")) {
                        if (halfPriceService == null)
                            halfPriceService = SipManager.getInstance().getHalfPriceService();

                        // Re-registers only when the SIP state reported by HalfPriceService is not
                        // connected.
                        if (Utils.isConnected(HalfPriceService.getSipState())) {
                            // Already connected, nothing to retry
                        } else {
                            halfPriceService.reRegister(true);
                        }
                    } else if (intent.getAction().equals("ph.privivex.nce.foreground.timeout")) {
                        // Removing any queued run before posting means several foreground
                        // broadcasts within 20 ms lead to a single run of foregroundRunnable.
                        halfPriceService.handler.removeCallbacks(foregroundRunnable);
                        halfPriceService.handler.postDelayed(foregroundRunnable, 20);
                    }
                } else {
                    if (CallScreenActivity.isActive) {
                        return;
                    }

                    halfPriceService.unregister();
                }
            }
        };

        // The filter lists each action the receiver branches on. A new alarm action must be added
        // here as well, or its broadcasts never reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ph.privivex.nce.registeralarm");
        filter.addAction("ph.privivex.nce.registeralarmsbc");
        filter.addAction("ph.privivex.nce.tcp.keepalive");
        filter.addAction("ph.privivex.nce.stunalarm");

        filter.addAction("ph.privivex.nce.synccontactstodb");
        filter.addAction("ph.privivex.nce.mood.timeout");
        filter.addAction("ph.privivex.nce.photo.timeout");
        filter.addAction("ph.privivex.nce.publish.presence.timeout");
        filter.addAction("ph.privivex.nce.foreground.timeout");
        filter.addAction("ph.privivex.nce.socket.closed");
        filter.addAction("ph.privivex.nce.unmute.checker");
        filter.addAction("ph.privivex.nce.software.update");
        filter.addAction("ph.privivex.nce.connection.receiver.failed");
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // send it these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            halfPriceService.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            halfPriceService.registerReceiver(receiver, filter);
        }

        // Arms the first 60 s muted-thread check, or cancels it when no thread is muted. Passing
        // true also refreshes an open conversation whose mute has lapsed.
        processUnmuteCheck(true);
    }

    public static void start(Context context) {
        instance = new NCETimers(context);
    }

    public static NCETimers getInstance() {
        return instance;
    }

    /**
     * Takes effect at the next scheduleStunWatchDog call; an alarm that is already armed keeps its
     * old deadline.
     */
    public static void setStunWatchDogTimeout(int timeout) {
        stunWatchDogTimeout = timeout;
    }

    /**
     * Arms the STUN watchdog stunWatchDogTimeout ms from now and replaces any armed one. On
     * Android 6 and later, setAndAllowWhileIdle lets it fire in Doze. Example: a timeout of 0
     * becomes 38000, so the alarm fires 38 s later. stunWatchDogActive is set even when the
     * manager or intent is null and nothing was armed.
     */
    public final void scheduleStunWatchDog() {
        if (stunWatchDogTimeout == 0) {
            stunWatchDogTimeout = 38000;
            new StringBuilder().append(stunWatchDogTimeout).append(" ::stunWatchDogTimeout NOT SET, SETTING DEFAULT 38000");
        }
        new StringBuilder().append(stunWatchDogTimeout).append(" ::stunWatchDogTimeout SCHEDULED");

        if (alarmManager != null && stunWatchDogIntent != null) {
            alarmManager.cancel(stunWatchDogIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + stunWatchDogTimeout, stunWatchDogIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + stunWatchDogTimeout, stunWatchDogIntent);
            }
        }
        stunWatchDogActive = true;
    }

    /**
     * Clears the active flag whether or not an alarm could be cancelled.
     */
    public final void cancelStunWatchDog() {
        if (alarmManager != null && stunWatchDogIntent != null) {
            alarmManager.cancel(stunWatchDogIntent);
        }

        stunWatchDogActive = false;
    }

    public final void cancelMoodTimeout() {
        if (alarmManager != null && moodTimeoutIntent != null) {
            alarmManager.cancel(moodTimeoutIntent);
        }
    }

    /**
     * Arms the photo timeout 15 s (15000 ms) from now and replaces any armed one.
     */
    public final void schedulePhotoTimeout() {
        if (alarmManager != null && photoTimeoutIntent != null) {
            alarmManager.cancel(photoTimeoutIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000L, photoTimeoutIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000L, photoTimeoutIntent);
            }
        }
    }

    public final void cancelPhotoTimeout() {
        if (alarmManager != null && photoTimeoutIntent != null) {
            alarmManager.cancel(photoTimeoutIntent);
        }
    }

    /**
     * A photo upload starts: the photo timeout runs again from now.
     */
    public final void resetIdleTimer() {
        cancelPhotoTimeout();
        schedulePhotoTimeout();
    }

    /**
     * A group photo upload starts: no photo timeout runs while it is under way.
     */
    public final void pauseTimers() {
        cancelPhotoTimeout();
    }

    public final void cancelPresenceTimeout() {
        if (alarmManager != null && presenceTimeoutIntent != null) {
            alarmManager.cancel(presenceTimeoutIntent);
        }
    }

    /**
     * Nulls the intent after cancelling, so any later call to this method, including the one in
     * foregroundRunnable, does nothing until the field is assigned again.
     */
    public final void cancelForegroundTimeout() {
        if (alarmManager != null && foregroundTimeoutIntent != null) {
            alarmManager.cancel(foregroundTimeoutIntent);
            foregroundTimeoutIntent = null;
        }
    }

    /**
     * When threads are muted, arms the next check. When update is also true, it refreshes the open
     * conversation the way the receiver's unmute branch does, but with fixed English subject
     * fallbacks. When no thread is muted or there is no message service, it cancels the check.
     */
    public final void processUnmuteCheck(boolean update) {
        if (NCEMessageServiceImpl.getInstance() != null) {
            if (NCEMessageServiceImpl.getInstance().hasMutedThreads()) {
                scheduleUnmuteCheck(update);

                // With false, only the re-arm happens; the receiver's unmute branch does its own
                // refresh after calling this.
                if (!update) return;

                try {
                    int unmuteCount = NCEMessageServiceImpl.getInstance().getMutedThreadCount();
                    if (unmuteCount > 0 && HalfPriceAndroidClientActivity.getInstance() != null) {

                        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null) {
                                MessagesManager messages = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                                SMSDetailsView smsDetailsView = messages.smsDetailsView;
                                if (smsDetailsView != null) {
                                    if (smsDetailsView.messageThread != null) {
                                        if (NCEMessageServiceImpl.getInstance().getMuteUntil(smsDetailsView.getCurrentAddress2(), smsDetailsView.getCurrentGroupId2()) == 0l &&
                                                !TextUtils.isEmpty(smsDetailsView.getCurrentGroupId2())) {

                                            smsDetailsView.messageThread.mutedUntil = 0;
                                            smsDetailsView.updateHeader();

                                            if (messages.state == 10) {
                                                String[] destination = smsDetailsView.getRecipientAddresses();
                                                String msisdn = smsDetailsView.getCurrentAddress2();
                                                boolean isSpeedMessage = smsDetailsView.messageThread != null && smsDetailsView.messageThread.threadType == 0;
                                                String subject = smsDetailsView.messageThread.subject != null ? smsDetailsView.messageThread.subject.toString() : (isSpeedMessage ? "Speed Chat" : "Speed Send");
                                                messages.openConversation(destination, subject, msisdn,
                                                        isSpeedMessage, 0L);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returns here, so the cancel below runs only when no thread is muted or the
                // message service is missing.
                return;
            }
        }

        cancelUnmuteCheck();
    }

    /**
     * With update false, an existing intent means nothing changes and the current alarm keeps its
     * deadline. With update true, or with a null intent after cancelUnmuteCheck, the check is
     * re-armed 60 s (60000 ms) from now.
     */
    public final void scheduleUnmuteCheck(boolean update) {
        if (alarmManager != null && (unmuteCheckIntent == null || update)) {
            if (unmuteCheckIntent == null) {
                unmuteCheckIntent = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(), 0, new Intent("ph.privivex.nce.unmute.checker"), 0);
            }

            if (unmuteCheckIntent != null) {
                alarmManager.cancel(unmuteCheckIntent);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L, unmuteCheckIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L, unmuteCheckIntent);
            }
        }
    }

    /**
     * Nulling the field is what allows a later scheduleUnmuteCheck(false) call to arm the check
     * again.
     */
    public final void cancelUnmuteCheck() {
        if (alarmManager != null && unmuteCheckIntent != null) {
            alarmManager.cancel(unmuteCheckIntent);
            unmuteCheckIntent = null;
        }
    }

    /**
     * Arms the next update check six hours (21600000 ms) from now. The receiver calls this each
     * time the alarm fires, which keeps the cycle repeating.
     */
    public final void scheduleSoftwareUpdate() {
        if (alarmManager != null && softwareUpdateIntent != null) {
            alarmManager.cancel(softwareUpdateIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 21600000L, softwareUpdateIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 21600000L, softwareUpdateIntent);
            }
        }
    }

    /**
     * Arms the watchdog with the current interval, then changes the interval for the next call
     * only if a SIP alarm fired since the last one. With flagG set, it doubles up to 160000 and
     * then wraps: 2500, 5000, ..., 80000, 160000, then 2500 again. Without flagG, it doubles until
     * it equals 640000 and stays there.
     */
    public final void scheduleSipWatchDog() {
        new StringBuilder().append(sipWatchDogInterval).append(" ::sipWatchDogTimeout SCHEDULED");
        if (alarmManager != null && sipWatchDogIntent != null) {
            alarmManager.cancel(sipWatchDogIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sipWatchDogInterval, sipWatchDogIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sipWatchDogInterval, sipWatchDogIntent);
            }

            if (sipBackoffPending) {
                if (HalfPriceAndroidClientActivity.flagG) {
                    if (sipWatchDogInterval >= 160000) {
                        sipWatchDogInterval = 2500;
                    } else {
                        sipWatchDogInterval *= 2;
                    }
                } else {
                    // Starting from 2500, doubling eight times lands exactly on 640000, so this
                    // equality test caps the growth.
                    if (sipWatchDogInterval != 640000) {
                        sipWatchDogInterval *= 2;
                    }
                }

                sipBackoffPending = false;
            }
        }
    }

    /**
     * Resets both the interval and the backoff flag, so the next scheduleSipWatchDog call starts
     * again at 2.5 s.
     */
    public final void stopSipWatchDog() {
        new StringBuilder().append(sipWatchDogInterval).append(" ::sipWatchDogTimeout STOPPED");
        sipWatchDogInterval = 2500;
        sipBackoffPending = false;
        if (alarmManager != null && sipWatchDogIntent != null) {
            alarmManager.cancel(sipWatchDogIntent);
        }
    }

    public final void cancelReregisterTimer() {
        double timeout = 0;
        if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
            timeout = 1800000;
        } else if (sipManager.getTcpKeepaliveTimeout() == 0) {
            timeout = (SettingsProvider.REGISTER_EXPIRES - SettingsProvider.REGISTER_EXPIRES * 0.2) * 1000;
        } else {
            timeout = sipManager.getTcpKeepaliveTimeout();
        }

        new StringBuilder().append(timeout).append("ms reregister timer STOPPED");
        if (alarmManager != null && reregisterIntent != null) {
            alarmManager.cancel(reregisterIntent);
        }
    }

    /**
     * Picks the re-register delay in ms. It is 1800000 (30 min) when sipDomain equals SBC_IP
     * ignoring case; otherwise REGISTER_EXPIRES minus 20%, times 1000, when the keepalive timeout
     * is 0; otherwise the keepalive timeout itself. Example: REGISTER_EXPIRES 3600 gives (3600 -
     * 720) * 1000 = 2880000 ms.
     */
    public final void scheduleReregisterTimer() {
        double timeout = 0;
        if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.SBC_IP)) {
            timeout = 1800000;
        } else if (sipManager.getTcpKeepaliveTimeout() == 0) {
            timeout = (SettingsProvider.REGISTER_EXPIRES - SettingsProvider.REGISTER_EXPIRES * 0.2) * 1000;
        } else {
            timeout = sipManager.getTcpKeepaliveTimeout();
        }

        new StringBuilder().append(timeout).append("ms reregister timer SCHEDULED");
        if (alarmManager != null && reregisterIntent != null) {
            alarmManager.cancel(reregisterIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The double delay is cast to int before it is added to elapsed realtime, which
                // drops any fractional part.
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (int)timeout + SystemClock.elapsedRealtime(), reregisterIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (int)timeout + SystemClock.elapsedRealtime(), reregisterIntent);
            }
        }
    }

    /**
     * Besides cancelling the alarm, this fetches sipManager again if it is null.
     */
    public final void cancelConnectionFailedTimer() {
        if (sipManager == null) {
            sipManager = SipManager.getInstance();
        }

        if (alarmManager != null && connectionFailedIntent != null) {
            alarmManager.cancel(connectionFailedIntent);
        }
    }
}
