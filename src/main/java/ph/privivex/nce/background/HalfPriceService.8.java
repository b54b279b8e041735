package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import com.privivex.rtp.RtpStreamSender;

import ehorizon.com.data.data.repository.StickerRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import jsip.sdp.SdpException;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.greenrobot.eventbus.EventBus;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.signup.TermsAndConditionsActivity;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

import rx.Observable;
import rx.Observer;

/**
 * Service that keeps SIP and call state in static fields, so the values are shared by every
 * instance and last as long as the class stays loaded in the process. It posts notifications under
 * three ids: 1000 (cleared by cancelVoopeeNotification), 2000 (ongoing call, also used for the
 * foreground state) and 3000 (missed calls).
 */
@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {

	static final String logTag = HalfPriceService.class.getSimpleName();
	/**
	 * The second argument makes this a daemon timer, so its thread never keeps the process alive.
	 * Being static, one timer is shared by all instances.
	 */
	private static final Timer waitTimer = new Timer("WaitCallEstablished", true);

    public static String statusText = "";

	public static SipManager sipManager = null;

	public static SipManagerState sipState = SipManagerState.IDLE;
	public boolean foregroundActive;
    public static boolean callActive = false;
    public static boolean callActive2 = false;
    static public int retryCount = 0;

    public static String callerName = "";

	public static LocalSipProfile localProfile = null;

	private PowerManager.WakeLock partialWakeLock;
	private PowerManager.WakeLock screenWakeLock;

    private SensorManager sensorManager;
    public static boolean audioRouted = false;

    private static MoodModel moodModel = null;
    private static boolean canEndDirectly = true;
    private static boolean pendingFlag = false;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the service, which for an Android Service is the main thread.
	 */
	public final Handler handler = new Handler();
	public static TopUpPopUpMaterialDialog topUpDialog;

    /**
     * Targets activityClass, so that field must already be set, for example by
     * showBalanceInquirySuccess. FLAG_ACTIVITY_NEW_TASK is required because the activity is
     * started from a non-activity context.
     */
    public final void showCardTopUpSuccess() {
        callActive2 = true;
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.CARD_TOP_UP_SUCCESSFUL);
        startActivity(launchIntent);
    }
    public final void showVoucherTopUpSuccess() {
        callActive2 = true;
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.VOUCHER_TOP_UP_SUCCESSFUL);
        startActivity(launchIntent);
    }
    /**
     * Stores cls in activityClass, so the later top-up and balance-error screens open the same
     * activity.
     */
    public final void showBalanceInquirySuccess(Class<?> cls) {
        activityClass = cls;
        launchIntent = new Intent(getApplicationContext(), cls);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_SUCCESSFUL);
        startActivity(launchIntent);
    }
    /**
     * Unlike the top-up success methods, this leaves callActive2 unchanged.
     */
    public final void showBalanceInquiryError() {
        launchIntent = new Intent(getApplicationContext(), activityClass);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.BALANCE_INQUIRY_ERROR);
        startActivity(launchIntent);
    }

    /**
     * Needs a non-null sipManager. SIP and parse errors are only printed, so the caller gets no
     * sign that the request failed.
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
	 * Does nothing while the app state is 4. Otherwise the update is queued on the handler and
	 * never runs inline.
	 */
	public final void postNotificationUpdate() {
        if (Common.getInstance().getAppState() != 4) {
            handler.post(updateNotificationsRunnable);
        }
	}

    private static Method reflectMethod;
    public Class<?> activityClass;
    EventBus eventBus;

    private static PendingCancelTask pendingCancelTask;

	@SuppressLint("CheckResult")
    public final void updateStickers(String category) {
	    StickerRepository stickerRepo = StickerRepository.Companion.getInstance(this);
	    String currCat = stickerRepo.getCurrentCategory();

	    if (category.equalsIgnoreCase("empty")) {
            stickerRepo.emptyCategory = true;
        } else if(currCat.equals(category)) {
            stickerRepo.emptyCategory = false;
        } else {
            // The category is stored before the fetch starts. A second call with the same category
            // while that fetch is still running therefore takes the equals branch and does not
            // fetch again.
            stickerRepo.setCurrentCategory(category);
            stickerRepo.fetchStickers(true, category)
                    .a(AndroidSchedulers.mainThread())
                    .b(Schedulers.d())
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
	 * The avatar is computed first and the notification is posted in onNext. For an incoming
	 * CANCEL with a counter of 0 or less, the avatar is still computed but nothing is posted. An
	 * exception thrown while building the avatar goes to onError, and no notification appears.
	 */
	public final void showCallNotification(final int counter, final boolean isIncoming, final SipManagerState state) {
        final long startTime = System.currentTimeMillis();
        final int listAvatarSize = SmsMmsUtils.getAvatarSize();
        final Observable<Bitmap> observable = Observable.fromCallable(new Callable<Bitmap>() {

            public Bitmap call() throws Exception {
                Bitmap sender = null;
                if (state == SipManagerState.CANCEL && isIncoming) {
                    // A group avatar is used only when there are missed calls and more than one
                    // display name.
                    if (counter > 0 && PeopleManager.displayNames.size() > 1) {
                        sender = SmsMmsUtils.createGroupAvatar(PeopleManager.pendingNumbers);
                    } else {
                        ContactInfo ci = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getLastMissedCallNumber()));
                        if (ci != null) {
                            // A contact without an id keeps -1. A non-numeric id throws
                            // NumberFormatException, which ends in onError.
                            long contactId = -1;
                            if (ci.getContactId() != null) {
                                contactId = Long.valueOf(ci.getContactId());
                            }
                            sender = BitmapUtils.getContactPhoto(contactId);
                            // The photo is scaled to a square of the list avatar size without
                            // filtering, then cropped to a circle.
                            sender = Bitmap.createScaledBitmap(sender, listAvatarSize, listAvatarSize, false);
                            int color = VoopeeApplication.getInstance().getResources().getColor(R.color.borderProfilePic);
                            sender = BitmapUtils.getCircularBitmap(sender, 1);

                        } else {
                            sender = BitmapUtils.getDefaultAvatar(getApplicationContext());
                        }
                    }
                } else {
                    // This branch calls CallScreenActivity.getInstance() without a null check. A
                    // null instance throws here and ends in onError.
                    if (CallScreenActivity.getInstance().getCallerPhoto() != null) {
                        sender = CallScreenActivity.getInstance().getCallerPhoto();
                    } else if (CallScreenActivity.getInstance().getContactNumber() != null) {
                        ContactInfo ci = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(CallScreenActivity.getInstance().getContactNumber()));
                        if (ci != null) {
                            sender = BitmapUtils.getContactAvatar(getApplicationContext());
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
        MoodsRetrofitUtil.prepareObservable(observable
                .b(rx.schedulers.Schedulers.b())
                .a(rx.android.schedulers.AndroidSchedulers.mainThread()))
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
                        // Working copy of counter, because the final parameter cannot be changed
                        // when the displayed count is adjusted.
                        int counter1 = counter;
                        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder notificationBuilder = null;
                        if (state == SipManagerState.CANCEL && isIncoming) {
                            if (counter1 > 0) {
                                Intent notif2 = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                notif2.setAction("ph.privivex.nce.notify_missed_calls_notification");
                                notif2.putExtra("view", "recents");
                                // With request code 0 and FLAG_UPDATE_CURRENT, an earlier
                                // broadcast PendingIntent for the same intent is reused and its
                                // extras replaced. It does not clash with the getActivity
                                // PendingIntent below that also uses 0, because the PendingIntent
                                // types differ.
                                PendingIntent notificationReceiver2 = PendingIntent.getBroadcast(getApplicationContext(), 0, notif2, PendingIntent.FLAG_UPDATE_CURRENT);

                                Intent intentDelete = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                intentDelete.setAction("ph.privivex.nce.delete_notification");
                                intentDelete.putExtra("view", "current");

                                // The channel id "3000" must match the channel created below. On
                                // API 26 and later, a notification posted to a channel that does
                                // not exist is not shown.
                                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "3000")
                                        .setLights(Color.argb(0, 115, 0, 255), 1000, 5000)
                                        .setContentInfo(String.valueOf(counter1))
                                        .setContentIntent(notificationReceiver2).setSmallIcon(2131232574)
                                        .setWhen(System.currentTimeMillis())
                                        .setLights(Color.argb(0, 115, 0, 255), 1000, 5000);
                                // The text reads as the last caller plus the count of other
                                // callers. For example, 3 display names give the last caller's
                                // name, the joining word, then 2 with the plural suffix for 2.
                                if (PeopleManager.displayNames.size() > 1) {
                                    notificationBuilder.setContentText(ContactManager.getDisplayName(Common.getInstance().getLastMissedCaller()) + " " + StringUtils.getString(R.string.NOtxAndTxt) + " " + (PeopleManager.displayNames.size()-1) + SmsMmsUtils.getPluralSuffix((PeopleManager.displayNames.size()-1))).setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCall)).setLargeIcon(bitmapAvatar);
                                } else {
                                    // Only a single-caller notification gets the Call and Read
                                    // actions. Both PendingIntents use request code 344 but are of
                                    // different types, so neither replaces the other.
                                    notificationBuilder.setContentText(ContactManager.getDisplayName(Common.getInstance().getLastMissedCaller())).setLargeIcon(bitmapAvatar);

                                    Intent phoneCall = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    phoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    phoneCall.putExtra("phoneNumber", Common.getInstance().getLastMissedCallNumber());
                                    phoneCall.setAction("ph.privivex.nce.call_action");
                                    PendingIntent phoneCallPending = PendingIntent.getBroadcast(HalfPriceService.this, 344, phoneCall, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Intent receiveIntent = new Intent(HalfPriceService.this.getApplicationContext(), HalfPriceAndroidClientActivity.class);
                                    receiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    receiveIntent.putExtra("sip state", SipManagerState.SMS_ACTION_MISSED_CALL);
                                    receiveIntent.putExtra("address", Common.getInstance().getLastMissedCallNumber());
                                    PendingIntent intentReceivePending = PendingIntent.getActivity(HalfPriceService.this.getApplicationContext(), 344, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    notificationBuilder.addAction(R.drawable.stat_notify_call, StringUtils.getString(R.string.ButntxCall), phoneCallPending);
                                    notificationBuilder.addAction(R.drawable.msgs_ico_3_read, StringUtils.getString(R.string.MBtxRead), intentReceivePending);

                                    // The plural label is used only above one missed call.
                                    // Otherwise the singular label is shown with a count of at
                                    // least 1.
                                    if (counter1 > 1) {
                                        notificationBuilder.setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCall));
                                    } else {
                                        if (counter1 == 0) {
                                            counter1 = 1;
                                        }
                                        notificationBuilder.setContentTitle(StringUtils.getString(R.string.ACtxMissedCallPlural) + ": " + counter1 + " " + StringUtils.getString(R.string.DNtxMissedCallSingular));
                                    }
                                }
                                // Badge = missed calls + unread SMS + MMS + chat + voicemail. For
                                // example, 2 + 3 + 0 + 1 + 0 = 6.
                                Common.getInstance().setBadgeCount(counter1+Common.getInstance().getUnreadSmsCount()+Common.getInstance().getUnreadMmsCount()+Common.getInstance().getUnreadChatCount()+Common.getInstance().getUnreadVoicemailCount());
                                int count = Common.getInstance().getBadgeCount();
                                ShortcutBadger.applyCount(VoopeeApplication.getInstance(), count);

                                // Auto-cancel removes the notification when it is tapped.
                                notificationBuilder.setAutoCancel(true);
                                notificationBuilder.setColor(Common.getInstance().getThemeColor());
                                // Notification channels exist only from API 26. Calling
                                // createNotificationChannel again with an existing id does not
                                // reset the user's settings for it. The null sound keeps the
                                // channel silent.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    NotificationChannel mChannel = new NotificationChannel("3000", "Missed Calls Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                    mChannel.setSound(null, null);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                // The fixed id 3000 makes each new missed call replace the
                                // previous notification instead of adding another.
                                notificationManager.notify(3000, notificationBuilder.build());
                                eventBus.d(new CallEvent(CallEvent.MISSED_CALL));
                            } else {
                                // With no missed calls, nothing is posted and the badge is left
                                // unchanged.
                                return;
                            }
                        } else if (CallScreenActivity.getInstance() != null) {
                            SipManagerState callState = getSipState();
                            if (callState == SipManagerState.CALLING ||
                                    callState == SipManagerState.INCOMING ||
                                    callState == SipManagerState.ANSWERED ||
                                    callState == SipManagerState.ESTABLISHED ||
                                    callState == SipManagerState.RINGING ||
                                    callState == SipManagerState.SESSION_PROGRESS ||
                                    callState == SipManagerState.HOLD
                                    ) {
                                Intent callIntent = new Intent(getApplicationContext(), CallScreenActivity.class);
                                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                // Only CALLING and INCOMING pass the contact number.
                                // SESSION_PROGRESS is handed to the call screen as RINGING.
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
                                // Channel "2000" matches the notification id that
                                // cancelCallNotification removes.
                                notificationBuilder = new NotificationCompat.Builder(HalfPriceService.this, "2000")
                                        .setSmallIcon(R.drawable.stat_notify_call_small)
                                        .setWhen(System.currentTimeMillis());
                                // FLAG_UPDATE_CURRENT replaces the extras of the earlier call
                                // intent, so a tap always opens the latest state.
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(HalfPriceService.this.getApplicationContext(), 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                if (callState == SipManagerState.INCOMING) {
                                    // Decline and Accept share request code 322 but differ in
                                    // action. PendingIntent matching compares the action, not the
                                    // extras, so both stay distinct.
                                    Intent intentDecline = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    intentDecline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentDecline.setAction("ph.privivex.nce.action_decline_call");
                                    intentDecline.putExtra("sip state", SipManagerState.INCOMING);
                                    PendingIntent notificationReceiverDecline = PendingIntent.getBroadcast(HalfPriceService.this, 322, intentDecline, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Intent intentAccept = new Intent(HalfPriceService.this, NotificationReceiver.class);
                                    intentAccept.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentAccept.setAction("ph.privivex.nce.action_accept_call");
                                    intentAccept.putExtra("sip state", SipManagerState.INCOMING);
                                    PendingIntent notificationReceiverAccept = PendingIntent.getBroadcast(HalfPriceService.this, 322, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT);

                                    notificationBuilder.addAction(R.drawable.decline_button_state, StringUtils.getString(R.string.AnstxDecline), notificationReceiverDecline);
                                    notificationBuilder.addAction(R.drawable.accept_button_state, StringUtils.getString(R.string.AnstxAccept), notificationReceiverAccept);
                                }

                                notificationBuilder.setLargeIcon(bitmapAvatar);
                                notificationBuilder.setContentTitle(CallScreenActivity.getInstance().contactNameView.getText().toString());
                                // During a connected or held call the text shows the value formatted from retryCount
                                if (getSipState() == SipManagerState.ESTABLISHED ||
                                        getSipState() == SipManagerState.HOLD) {
                                    notificationBuilder.setContentText(getStateLabel(retryCount));
                                } else {
                                    notificationBuilder.setContentText(CallScreenActivity.getInstance().callStatusView.getText().toString());
                                }
                                // Ongoing and not auto-cancelled, so the user cannot dismiss it.
                                // Only cancelCallNotification removes it.
                                notificationBuilder.setAutoCancel(false);
                                notificationBuilder.setOngoing(true);
                                notificationBuilder.setColor(Common.getInstance().getThemeColor());

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    NotificationChannel mChannel = new NotificationChannel("2000", "Call Notification", NotificationManager.IMPORTANCE_DEFAULT);
                                    mChannel.setSound(null, null);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                notify = notificationBuilder.build();
                                notificationManager.notify(
                                        2000,
                                        notify);
                                // Foreground mode reuses id 2000, so the foreground notification
                                // and the posted one are the same entry. When foreground mode is
                                // disabled, only the plain notification remains.
                                if (!NceAppSettings.Core.isForegroundDisabled()) {
                                    startForeground(2000, notificationBuilder.build());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Cancels id 2000. stopForeground is guarded by the same setting as startForeground, so the
     * two calls stay paired.
     */
    public final void cancelCallNotification() {
        System.out.println("CANCEL NOTIFICATION");
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2000);
        if (!NceAppSettings.Core.isForegroundDisabled()) {
            stopForeground(true);
        }
    }

	/**
	 * Only sets the interrupt flag, and the thread must check for it. Unlike resetCallState, this
	 * keeps the workerThread reference and leaves busy unchanged.
	 */
	public final void interruptWaitThread() {
		if (workerThread != null && workerThread.isAlive()) {
			workerThread.interrupt();
		}
	}

	/**
	 * endCall is skipped when there is no call screen or RtpStreamSender.released is set.
	 */
	public final void resetCallState() {
		NCECallServiceImpl.callActive = false;
        if (CallScreenActivity.getInstance() != null &&
                !RtpStreamSender.released) {
            CallScreenActivity.getInstance().endCall();
        }
                // busy is cleared only when a worker thread exists. With no thread, busy keeps
                // whatever value it had.
                if (workerThread != null) {
                    workerThread.interrupt();
                    busy = false;
                    workerThread = null;
                }
	}

	public Thread workerThread;
    public final void cancelVoopeeNotification() {
        System.out.println("CANCEL VOOPEE NOTIFICATION");
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1000);
    }


    /**
     * Synchronized on this instance, like toggleRtpStreamFlag. That guards the static mute flag
     * only against other synchronized calls on the same instance.
     */
    public final synchronized AudioManager getAudioManager() {
		return audioManager;
	}

    public static SipManagerState getSipState() {
        return sipState;
    }
    public final HalfPriceAndroidClientActivity getMainActivity() {
        return activity;
    }

    public HalfPriceAndroidClientActivity activity;

	private final IBinder binder = new HalfPriceServiceBinder();
	private final Runnable subscribeRunnable = new SubscribeRunnable(this);
	protected Intent launchIntent = null;
	private final Runnable updateNotificationsRunnable = new UpdateNotificationsRunnable(this);
	private final Notification notification = null;
    public PowerManager powerManager;
    private boolean audioFocusGranted = false;
    public String lastCallee;
    public boolean busy = false;
    public SipContact currentContact = null;
    public AudioManager audioManager = null;

    public final void showTermsAndConditions() {
        launchIntent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("sip state", SipManagerState.ERROR);
        startActivity(launchIntent);
    }

    /**
     * A null sipManager is caught here as NullPointerException, unlike in blockCaller. Every
     * failure is printed and swallowed.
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
        if (RtpStreamSender.muted) {
            RtpStreamSender.muted = false;
            return false;
        } else {
            RtpStreamSender.muted = true;
            return true;
        }
    }

    /**
     * Same handling as holdCall: a null sipManager and all SIP and SDP errors are printed and
     * ignored.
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
     * Same handling as holdCall. The caller cannot tell whether the request was sent.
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
}
