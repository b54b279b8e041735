/*
 * Sets up the whole app when its process starts: crash reporting, the Moods dependency graph,
 * image fetchers and caches, the app's singletons and services, content observers, working folders
 * and per-version upgrade steps. It then exposes most of that through static fields and helpers.
 * That state is shared across the process, and appContext and contentResolver are set only in
 * onCreate, so every helper that reads them needs onCreate to have run first. The first message
 * copy goes through loadInitialData and startInitialSync, which count initialLoadingStep down from
 * 3 and read the alreadySynced flag in the "boomboompaw" preferences. onCreate clears that flag
 * whenever the stored version code differs from the installed one. Other helpers apply user
 * settings to the main activity window or to package components, clear caches, build the app's
 * folders and start the call-log recents sync.
 */
package ph.privivex.nce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.stetho.Stetho;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.privivex.rtp.NCERtpInjector;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.commons.util.NCECommonUtilApplication;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.bitmapfun.util.ImageCache;
import ph.privivex.nce.bitmapfun.util.ImageFetcher;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.client.service.NCERecentServiceSync;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMoodServiceImpl;
import ph.privivex.nce.client.service.impl.NCEOmsServiceImpl;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.client.service.impl.NCEUploadPhotoServiceImpl;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.database.observers.NCENativeMmsSmsObserver;
import ph.privivex.nce.database.observers.NCENativeRecentsContentObserver;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.RecipientCache;
import ph.privivex.nce.messages.SmsObserver;
import ph.privivex.nce.messages.ThreadsObserver;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsComponent;
import ph.privivex.nce.moods.component.MoodsComponent;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.module.MoodsAppModule;
import ph.privivex.nce.moods.module.MoodsNetModule;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.HidingToolbarUtils;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.NCEPresenceHandler;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class VoopeeApplication extends NCECommonUtilApplication {
    public static boolean syncStarted = false;
    public static boolean messageSyncEnabled = true;
    /**
     * startInitialSync runs its steps only while this is true; when it is false that method
     * returns without doing anything.
     */
    public static boolean hasPendingSync = true;
    /**
     * Counts initial loading steps down from 3. loadInitialData takes one after the contacts
     * reload, and startInitialSync takes one in the branches that start no SMS copy of their own.
     */
    public static int initialLoadingStep = 3;
    /**
     * Created in onCreate but registered on the native SMS uri only by startInitialSync, and only
     * while show-all is on.
     */
    public static NCENativeMmsSmsObserver mmsSmsObserver;
    /**
     * Registered on the call log by startRecentsSync and unregistered by clearVoopeeRecents.
     */
    public static NCENativeRecentsContentObserver recentsObserver;
    /**
     * Built in onCreate, each with its own disk folder. ScrollWatcher pauses them and
     * clearCaches(true) empties them.
     */
    public static ImageFetcher emoticonFetcher;
    public static ImageFetcher stickerFetcher;
    public static ImageFetcher mmsPhotoFetcher;
    public static ImageFetcher avatarFetcher;
    public static boolean syncInProgress;
    /**
     * Built in onCreate with loading, empty-uri and failure placeholders, memory and disk caching,
     * and RGB_565 bitmaps.
     */
    public static DisplayImageOptions displayOptions;
    // The fetchers and caches under the names other screens use for them; set in onCreate.
    public static ImageFetcher emoticonWorker;
    public static ImageFetcher stickerWorker;
    public static ImageFetcher myStickerWorker;
    public static ImageFetcher imageLoader;
    public static ImageCache bitmapCache;
    public static ImageCache photoCache;
    public static ImageCache thumbnailCache;
    public static ImageCache avatarCache;
    public static ImageCache imageCache;
    public static ImageCache stickerCache;
    /**
     * Built when the class loads, before onCreate creates the fetchers, so ScrollWatcher checks
     * each fetcher for null before pausing it.
     */
    public static final ScrollWatcher scrollWatcher = new ScrollWatcher();
    /**
     * The same object under a second name, so calls through either one pause the same fetchers.
     */
    public static final ScrollWatcher keyboardState = scrollWatcher;
    /**
     * Dagger graph built in onCreate from the app module and a net module pointed at
     * SettingsProvider.MOODS_HTTP_HOST.
     */
    public MoodsComponent moodsComponent;
    /**
     * Set in onCreate, so getInstance returns null if it is called before that.
     */
    static VoopeeApplication instance;
    static String pendingRecipient = "";
    static String pendingMessage = "";
    /**
     * Set in onCreate from getApplicationContext(); the static helpers below dereference it and
     * would throw a NullPointerException if called before that.
     */
    private static Context appContext;
    private static ContentResolver contentResolver;

    public static VoopeeApplication getInstance() {
        return instance;
    }

    /**
     * Synchronized on the class, so two callers cannot run the sync steps at the same time or both
     * decrement initialLoadingStep in an interleaved way.
     */
    public static synchronized void startInitialSync() {
        if (BuildConfig.DEBUG) {
            Log.e("startinitialSync", "VoopeeApplication.hasPendingSync:: " + hasPendingSync + " Common.getInstance().getVoopeeScreen():: "
                    + Common.getInstance().getVoopeeScreen()
                    + " Common.getInstance().getUpdateNow():: " + Common.getInstance().getUpdateNow() + " Common.getInstance().getSimState():: "
                    + Common.getInstance().getSimState() + " Common.getInstance().getChangeSimOption():: " + Common.getInstance().getChangeSimOption());
        }

        // While a sync is pending, nothing happens until Common reports the screen value 9. A
        // later call made after that screen is reached runs the steps.
        if (hasPendingSync && (Common.getInstance().getVoopeeScreen() != 9))
            return;

        if (hasPendingSync) {
            if (BuildConfig.DEBUG) {
                Log.e("startInitialSync", "INITIAL_LOADING:: " + initialLoadingStep);
            }

            // Sticker caching and the stale-presence reset run on every pass that gets this far,
            // before the message branches.
            StickerParser.cacheStickers();
            resetPresenceIfStale();

            if (BuildConfig.DEBUG) {
                Log.e("startInitialSync", "VoopeeApplication.isFirstMessageSync():: " + isFirstMessageSync() + " NceAppSettings.Messaging.getShowAllValue(getContext()):: " + NceAppSettings.Messaging.getShowAllValue());
            }
            // isFirstMessageSync is true once setAlreadySynced has stored its flag, so this branch
            // handles the case where the first message copy has not been marked done.
            if (!isFirstMessageSync()) {
                // A positive stored value means show-all is on, by the sign rule that onCreate
                // writes. In that case native SMS changes are watched and copied into the app's
                // tables.
                if (NceAppSettings.Messaging.getShowAllValue() > 0) {
                    contentResolver.registerContentObserver(NCEMessagingContract.Sms.smsUri, true, mmsSmsObserver);

                    // date is divided by 1000 to turn milliseconds into seconds and compared with
                    // strftime('%s','now') in seconds. For example, a limit of 30 days keeps rows
                    // from now minus 2,592,000 seconds up to 60 seconds ahead, and rows with type
                    // 3 are excluded.
                    if (SettingsProvider.MESSAGE_LIMIT_ENABLED) {
                        NCESmsSyncServiceImpl.getInstance().syncSms(
                                "(date/1000) BETWEEN (strftime('%s','now')-("
                                        + SettingsProvider.MESSAGE_LIMIT + "*24*60*60)) AND (strftime('%s','now')+60) AND type <>3", true, true);
                    } else {
                        // Without a limit, every row except type 3 is copied.
                        NCESmsSyncServiceImpl.getInstance().syncSms(
                                "type <> 3", true, true);
                    }

                } else {

                    // With show-all off, native messages stop being watched, and the copied native
                    // rows (native_id or native_thread_id set) that are not hidden are deleted.
                    // The null check skips this if the message service has no instance.
                    if (NCEMessageServiceImpl.getInstance() != null) {
                        NCEMessageServiceImpl.getInstance().resolver.unregisterContentObserver(mmsSmsObserver);
                        NCEMessageServiceImpl.getInstance().resolver.delete(NCEMessagingContract.Sms.messagesSmsUri, "native_id IS NOT NULL AND hidden = 0", null);
                        NCEMessageServiceImpl.getInstance().resolver.delete(NCEMessagingContract.Sms.threadsUri, "native_thread_id IS NOT NULL AND hidden = 0", null);
                    }
                    // No SMS copy is started in this branch, so the loading step is counted down
                    // here.
                    initialLoadingStep--;

                    if (BuildConfig.DEBUG) {
                        Log.e("startInitialSync", "sms caching done:: " + initialLoadingStep);
                    }
                }
            } else {

                // After the first copy only the observer registration is brought in line with the
                // show-all setting, and the step is counted down straight away.
                if (NceAppSettings.Messaging.getShowAllValue() > 0) {
                    contentResolver.registerContentObserver(NCEMessagingContract.Sms.smsUri, true, mmsSmsObserver);
                } else {
                    contentResolver.unregisterContentObserver(mmsSmsObserver);
                }
                initialLoadingStep--;
            }
            if (BuildConfig.DEBUG) {
                Log.e("startInitialSync", "VoopeeApplication.isFirstMessageSync():: " + isFirstMessageSync());
                Log.e("startInitialSync", "INITIAL_LOADING:: " + initialLoadingStep);
            }

            // Runs off the calling thread. Only while the copy is not yet marked done, it drops
            // everything queued on the authentication and content feed handlers;
            // removeCallbacksAndMessages(null) removes every callback and message, whatever its
            // token.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    //only do this call for first sync
                    if (!isFirstMessageSync()) {
                        if (BuildConfig.DEBUG) {
                            Log.e("startInitialSync", "CALL BACKS.deleteCallbacks authentication");
                        }
                        // drop pending authentication and content feed callbacks
                        if (CHMoodServicesEvent.get() != null) {
                            Handler handler = (Handler) CHMoodServicesEvent.get().getAuthenticationCallback();
                            if (handler != null) handler.removeCallbacksAndMessages(null);
                            handler = (Handler) CHMoodServicesEvent.get().getContentFeedCallback();
                            if (handler != null) handler.removeCallbacksAndMessages(null);
                        }


                    }
                }
            }).start();


            // Loaded on every pass that gets past the pending-sync check, whichever message branch
            // ran.
            Frequents.load();

        }
    }

    public static void resetPresenceIfStale() {
        /*
            reset all presences to offline if the last saved presence is 24 hours old
         */
        long lastPresenceTime = Common.getInstance().preferences.getLong("pref_last_saved_presence", 0);

        if (BuildConfig.DEBUG) {
            Log.e("resetPresenceIfStale", "current time in millis: " + System.currentTimeMillis() + Common.getInstance().getTimeOffset());
            Log.e("resetPresenceIfStale", "difference: " + (System.currentTimeMillis() + Common.getInstance().getTimeOffset() - lastPresenceTime));

            Log.e("resetPresenceIfStale", "update to offline? " + ((lastPresenceTime != 0) && ((System.currentTimeMillis() + Common.getInstance().getTimeOffset() - lastPresenceTime) >= 24 * 60 * 60 * 1000)));
        }
        // 24*60*60*1000 is 86,400,000 ms. The current time is shifted by Common's time offset
        // before subtracting, so a presence saved exactly one offset-adjusted day ago already
        // counts as stale.
        if ((lastPresenceTime != 0) && ((System.currentTimeMillis() + Common.getInstance().getTimeOffset() - lastPresenceTime) >= 24 * 60 * 60 * 1000)) {
            // The flag is raised before the reset call, so ContactManager can tell that this reset
            // is in progress.
            ContactManager.updatingToOffline = true;
            ContactManager.getInstance().resetAllPresenceToOffline();
        }
    }

    /**
     * clearAll also removes sent media, recordings, the user's own photo entries and all fetcher
     * and ImageLoader caches. With false, only the saved_images folder and ImageLoader's memory
     * cache are cleared.
     */
    public static void clearCaches(boolean clearAll) {
        if (clearAll) {
            //delete sent photos,audio and sent avatars
            NCEFileUtility.deleteDirectory(NCEFileUtility.getSentMediaDir().getAbsolutePath());
            //delete recorded messages
            NCEFileUtility.deleteDirectory(NCEFileUtility.getRecordingsDir().getAbsolutePath());
            // Drops the cached photo keyed by the user's normalized number, so it is loaded again.
            ContactManager.getInstance().photosByNumber.remove(StringUtils.normalizeNumber(Common.getInstance().getUserNumber()));
            // The SIM number may have no matching contact; only when it has one is that contact's
            // photo dropped by contact id.
            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getSimNumber())) != null) {
                ContactManager.getInstance().photosByContactId.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getSimNumber())).getContactId());
            }

            // The four fetchers must already exist; onCreate calls this only after building them.
            mmsPhotoFetcher.clearCache();
            avatarFetcher.clearCache();
            stickerFetcher.clearCache();
            emoticonFetcher.clearCache();
            // ImageLoader is used only after init, so calling this before initialisation does not
            // touch it.
            if(ImageLoader.getInstance().isInited()){
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            }
        }
        //delete cached contacts photo
        File cacheDir = ImageCache.getDiskCacheDir(appContext, "saved_images");
        if (cacheDir.exists()) {
            SmsMmsUtils.deleteFolder(cacheDir, true);
        }

        if(ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    /**
     * Stores the flag that isFirstMessageSync reads. The write goes through
     * AbstractPrefsPersistStrategy.persist rather than a direct commit or apply.
     */
    public static void setAlreadySynced() {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                "boomboompaw", android.content.Context.MODE_PRIVATE).edit();
        editor.putBoolean("alreadySynced", true);
        AbstractPrefsPersistStrategy.persist(editor);
    }

    /**
     * Returns false until setAlreadySynced runs, and again after onCreate resets the flag on a
     * version change.
     */
    public static boolean isFirstMessageSync() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "boomboompaw", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("alreadySynced", false);
    }

    /**
     * Returns the same object as getAppContext; both are null before onCreate.
     */
    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The first loading that the main screen waits for on its splash, once the storage permission
     * is there: the app's folders (sign-up clears the media folder that onCreate made them in),
     * the contacts, then the stickers and the first message copy, which startInitialSync starts.
     * Each of the three counts initialLoadingStep down once it is done.
     */
    public static void loadInitialData() {
        createAppDirectories();
        ContactManager.getInstance().reload();
        initialLoadingStep--;
        startInitialSync();
    }

    /**
     * Repeats the folder and file-copy steps that onCreate also runs at startup.
     */
    public static void initialize() {
        createAppDirectories();
        SmsMmsUtils.copyFilesTo(new File(Constants.APP_FILES_DIR));
    }

    public static int getDefaultTextSize() {
        return 16;
    }

    /**
     * Applies the haptic setting to the current main activity's decor view. It does nothing when
     * there is no activity or window, so it must be called again once one exists.
     */
    public static void updateHapticFeedback() {
        HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().setHapticFeedbackEnabled(NceAppSettings.Core.isHapticEnabled());
        }
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display on only while this window is visible. Clearing the
     * flag gives the screen timeout back to the system.
     */
    public static void updateWakeLock() {
        HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        if (activity != null && activity.getWindow() != null) {
            if (NceAppSettings.Core.isWakeLockEnabled()) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Pauses the image fetchers while a list flings, so decoding does not hold up the scroll.
     */
    public static class ScrollWatcher {
        /**
         * The same flag goes to all four fetchers, so a fling pauses emoticon, sticker, MMS photo
         * and avatar loading together, and passing false resumes all of them.
         */
        public void setScrolling(boolean scrolling) {
            if (emoticonFetcher != null) emoticonFetcher.setPauseWork(scrolling);
            if (stickerFetcher != null) stickerFetcher.setPauseWork(scrolling);
            if (mmsPhotoFetcher != null) mmsPhotoFetcher.setPauseWork(scrolling);
            if (avatarFetcher != null) avatarFetcher.setPauseWork(scrolling);
        }

        /**
         * Forwards to setScrolling with no difference in behaviour.
         */
        public void setListScrolling(boolean scrolling) {
            setScrolling(scrolling);
        }
    }

    public static ContentResolver getResolver() {
        return contentResolver;
    }

    /**
     * Enables or disables the named activity alias to match the setting. PackageManager keeps that
     * state across restarts, and DONT_KILL_APP keeps the process alive while it changes.
     */
    public static void updateOutgoingCallAlias() {
        PackageManager pm = appContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(appContext, "ph.privivex.nce.AliasHPClientActivityForOutgoingCall"),
                NceAppSettings.Core.isOutgoingCallAliasEnabled() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Same approach as updateOutgoingCallAlias, applied to the SMS alias and its own setting.
     */
    public static void updateOutgoingSmsAlias() {
        PackageManager pm = appContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(appContext, "ph.privivex.nce.AliasHPClientActivityForOutgoingSms"),
                NceAppSettings.Core.isOutgoingSmsAliasEnabled() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * If the package lookup fails, the fixed fallback text is returned instead of a version name.
     */
    public static String getAppVersionName() {
        String versionName = "Cannot get app version";
        PackageInfo pinfo;
        try {
            pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Returns -1 if the package lookup fails. onCreate compares this value with the show-all value
     * and with the stored "version_code".
     */
    public static int getAppVersionCode() {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * One-way flag: it is written only while unset, so repeated calls do no further writes and
     * nothing here clears it.
     */
    public static void markRecentFirstSync() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "rFirstSync", android.content.Context.MODE_PRIVATE);
        boolean isRecentFirstSync = prefs.getBoolean("isRecentFirstSync", false);
        if (!isRecentFirstSync) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isRecentFirstSync", true);
            AbstractPrefsPersistStrategy.persist(editor);
        }
    }

    /**
     * Reads the flag that markRecentFirstSync sets; it is false before that.
     */
    public static boolean isRecentFirstSync() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "rFirstSync", android.content.Context.MODE_PRIVATE);
        return prefs.getBoolean("isRecentFirstSync", false);
    }

    /**
     * On Android 8 and later a notification shows only if a channel with the builder's id exists,
     * which the block below creates before notify runs.
     */
    public static void showDowngradeNotification() {
        String CHANNEL_ID = "0x0212344";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        mBuilder.setContentTitle(appContext.getString(R.string.app_name));
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(appContext.getString(R.string.current_non_supported_version));
        mBuilder.setSmallIcon(R.drawable.ic_launcher_voopee);
        mBuilder.setColor(Common.getInstance().getThemeColor());

        Notification notification = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        CharSequence name = "Downgrade Notification";
        // Channels exist only from Android 8. Creating one again with the same id does not add a
        // second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Passing a null sound makes notifications on this channel silent.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id means a repeat call replaces the notification already shown instead of
        // adding another.
        notificationManager.notify(2171716, notification);
    }

    public static void startRecentsSync() {
        // notifyForDescendants is false, so the observer hears changes to the call log uri itself
        // but not to its descendant uris.
        contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, false, recentsObserver);

        final Intent recentSyncService = new Intent(appContext, NCERecentServiceSync.class);
        // The service reads the "needsThread" extra from this intent.
        recentSyncService.putExtra("needsThread", true);
        // On Android 8 and later, startService from the background throws IllegalStateException.
        // It is caught here, so the observer stays registered even when the service does not
        // start.
        try {
            appContext.startService(recentSyncService);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void clearVoopeeRecents() {
        // The observer is removed before the rows are deleted, so this delete does not trigger it.
        appContext.getContentResolver().unregisterContentObserver(recentsObserver);
        RecentsDb.getDatabase().delete("recents", "isVoopee=1", null);
        // Raising the flag lets RecentsDialog know its contact data changed.
        RecentsDialog.contactsChanged = true;

    }

    /**
     * Safe to call more than once: each folder and .nomedia file is created only if it is absent.
     * The temporary transfer and cache folders are deleted on every call.
     */
    public static void createAppDirectories() {
        File tempPhotoDir = new File(Constants.TEMP_PHOTO_DIR);
        File tempAudioDir = new File(Constants.TEMP_AUDIO_DIR);
        File sentPhotosDir = new File(Constants.SENT_PHOTOS_DIR);
        File sentAudioDir = new File(Constants.SENT_AUDIO_DIR);
        File stickerCacheDir = new File(Constants.STICKER_CACHE_DIR);
        File oneShotImageCacheDir = new File(Constants.ONE_SHOT_IMAGE_CACHE_DIR);
        File videoDownloadDir = new File(Constants.VIDEO_DOWNLOAD_DIR);
        File photoVideoDir = new File(Constants.PHOTO_VIDEO_DIR);
        File compressedVideo = new File(Constants.COMPRESSED_VIDEO_DIR);
        File tempVideoUpload = new File(Constants.TEMP_VIDEO_UPLOAD_DIR);
        File tempUpload = new File(Constants.TEMP_UPLOAD_DIR);
        File tempVideoDownload = new File(Constants.TEMP_VIDEO_DOWNLOAD_DIR);
        File tempDownload = new File(Constants.TEMP_DOWNLOAD_DIR);
        File tempThumbUpload = new File(Constants.TEMP_THUMB_UPLOAD_DIR);
        File tempSoundRecordingDir = new File(Constants.TEMP_SOUND_RECORDING_DIR);
        File tempVoicemailDir = new File(Constants.TEMP_VOICEMAIL_DIR);

        // mkdirs also creates any missing parent folders.
        if (!tempPhotoDir.exists()) {
            tempPhotoDir.mkdirs();
        }


        // This folder gets no .nomedia marker, unlike the other photo and audio folders.
        if(!compressedVideo.exists()){
            compressedVideo.mkdirs();
        }

        // An empty .nomedia file tells the Android media scanner to skip the folder, so temporary
        // photos stay out of the gallery.
        File nomediaTempPhotoFile = new File(Constants.TEMP_PHOTO_DIR + "/.nomedia");

        if (!nomediaTempPhotoFile.exists()) {
            try {
                nomediaTempPhotoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!sentPhotosDir.exists()) {
            sentPhotosDir.mkdirs();
        }

        File nomediaSentPhotosFile = new File(Constants.SENT_PHOTOS_DIR + "/.nomedia");

        if (!nomediaSentPhotosFile.exists()) {
            try {
                nomediaSentPhotosFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!tempAudioDir.exists()) {
            tempAudioDir.mkdirs();
        }

        File nomediaTempAudioFile = new File(Constants.TEMP_AUDIO_DIR + "/.nomedia");

        if (!nomediaTempAudioFile.exists()) {
            try {
                nomediaTempAudioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!sentAudioDir.exists()) {
            sentAudioDir.mkdirs();
        }

        File nomediaSentAudioFile = new File(Constants.SENT_AUDIO_DIR + "/.nomedia");

        if (!nomediaSentAudioFile.exists()) {
            try {
                nomediaSentAudioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!stickerCacheDir.exists()) {
            stickerCacheDir.mkdirs();
        }

        File nomediaStickerCacheFile = new File(Constants.STICKER_CACHE_DIR + "/.nomedia");

        if (!nomediaStickerCacheFile.exists()) {
            try {
                nomediaStickerCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!oneShotImageCacheDir.exists()) {
            oneShotImageCacheDir.mkdirs();
        }

        File nomediaOneShotCacheFile = new File(Constants.ONE_SHOT_IMAGE_CACHE_DIR + "/.nomedia");

        if (!nomediaOneShotCacheFile.exists()) {
            try {
                nomediaOneShotCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // move an existing video download folder, otherwise create the new one
        if (!videoDownloadDir.exists()) {
            photoVideoDir.mkdirs();
        } else {
            videoDownloadDir.renameTo(photoVideoDir);
        }

        if (!tempSoundRecordingDir.exists()) {
            tempSoundRecordingDir.mkdirs();
        }

        File nomediaTempSoundRecordingFile = new File(Constants.TEMP_SOUND_RECORDING_DIR + "/.nomedia");

        if (!nomediaTempSoundRecordingFile.exists()) {
            try {
                nomediaTempSoundRecordingFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (!tempVoicemailDir.exists()) {
            tempVoicemailDir.mkdirs();
        }

        File nomediaTempVoicemailFile = new File(Constants.TEMP_VOICEMAIL_DIR + "/.nomedia");

        if (!nomediaTempVoicemailFile.exists()) {
            try {
                nomediaTempVoicemailFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (BuildConfig.DEBUG) {
            Log.e("doVoopeeUpdate", "tempVideoDownload.exists()::" + tempVideoDownload.exists());
            Log.e("doVoopeeUpdate", "tempDownload.exists()::" + tempDownload.exists());
            Log.e("doVoopeeUpdate", "tempVideoUpload.exists()::" + tempVideoUpload.exists());
            Log.e("doVoopeeUpdate", "tempUpload.exists()::" + tempUpload.exists());
            Log.e("doVoopeeUpdate", "tempThumbUpload.exists()::" + tempThumbUpload.exists());
        }


        // remove leftover temporary transfer folders
        if (tempVideoDownload.exists()) {
            SmsMmsUtils.deleteFolder(tempVideoDownload, true);
        }

        if (tempDownload.exists()) {
            SmsMmsUtils.deleteFolder(tempDownload, true);
        }

        if (tempVideoUpload.exists()) {
            SmsMmsUtils.deleteFolder(tempVideoUpload, true);
        }

        if (tempUpload.exists()) {
            SmsMmsUtils.deleteFolder(tempUpload, true);
        }

        if (tempThumbUpload.exists()) {
            SmsMmsUtils.deleteFolder(tempThumbUpload, true);
        }

        // The recordings and sent media cache folders are removed on every call as well.
        NCEFileUtility.deleteDirectory(NCEFileUtility.getRecordingsCacheDir(true).getAbsolutePath());
        NCEFileUtility.deleteDirectory(NCEFileUtility.getSentMediaCacheDir(true).getAbsolutePath());

    }

    /**
     * Configures the global ImageLoader with a 2,097,152-byte (2 MiB) LRU memory cache and 3
     * threads. onCreate builds its own configuration with 10 MiB instead.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800);

        // NORM_PRIORITY - 2 is priority 3, below the UI thread. FIFO runs queued loads in the
        // order they were requested.
        config.threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2097152))
                .memoryCacheSize(2097152)
                .memoryCacheSizePercentage(13)
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs();

        // Builds the configuration and installs it on the ImageLoader singleton.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * The order matters: the static context fields are set before the singletons that may read
     * them, and the fetchers are built before clearCaches uses them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Stetho and Crashlytics start first, so failures later in onCreate can be inspected and
        // reported.
        Stetho.initializeWithDefaults(this);
        Fabric.with(this, new Crashlytics());
        // the share dialogs of the main screen and Moods need the Facebook SDK started
        FacebookSdk.sdkInitialize(this);
        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        moodsComponent = DaggerMoodsComponent.builder()
                .moodsAppModule(new MoodsAppModule(this))
                .moodsNetModule(new MoodsNetModule(SettingsProvider.MOODS_HTTP_HOST))
                .build();

        // The FFmpeg binary is loaded only on Jelly Bean (API 16) and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            FFmpeg ffmpeg = FFmpeg.getInstance(this);
            try {
                // Each callback only logs, and only in debug builds, so a failed load leaves no
                // other trace here.
                ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        if (BuildConfig.DEBUG) { Log.e("FFmpeg", "onStart"); }
                    }

                    @Override
                    public void onFailure() {
                        if (BuildConfig.DEBUG) { Log.e("FFmpeg", "onFailure"); }
                    }

                    @Override
                    public void onSuccess() {

                        if (BuildConfig.DEBUG) { Log.e("onSuccess", "Success"); }

                    }

                    @Override
                    public void onFinish() {

                        if (BuildConfig.DEBUG) { Log.e("FFmpeg", "onFinish"); }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These three fields must be set before the initialisers below, because the static helpers
        // read appContext and contentResolver.
        instance = this;
        appContext = getApplicationContext();
        contentResolver = getContentResolver();

        // Only SecurityException and NullPointerException are caught. Either one skips every
        // remaining step in this block but lets the app start, while other exceptions propagate
        // out of onCreate.
        try {

            // Common is initialised first because most later steps call Common.getInstance().
            Common.init();
            NCEContactsServiceImpl.init();
            ContactManager.init();
            NCEDatabase.init();
            RecentsDb.init();
            EmoticonParser.initInstance();
            StickerParser.initInstance();
            MessagesCache.init();

            HidingToolbarUtils.init();

            // On first launch the mood statistics are cleared on a separate thread, so onCreate
            // does not wait for it.
            if (Common.getInstance().isFirstLaunch()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppStatistics.AppMoodRepository.clear();
                    }
                }).start();
            }





            // Each cache's parameters are tied to a folder name. The fetchers and the ImageCache
            // objects below that share a name share that folder.
            ImageCache.ImageCacheParams cacheAvatar = new ImageCache.ImageCacheParams(
                    this, "saved_avatar");
            ImageCache.ImageCacheParams cacheMms = new ImageCache.ImageCacheParams(
                    this, "saved_mms_photos");

            ImageCache.ImageCacheParams cacheEmo = new ImageCache.ImageCacheParams(
                    this, "saved_emoticons");

            ImageCache.ImageCacheParams cacheStick = new ImageCache.ImageCacheParams(
                    this, "saved_stickers");

            // Target sizes are given in dp and turned into pixels for this device: 32 for
            // emoticons, 100 for stickers, 150 for MMS photos and 75 for avatars.
            emoticonFetcher = new ImageFetcher(this, Utils.dpToPx(32), "saved_emoticons");
            stickerFetcher = new ImageFetcher(this, Utils.dpToPx(100), "saved_stickers");
            mmsPhotoFetcher = new ImageFetcher(this, Utils.dpToPx(150), "saved_mms_photos");
            avatarFetcher = new ImageFetcher(this, Utils.dpToPx(75), "saved_avatar");
            emoticonFetcher.setLoadingImage(R.drawable.avatar_loading);
            stickerFetcher.setLoadingImage(R.drawable.avatar_loading);
            mmsPhotoFetcher.setLoadingImage(R.drawable.avatar_loading);
            avatarFetcher.setLoadingImage(R.drawable.camera_icon);
            emoticonFetcher.addImageCache(cacheEmo);
            stickerFetcher.addImageCache(cacheStick);
            mmsPhotoFetcher.addImageCache(cacheMms);
            avatarFetcher.addImageCache(cacheAvatar);
            // These are only second names for the same objects: stickerWorker and myStickerWorker
            // are both the sticker fetcher, and imageLoader is the avatar fetcher.
            emoticonWorker = emoticonFetcher;
            stickerWorker = stickerFetcher;
            myStickerWorker = stickerFetcher;
            imageLoader = avatarFetcher;
            // photoCache is the same object as bitmapCache and imageCache the same as avatarCache.
            // Only thumbnailCache uses saved_images, the folder that clearCaches deletes on every
            // launch.
            bitmapCache = new ImageCache(this, cacheMms);
            photoCache = bitmapCache;
            thumbnailCache = new ImageCache(this, new ImageCache.ImageCacheParams(this, "saved_images"));
            avatarCache = new ImageCache(this, cacheAvatar);
            imageCache = avatarCache;
            stickerCache = new ImageCache(this, cacheStick);

            // This global ImageLoader configuration uses a 10,485,760-byte (10 MiB) LRU memory
            // cache.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                    .memoryCacheExtraOptions(480, 800)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(10485760))
                    .memoryCacheSize(10485760)
                    .imageDownloader(new BaseImageDownloader(this))
                    .imageDecoder(new BaseImageDecoder(true))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .writeDebugLogs();

            // RGB_565 takes 2 bytes per pixel instead of 4. The new Handler() is bound to the main
            // thread's looper because onCreate runs on that thread.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar_loading)
                    .showImageForEmptyUri(R.drawable.avatar_loading)
                    .showImageOnFail(2131232729)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .handler(new Handler())
                    .build();

            // ImageLoader must be initialised here, before clearCaches below calls it.
            ImageLoader.getInstance().init(config.build());

            // A first launch wipes every cache and sent media; later launches clear only the
            // contact photo folder and the memory cache.
            if (Common.getInstance().isFirstLaunch()) {
                clearCaches(true);
            } else {
                clearCaches(false);
            }

            RichLinkCache.init(this);
            EmojiCache.init(this);

            // RTP, recipient, contact data and presence helpers start before the services that
            // follow.
            NCERtpInjector.init(this);
            RecipientCache.init();
            ContactsDataAccess.init(); //initialize contact's data access
            NCEPresenceHandler.init();

            // Each service singleton is initialised once here at startup.
            NCEUploadPhotoServiceImpl.init();
            NCEMessageServiceImpl.init();
            NCEFavoritesServiceImpl.initialize();
            NCEPresenceServiceImpl.init();
            NCEMoodServiceImpl.init();
            NCESmsSyncServiceImpl.init();
            NCESMSServiceImpl.init();
            NCECallServiceImpl.initInstance();
            NCEOmsServiceImpl.init();
            NCESpeedChatServiceImpl.init();

            // The null checks skip clearing collections that were never created, so presence state
            // starts empty on each process start.
            if (NCEPresenceSync.pendingPresences != null) {
                NCEPresenceSync.pendingPresences.clear();
            }

            if (NCEPresenceSync.pendingSubscribeFlags != null) {
                NCEPresenceSync.pendingSubscribeFlags.clear();
            }

            NCEPresenceSync.lastPresence = "";

            //custom native db observers
            mmsSmsObserver = new NCENativeMmsSmsObserver(new Handler());
            // The recents observer comes from a singleton; like mmsSmsObserver, it is registered
            // later, by startRecentsSync.
            recentsObserver = NCENativeRecentsContentObserver.getInstance();

            // This has its own try, so failing to register, for example without contacts
            // permission, does not skip the folder and migration steps below.
            try {
                contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        false, ContactsContentObserver.getInstance());
                contentResolver.registerContentObserver(NCEMessagingContract.Sms.messagesSmsUri,
                        true, SmsObserver.obtainInstance());
                contentResolver.registerContentObserver(NCEMessagingContract.Sms.threadsUri, true,
                        ThreadsObserver.obtainInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs before the file copy so the target folders exist.
            createAppDirectories();
            // copy required files on start up
            SmsMmsUtils.copyFilesTo(new File(Constants.APP_FILES_DIR));
            // Asks the media store to refresh after the copy.
            SmsMmsUtils.refreshMediaStore();
            AppStatistics.launchCount.intValue();
            // Counts this launch in AppStatistics.
            AppStatistics.recordLaunch();

            if (BuildConfig.DEBUG) {
                Log.e("doVoopeeUpdate", "doVoopeeUpdate:: oldVersionCode :: " + Math.abs(NceAppSettings.Messaging.getShowAllValue()));
                Log.e("doVoopeeUpdate", "doVoopeeUpdate:: latestVersionCode :: " + VoopeeApplication.getAppVersionCode());
            }

            // The show-all value stores the version code with its sign as the setting. A mismatch
            // marks the first message copy as not done, so startInitialSync copies messages again
            // after an upgrade. If the lookup gives -1, no value is written back and the reset
            // repeats on every launch.
            if (VoopeeApplication.getAppVersionCode() != Math.abs(NceAppSettings.Messaging.getShowAllValue())) {
                AbstractPrefsPersistStrategy.persist(appContext.getSharedPreferences("boomboompaw", android.content.Context.MODE_PRIVATE).edit().putBoolean("alreadySynced", false));
                // Any valid version code is written back. For example, at version 100 show-all on
                // gives 100 and show-all off gives -100.
                if (VoopeeApplication.getAppVersionCode() > 0) {
                    if (NceAppSettings.Messaging.isShowAll()) {
                        NceAppSettings.Messaging.setShowAllValue(VoopeeApplication.getAppVersionCode());
                    } else {
                        NceAppSettings.Messaging.setShowAllValue(-VoopeeApplication.getAppVersionCode());
                    }
                }
            }

            // "version_code" defaults to 0, so a fresh install also takes this branch. The steps
            // for 105, 103, 100 and 96 run only when the new code equals that number exactly.
            if (VoopeeApplication.getAppVersionCode() > Common.getInstance().preferences.getInt("version_code", 0)) {
                Common.getInstance().setVersionCode(VoopeeApplication.getAppVersionCode());

                // Version 105 clears the mute state and sets the recents update timestamp to the
                // sum of the calls, messages, contacts, favorites and moods timestamps.
                if (VoopeeApplication.getAppVersionCode() == 105) {
                    Common.getInstance().setMuteState(0);
                    //set new recentsupdateTs
                    Common.getInstance().setRecentsUpdateTs(Common.getInstance().getCallsUpdateTs() + Common.getInstance().getMessagesUpdateTs() + Common.getInstance().getContactsUpdateTs() + Common.getInstance().getFavoritesUpdateTs() + Common.getInstance().getMoodsUpdateTs());
                } else if (VoopeeApplication.getAppVersionCode() == 103) {
                    NceAppSettings.Messaging.setMigrationFlag(true);
                } else if (VoopeeApplication.getAppVersionCode() == 100) {
                    clearCaches(true);
                    //only delete convo history
                    if (Common.getInstance().getConversationHistory() != null) {
                        Common.getInstance().getConversationHistory().clear();
                    } else {
                        Common.getInstance().setConversationHistory(new ConcurrentHashMap<String, Long>());
                    }
                    Common.getInstance().setMuteState(0);
                } else if (VoopeeApplication.getAppVersionCode() == 96) {
                    avatarFetcher.clearCache();
                }

                // On every upgrade, whatever the version, recent emoticons are cleared and the tab
                // states, last-used values and start tab go back to fixed defaults.
                RecentEmoticonsTable.clearRecentEmoticons();
                Common.getInstance().setContactsTabState(1);
                Common.getInstance().setMessagesTabState(1);
                Common.getInstance().setRecentsTabState(1);
                Common.getInstance().setFavoritesTabState(1);
                Common.getInstance().setMoodsTabState(0);
                Common.getInstance().setLastDialedNumber("");
                Common.getInstance().setLastMessageNumber("");
                Common.getInstance().setLastRecent((RecentsInfo) null);
                Common.getInstance().setLastSearchText("");
                Common.getInstance().setStartTab(1);
            }

            // Initialised after the upgrade steps.
            MoodsDatabaseVariable.init();

            // A missing install time (0) is filled in even on later launches, using the clock
            // shifted by Common's time offset.
            if (Common.getInstance().isFirstLaunch() || Common.getInstance().getInstallTs() == 0) {
                if (BuildConfig.DEBUG) {
                    Log.e("onCreate", "setInstallTs: " + System.currentTimeMillis() + Common.getInstance().getTimeOffset());
                }
                Common.getInstance().setInstallTs(System.currentTimeMillis() + Common.getInstance().getTimeOffset());
            }

        } catch (SecurityException s) {

            // The error is only printed and setup stops at the step that failed.
            s.printStackTrace();

        } catch (NullPointerException ne) {

            ne.printStackTrace();
        }

    }


}
