package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TooManyListenersException;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;

import me.leolin.shortcutbadger.ShortcutBadger;
import ph.privivex.jsip.sip.header.Function;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.BannerTable;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.minimize.IncomingCallAbroadException;
import ph.privivex.nce.more.minimize.IncomingMMSAbroadException;
import ph.privivex.nce.more.minimize.IncomingSMSAbroadException;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.topup.CardDetails;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.StringUtils;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver,SensorEventListener, SipManagerStatusListener {

    static final String logTag = HalfPriceService.class.getSimpleName();
    public static String statusText = "";

    public static SipManager sipManager = null;
    public static SipManagerState sipState = SipManagerState.IDLE;
    public static boolean callActive = false;
    public static boolean otherCallActive = false;
    public static int retryCount = 0;
    public static long lastUpdateTime = 0L;
    public static boolean contactsChanged = false;
    public HalfPriceAndroidClientActivity activity;
    public static String callerName = "";
    public static LocalSipProfile localProfile = null;
    public NCEUpdateConnections updateConnections;

    /**
     * Created with the service, so it posts to the looper of the thread that constructed it.
     * reRegister uses it for the READY timer.
     */
    public final Handler handler = new Handler();

    private NotificationManager notificationManager;
    private final Notification notification = null;
    private PowerManager.WakeLock partialWakeLock;

    public int errorCount = 0;
    public Class<?> activityClass;

    protected Intent launchIntent = null;

    public static boolean audioRouted = false;
    private boolean audioFocusGranted = false;

    public ContentResolver contentResolver = null;

    private static Method reflectMethod;

    public boolean foregroundActive;

    public String lastCallee;

    int pendingCount;

    /**
     * INITIAL and READY accept a re-register; WAITING drops it. See reRegister.
     */
    private SipManager.RegisterState registerState = SipManager.RegisterState.INITIAL;
    private PowerManager.WakeLock screenWakeLock;

    // Banners, Vouchers, News Updates
    public final synchronized void updateBanners(final String imgOldUrl, final String imgUrlDownload, final long expiry, final String title, final String description, final String action) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                BannerTable.init();

                // The expiry gate reads its date from description in "yyyy-MM-dd HH:mm:ss" form,
                // not from the expiry argument. An empty description gives 0, which never passes
                // the check below, so no banner is replaced.
                long timeExpiration = !TextUtils.isEmpty(description) ? Utils.parseDateToMillis(description,
                        "yyyy-MM-dd HH:mm:ss") : 0;
                // The device clock is shifted by the server offset so expiry is compared in server
                // time.
                long improvedTime = System.currentTimeMillis() + Common.getInstance().getServerTimeOffset();

                // Only one default banner is kept. The stored default's image file and row are
                // removed before the new one is recorded.
                if ((action.equals("default") ||
                        action.equals("insert")) && timeExpiration > improvedTime) {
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
                    BannerTable.deleteByAction("default");

                    if (imgUrlDownload != null && !"".equals(imgUrlDownload)) {
                        String fileUrl = NCEFileUtility.getBannerFilePath(imgOldUrl);
                        String newUrl = NCEFileUtility.getBannerFilePath(imgUrlDownload);

                        if (action.equals("default") || action.equals("insert")) {
                            Common.getInstance().setBannerUrl(newUrl);
                            Common.getInstance().setBannerExpiry(expiry);
                        }

                        if (newUrl != null && !"".equals(newUrl)) {
                            Cursor cursor2 = BannerTable.queryByUrl(newUrl);

                            try {
                                // A row is inserted only when no row holds this URL, so a repeated
                                // push does not add duplicates.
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
                    if (imgUrlDownload != null && !"".equals(imgUrlDownload)) {
                        // Only the last path segment of each URL is used. Both names are resolved
                        // under the banners folder, and both files are deleted.
                        String fileUrl[] = imgUrlDownload.split("/");
                        String newUrl[] = imgOldUrl.split("/");
                        BannerTable.updateImagePaths(NCEFileUtility.bannersPath + "/" + fileUrl[fileUrl.length - 1], NCEFileUtility.bannersPath + "/" + newUrl[newUrl.length - 1]);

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

                // The broadcast goes out only while the activity is active.
                if (HalfPriceAndroidClientActivity.isActive) {
                    Intent intent = new Intent("ph.privivex.nce.BANNER");
                    sendBroadcast(intent);
                }
            }
        }, "BannerReceivedThread").start();

    }

    public final void updateVouchers(final String imgUrlDownload, final String action) {
        //Delete vouchers folder
        if (imgUrlDownload != null && !(imgUrlDownload != null && imgUrlDownload.equals(""))) {
            File dirPathTemp = new File(NCEFileUtility.vouchersPath);

            if (dirPathTemp.exists() && dirPathTemp.isDirectory()) {
                String[] children = dirPathTemp.list();
                for (String aChildren : children) {
                    new File(dirPathTemp, aChildren).delete();
                }
            }


            new Thread(new Runnable() {
                @Override
                public void run() {
                    // insert/default records the new voucher URL. Any other action restores the
                    // bundled "vouchers" assets into the folder and creates the folder first if it
                    // is gone.
                    if (action.equals("insert") || action.equals("default")) {

                        String newUrl = NCEFileUtility.getVoucherFilePath(imgUrlDownload);
                        Common.getInstance().setVoucherUrl(newUrl);
                    } else {


                        if (!NCEFileUtility.directoryExists(NCEFileUtility.vouchersPath)) {
                            NCEFileUtility.createDirectory(NCEFileUtility.rootPath, "/voopee/vouchers");
                        }
                        NCEFileUtility.copyAssetFolder(HalfPriceAndroidClientActivity.getInstance(), "vouchers", NCEFileUtility.vouchersPath);
                    }
                    // The barcode is refreshed only when the whole activity → more manager →
                    // top-up → voucher view chain exists and has a barcode image.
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
     * The six arrays are parallel and read at the same index; none may be shorter than action.
     */
    public final synchronized void updateNews(final String[] newsTitle, final String[] newsDesc, final String[] imgUrl, final String[] expiry, final String[] action, final String[] read) {

        for (int i = 0; i < newsTitle.length; i++) {
            new StringBuilder(" title  - ").append(newsTitle[i]);
            new StringBuilder(" desc  - ").append(newsDesc[i]);
            new StringBuilder(" url  - ").append(imgUrl[i]);
            new StringBuilder(" expiry  - ").append(expiry[i]);
            new StringBuilder(" action  - ").append(action[i]);
            new StringBuilder(" read  - ").append(read[i]);
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                // newsUpDown is 1 when any transfer history exists. That extra 1 is always added
                // to the news badge.
                int newsUpDown = 0;
                if (TransferHistoryTable.getCount() > 0) {
                    newsUpDown = 1;
                }
                int newsPrev = Prefs.getInt2("news", 0);
                int newsVal = newsPrev;
                for (int i = 0; i < action.length; i++) {
                    if (action[i].equals("default")) {
                        // A default entry resets the stored news counter to 0 and inserts the
                        // placeholder row.
                        Prefs.putInt2("news", 0);
                        NewsTable.insertAll(new String[]{"Brightline"}, new String[]{"Brightline"}, new String[]{"http://www.brightline.example"}, new String[]{""}, new String[]{"default"}, new String[]{"1"});
                    } else if (action[i].equals("insert")) {
                        // An insert with an empty image URL is skipped and does not change the
                        // counter.
                        if (imgUrl == null || "".equals(imgUrl[i])) {
                            continue;
                        }
                        int newsCountDb = NewsTable.getCount();
                        if (!action[i].equals("default") || newsCountDb == 0) {
                            newsVal = newsVal + newsTitle.length;
                            Prefs.putInt2("news", newsVal);
                            boolean swUpdateBadge = Prefs.getBoolean2("SWUpdateBadge");
                            if (Common.getInstance().getUpdateStatus() == 0) {
                                if (!swUpdateBadge) {
                                    // Badge example: stored counter 3, history present (1), update
                                    // status 0, and SWUpdateBadge not set gives 3 + 1 + 1 = 5.
                                    // With SWUpdateBadge set, or a non-zero update status, the
                                    // extra 1 is left out and the badge is 4.
                                    Common.getInstance().setNewsBadgeCount(newsVal + 1 + newsUpDown);
                                } else {
                                    Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                                }
                            } else {
                                Common.getInstance().setNewsBadgeCount(newsVal + newsUpDown);
                            }

                            // The total is recomputed from all five per-type counts after the news
                            // count changes, then pushed to the launcher icon.
                            Common.getInstance().setTotalBadgeCount(Common.getInstance().getCallBadgeCount() + Common.getInstance().getNewsBadgeCount() + Common.getInstance().getSmsBadgeCount() + Common.getInstance().getMmsBadgeCount() + Common.getInstance().getTransferBadgeCount());
                            ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());

                            // The placeholder default row is removed once a real item arrives.
                            NewsTable.deleteByAction("default");


                            Cursor cursor = NewsTable.queryByUrl(imgUrl[i]);
                            try {
                                // Items are de-duplicated by image URL.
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
                        // Delete lowers the stored counter and recomputes the badges with the same
                        // rule as insert.
                        newsVal = newsVal - newsTitle.length;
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

                        // Rows are removed only when the entry has a URL.
                        if (imgUrl[i] != null) {
                            NewsTable.deleteByUrl(imgUrl[i]);
                        }
                    }
                }


                // Badge changes are applied on the UI thread after all entries are processed.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MoreManager.updateShortcutBadge();
                        }
                    });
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
                                    moreManager.newsActivity.refreshNews();
                                }
                            });
                        }
                    }
                }
            }

        }, "NewsReceivedThread").start();
    }
    /**
     * Relies on the static sipManager being set. Every exception, including a null manager, is
     * swallowed with no log.
     */
    public static void initialRegister(SipManagerState state) {


        try {
            sipManager.initialRegisterProfile(state);
        } catch (Exception ex) {

        }
    }

    public static void registerProfile(SipManagerState state) {


        // Pending register transactions are cleared and local use is switched on before the new
        // REGISTER is sent.
        localProfile.getSipRegisterRequestTransactionMap().clear();
        localProfile.setUseLocal(true);
        // Failures are only printed; the caller gets no signal that registration was not sent.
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

    public final void reRegister(boolean isRegistered) {

        new StringBuilder("registerState:: ").append(registerState);

        if (registerState == SipManager.RegisterState.INITIAL ||
                registerState == SipManager.RegisterState.READY) {
            // Only one re-register is let through per window. Moving to WAITING makes further
            // calls fall through until the delayed task below sets READY again.
            registerState = SipManager.RegisterState.WAITING;

            localProfile.getSipRegisterRequestTransactionMap().clear();
            HalfPriceAndroidClientActivity.getInstance();
            // With debugging on, show a notification each time a re-register is sent
            if (NceAppSettings.Notifications.isEnabled()) {
                SharedPreferences sharedPref = VoopeeApplication.getAppContext().getSharedPreferences(
                        "ph.privivex.nce.DebugInfoActivity.java", Context.MODE_PRIVATE);
                boolean isChecked = sharedPref.getBoolean("isDebugEnabled", false);
                if (isChecked) {
                    // The time in the debug entry uses the server offset so it matches server-side
                    // logs.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS a", Locale.ENGLISH);
                    String currentTime = timeFormat.format(new Date(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset()));

                    NCESMSServiceImpl.getInstance().insertDebugInfo("Disconnected. Re-register sent at " + currentTime);

                    Intent intentNotification = new Intent(this, HalfPriceAndroidClientActivity.class);
                    intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntentNotification = PendingIntent.getActivity(VoopeeApplication.getAppContext(), 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Channel "6000" must exist on Android O and later, or the notification is not
                    // shown; it is created just below.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(), "6000")
                            .setContentIntent(pendingIntentNotification)
                            .setSmallIcon(2131232522)
                            .setWhen(System.currentTimeMillis());

                    builder.setContentTitle(StringUtils.getString(2131625022));
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setAutoCancel(true);
                    builder.setColor(Common.getInstance().getAccentColor());

                    // Recreating an existing channel with the same id does not duplicate it. The
                    // null sound keeps it silent; vibration comes from DEFAULT_VIBRATE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //notification channel
                        NotificationChannel mChannel = new NotificationChannel(
                                "6000", "Register Notification", NotificationManager.IMPORTANCE_DEFAULT);
                        mChannel.setSound(null, null);
                        notificationManager.createNotificationChannel(mChannel);
                    }
                    // The fixed id 6000 means each re-register replaces the previous notification
                    // instead of stacking.
                    notificationManager.notify(6000, builder.build());
                }
            }
            // Local use is set again just before sending, matching registerProfile(state).
            localProfile.setUseLocal(true);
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
            // The 2000 ms delay is the throttle window. With repeated disconnects, at most one
            // REGISTER goes out every 2 s. unregister() sets INITIAL, which lets the next call
            // through at once, but a task already queued here will still set READY when it fires.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    registerState = SipManager.RegisterState.READY;

                }
            }, 2000);
        }
    }

    /**
     * Resets the static last-connection type and name, the last callee and the error count.
     */
    public final void clearConnectionInfo() {
        ConnectionReceiver.lastConnectionType = "";
        ConnectionReceiver.lastConnectionName = "";
        lastCallee = null;
        errorCount = 0;
    }

    public final void unregister() {

        try {
            // State and connection info are reset before unregisterProfile is called. They stay
            // reset even if that call throws.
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
     * Like the other static senders below, this needs sipManager set. Errors are printed and not
     * passed back.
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

    public final void sendCardTopUp(CardDetails cardDetails, Class<?> activityClass) {
        // The activity class is stored before sending, so it is kept even if the send throws.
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
     * The in/out variants differ only in the Function code sent with the same settings object.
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

    public final void saveFile(final File file, final String byteBase64) {
        uploadPhoto(file, false, byteBase64, null);
    }

}
