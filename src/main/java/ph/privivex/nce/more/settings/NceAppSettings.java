/*
 * Reads and writes the user's app settings as typed preference values through four private
 * helpers, which put "settings." before each key and persist every write with a one-key editor.
 * The nested Core, Contacts, Messaging and Notifications classes hold only static accessors.
 * Several getters are aliases that call another getter, and two Contacts setters also switch the
 * sync framework for the app's account. Listeners are kept in static fields: one whole-settings
 * listener and a copy-on-write list of ISettingsChangeListener. They are told only when
 * Notifications.update is called; writing a value on its own tells no one.
 */
package ph.privivex.nce.more.settings;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.utils.AccountsUtils;

/**
 * The user's app settings, grouped as Core, Contacts, Messaging and Notifications. Each value is
 * kept in the default SharedPreferences under "settings.<group>.<name>", so it survives a restart.
 */
public class NceAppSettings {

    /** Told when the settings were replaced as a whole. */
    public interface SettingsChangedListener {
        /**
         * Called before any registered ISettingsChangeListener each time notifySettingsChanged
         * runs.
         */
        void onSettingsChanged();
    }

    /**
     * A single slot: setting a new listener drops the previous one, and setting null clears it.
     */
    private static SettingsChangedListener settingsChangedListener;
    /**
     * Copy-on-write, so a listener can register or unregister while notifySettingsChanged walks
     * the list; the loop sees the list as it was when the loop started.
     */
    private static final List<ISettingsChangeListener> listeners = new CopyOnWriteArrayList<ISettingsChangeListener>();
    /**
     * Bound to the main looper when the class loads, so execute can post from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Looked up from the application context on each access; the platform returns the same cached
     * instance for the default file each time.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(VoopeeApplication.getAppContext());
    }

    /**
     * Reads "settings." + key, so "core.sip" is read as "settings.core.sip", and returns
     * defaultValue when the key was never written. A value stored under the same key with another
     * type makes SharedPreferences throw ClassCastException.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean("settings." + key, defaultValue);
    }

    /**
     * Each write opens its own editor for a single key, and persist applies it. Reads see the new
     * value at once, while the disk write happens later.
     */
    private static void putBoolean(String key, boolean value) {
        AbstractPrefsPersistStrategy.persist(prefs().edit().putBoolean("settings." + key, value));
    }

    /**
     * Uses the same key prefix as getBoolean, so an int and a boolean must never share a name.
     */
    private static int getInt(String key, int defaultValue) {
        return prefs().getInt("settings." + key, defaultValue);
    }

    private static void putInt(String key, int value) {
        AbstractPrefsPersistStrategy.persist(prefs().edit().putInt("settings." + key, value));
    }

    public static void setSettingsChangedListener(SettingsChangedListener listener) {
        settingsChangedListener = listener;
    }

    /**
     * Null is ignored and a listener already in the list is not added again, so each one is told
     * once per change.
     */
    public static void registerListener(ISettingsChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not in the list does nothing.
     */
    public static void unregisterListener(ISettingsChangeListener listener) {
        listeners.remove(listener);
    }

    /** Runs the task on the main thread once the current work there is done. */
    public static void execute(Runnable task) {
        // Posts to the end of the main queue, so even when called on the main thread the task runs
        // after the caller returns, not inline.
        mainHandler.post(task);
    }

    /**
     * Runs on the caller's thread: first the whole-settings listener, then each registered
     * listener. Of the three ISettingsChangeListener callbacks, only onGeneralSettingsChanged is
     * called here.
     */
    private static void notifySettingsChanged() {
        if (settingsChangedListener != null) {
            settingsChangedListener.onSettingsChanged();
        }
        for (ISettingsChangeListener listener : listeners) {
            listener.onGeneralSettingsChanged();
        }
    }

    /**
     * Keys under core.: the core and wake-lock switches default to off, and every other flag read
     * here defaults to on.
     */
    public static class Core {

        public static boolean isCoreEnabled() {
            return getBoolean("core.enabled", false);
        }

        public static void setCoreEnabled(boolean enabled) {
            putBoolean("core.enabled", enabled);
        }

        public static boolean isSipEnabled() {
            return getBoolean("core.sip", true);
        }

        public static void setSipEnabled(boolean enabled) {
            putBoolean("core.sip", enabled);
        }

        public static boolean isHapticEnabled() {
            return getBoolean("core.haptic", true);
        }

        public static void setHapticEnabled(boolean enabled) {
            putBoolean("core.haptic", enabled);
        }

        public static boolean isWakeLockEnabled() {
            return getBoolean("core.wakelock", false);
        }

        public static void setWakeLockEnabled(boolean enabled) {
            putBoolean("core.wakelock", enabled);
        }

        /** The background service keeps a notification and runs in the foreground. */
        public static boolean isForegroundServiceEnabled() {
            // Defaults to true, so the service runs in the foreground until the flag is written
            // false.
            return getBoolean("core.foreground", true);
        }

        /**
         * The inverse of the foreground flag, so it is false until that flag is set to false.
         */
        public static boolean isForegroundDisabled() {
            return !isForegroundServiceEnabled();
        }

        /**
         * Reads notifications.enabled through Notifications, not a core key, so the two getters
         * always agree.
         */
        public static boolean isNotificationEnabled() {
            return Notifications.isEnabled();
        }

        public static boolean isInBackground() {
            return Utils.isInBackground();
        }

        public static boolean isOutgoingCallAliasEnabled() {
            return getBoolean("core.alias.call", true);
        }

        public static boolean isOutgoingSmsAliasEnabled() {
            return getBoolean("core.alias.sms", true);
        }
    }

    /**
     * Keys under contacts.: sync, display and search default to on, and backup defaults to off.
     */
    public static class Contacts {

        public static boolean isContactSyncEnabled() {
            return getBoolean("contacts.sync", true);
        }

        public static boolean isSyncEnabled() {
            // An alias that reads the same contacts.sync key as isContactSyncEnabled.
            return isContactSyncEnabled();
        }

        /** Also switches the contacts sync adapter of the app's account on or off. */
        public static void setSyncEnabled(Context context, boolean enabled) {
            // The preference is written first, so it changes even when no account exists and the
            // sync framework is left untouched.
            putBoolean("contacts.sync", enabled);
            Account account = AccountsUtils.getAccount();
            if (account != null) {
                // Turns automatic syncing of the contacts authority for the app's account on or
                // off to match the new value.
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, enabled);
                if (enabled) {
                    // An immediate sync, with no extras, is requested only when enabling;
                    // disabling only stops future automatic syncs.
                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
                }
            }
        }

        public static void setCallLogEnabled(Context context, boolean enabled) {
            putBoolean("contacts.sync", enabled);
            Account account = AccountsUtils.getAccount();
            if (account != null) {
                // Only automatic syncing of the call log authority is switched here; no sync is
                // requested.
                ContentResolver.setSyncAutomatically(account, CallLog.AUTHORITY, enabled);
            }
        }

        public static boolean isContactBackupEnabled() {
            return getBoolean("contacts.backup", false);
        }

        public static void setContactBackupEnabled(boolean enabled) {
            putBoolean("contacts.backup", enabled);
        }

        public static boolean isContactDisplayEnabled() {
            return getBoolean("contacts.display", true);
        }

        public static void setContactDisplayEnabled(boolean enabled) {
            putBoolean("contacts.display", enabled);
        }

        public static boolean isContactSearchEnabled() {
            return getBoolean("contacts.search", true);
        }

        public static void setContactSearchEnabled(Context context, boolean enabled) {
            putBoolean("contacts.search", enabled);
        }
    }

    /**
     * Keys under messaging.: each boolean's default is given in its getter, and every int defaults
     * to 0 except showall, which defaults to 1.
     */
    public static class Messaging {

        public static boolean isEnabled() {
            return getBoolean("messaging.enabled", true);
        }

        public static void setEnabled(Context context, boolean enabled) {
            putBoolean("messaging.enabled", enabled);
        }

        public static boolean isEnabledOnWifi() {
            return getBoolean("messaging.wifi", true);
        }

        public static boolean isEnabledOnMobile() {
            return getBoolean("messaging.mobile", true);
        }

        public static boolean isEmoticonsEnabled() {
            return getBoolean("messaging.emoticons", true);
        }

        public static boolean isInviteEnabled() {
            return getBoolean("messaging.invite", true);
        }

        public static boolean isAudioPreviewEnabled() {
            return getBoolean("messaging.audiopreview", true);
        }

        public static void setAudioPreviewEnabled(boolean enabled) {
            putBoolean("messaging.audiopreview", enabled);
        }

        public static boolean isAutoDownloadAudio() {
            return getBoolean("messaging.autodownload.audio", true);
        }

        public static boolean isAutoSendEnabled() {
            // Off by default, unlike most messaging flags.
            return getBoolean("messaging.autosend", false);
        }

        public static void setAutoSendEnabled(boolean enabled) {
            putBoolean("messaging.autosend", enabled);
        }

        public static void setAlwaysOnEnabled(boolean enabled) {
            putBoolean("messaging.alwayson", enabled);
        }

        public static boolean isDeliveryReportEnabled() {
            return getBoolean("messaging.deliveryreport", true);
        }

        public static void setDeliveryReportEnabled(boolean enabled) {
            putBoolean("messaging.deliveryreport", enabled);
        }

        public static boolean isReadReceiptEnabled() {
            return getBoolean("messaging.readreceipt", true);
        }

        public static void setReadReceiptEnabled(Context context, boolean enabled) {
            putBoolean("messaging.readreceipt", enabled);
        }

        public static boolean isLiveEmojiEnabled() {
            return getBoolean("messaging.liveemoji", true);
        }

        public static void setLiveEmojiEnabled(boolean enabled) {
            putBoolean("messaging.liveemoji", enabled);
        }

        public static boolean isSignatureEnabled() {
            return getBoolean("messaging.signature", false);
        }

        public static void setSignatureEnabled(boolean enabled) {
            putBoolean("messaging.signature", enabled);
        }

        /** Secure MMS reports; the caller sends the new value to the service itself. */
        public static boolean isReportEnabled() {
            return getBoolean("messaging.report", false);
        }

        /**
         * With save false nothing is written, so the stored value, and what isReportEnabled
         * returns, stay as they were.
         */
        public static void setReportEnabled(boolean enabled, boolean save) {
            if (save) {
                putBoolean("messaging.report", enabled);
            }
        }

        public static boolean isNotifySoundEnabled() {
            return getBoolean("messaging.notify.sound", true);
        }

        public static void setNotifySoundEnabled(Context context, boolean enabled) {
            putBoolean("messaging.notify.sound", enabled);
        }

        public static boolean isNotifyVibrateEnabled() {
            return getBoolean("messaging.notify.vibrate", true);
        }

        public static void setNotifyVibrateEnabled(Context context, boolean enabled) {
            putBoolean("messaging.notify.vibrate", enabled);
        }

        public static boolean isMessageStatusEnabled() {
            return getBoolean("messaging.status", true);
        }

        public static boolean isPhotoConfirmationEnabled() {
            return getBoolean("messaging.confirm.photo", true);
        }

        public static void setPhotoConfirmationEnabled(Context context, boolean enabled) {
            putBoolean("messaging.confirm.photo", enabled);
        }

        public static boolean isVideoConfirmationEnabled() {
            return getBoolean("messaging.confirm.video", true);
        }

        public static void setVideoConfirmationEnabled(Context context, boolean enabled) {
            putBoolean("messaging.confirm.video", enabled);
        }

        public static void saveSpeedSendConfirmChoice(Context context) {
            // Takes no value and always writes true, so it records only that the choice was made.
            putBoolean("messaging.confirm.speedsend", true);
        }

        public static boolean isVoiceBubbleLoudspeaker() {
            return getBoolean("messaging.voice.loudspeaker", false);
        }

        public static void setVoiceBubbleLoudspeaker(boolean loudspeaker) {
            putBoolean("messaging.voice.loudspeaker", loudspeaker);
        }

        public static boolean showsFileInfo() {
            return getBoolean("messaging.mediainfo", true);
        }

        public static void setShowMediaInfo(boolean show) {
            putBoolean("messaging.mediainfo", show);
        }

        public static boolean hasNewStickers() {
            return getBoolean("messaging.stickers.new", false);
        }

        public static void setHasNewStickers(boolean hasNew) {
            putBoolean("messaging.stickers.new", hasNew);
        }

        /**
         * Both aliases read the same messaging.stickers.new key as hasNewStickers, so
         * setHasNewStickers(false) turns all three off.
         */
        public static boolean hasStickerUpdates() {
            return hasNewStickers();
        }

        public static boolean showNewStickers() {
            return hasNewStickers();
        }

        /** Positive while all threads are shown, negative while only some are; all are shown until it is set. */
        public static int getShowAllValue() {
            return getInt("messaging.showall", 1);
        }

        public static void setShowAllValue(int value) {
            putInt("messaging.showall", value);
        }

        public static boolean isShowAll() {
            // Zero counts as not showing all, because 0 > 0 is false, as is any negative value;
            // the default 1 gives true.
            return getShowAllValue() > 0;
        }

        public static int getHiddenMessagesMode() {
            return getInt("messaging.hidden", 0);
        }

        public static int getFontSizeIndex() {
            return getInt("messaging.fontsize", 0);
        }

        /** The index into the message font sizes (array 2130903040) the conversation uses. */
        public static void setFontSize(Context context, int index) {
            // Stored as given, with no range check; getFontSizeIndex returns 0, the first entry,
            // until this is called.
            putInt("messaging.fontsize", index);
        }

        public static int getEmoticonSize() {
            return getInt("messaging.emoticonsize", 0);
        }

        public static int getEmojiChoice() {
            return getInt("messaging.emoji", 0);
        }

        public static int getMessageFormat() {
            return getInt("messaging.format", 0);
        }

        /** Positive while larger text is on, negative while it is off. */
        public static int getTextSize() {
            // Defaults to 0, which is neither positive nor negative, so until it is set the value
            // means neither on nor off.
            return getInt("messaging.textsize", 0);
        }

        public static void setTextSize(int size) {
            putInt("messaging.textsize", size);
        }

        public static void setBadgeSetting(int value) {
            putInt("messaging.badge", value);
        }

        /** The choice to sync the phone's SMS: the show-all value, the version code signed by the choice. */
        public static void setSyncVersion(int version) {
            // Writes into the messaging.showall key, so the sign decides isShowAll. For example,
            // 120 gives true and -120 gives false, and getShowAllValue reads the number back.
            setShowAllValue(version);
        }

        public static void setMigrationFlag(boolean migrated) {
            putBoolean("messaging.migrated", migrated);
        }
    }

    /**
     * Keys under notifications.: every flag is on by default except the FCM toast and send lock,
     * which are off, and the log count starts at 0.
     */
    public static class Notifications {

        public static boolean isEnabled() {
            return getBoolean("notifications.enabled", true);
        }

        public static void setEnabled(boolean enabled) {
            putBoolean("notifications.enabled", enabled);
        }

        /**
         * isNotificationEnabled and setNotificationEnabled call isEnabled and setEnabled, so both
         * names read and write the one notifications.enabled key.
         */
        public static boolean isNotificationEnabled() {
            return isEnabled();
        }

        public static void setNotificationEnabled(boolean enabled) {
            setEnabled(enabled);
        }

        public static boolean isSoundEnabled() {
            return getBoolean("notifications.sound", true);
        }

        public static void setSoundEnabled(boolean enabled) {
            putBoolean("notifications.sound", enabled);
        }

        public static boolean isVibrateEnabled() {
            return getBoolean("notifications.vibrate", true);
        }

        public static void setVibrateEnabled(boolean enabled) {
            putBoolean("notifications.vibrate", enabled);
        }

        public static boolean isPopupEnabled() {
            return getBoolean("notifications.popup", true);
        }

        public static void setPopupEnabled(boolean enabled) {
            putBoolean("notifications.popup", enabled);
        }

        public static boolean isLedEnabled() {
            return getBoolean("notifications.led", true);
        }

        public static void setLedEnabled(boolean enabled) {
            putBoolean("notifications.led", enabled);
        }

        public static boolean isPreviewEnabled() {
            return getBoolean("notifications.preview", true);
        }

        public static void setPreviewEnabled(boolean enabled) {
            putBoolean("notifications.preview", enabled);
        }

        /**
         * An alias of isPreviewEnabled, reading the same notifications.preview key.
         */
        public static boolean isMessagePreviewOn() {
            return isPreviewEnabled();
        }

        public static boolean isBadgeEnabled() {
            return getBoolean("notifications.badge", true);
        }

        public static void setBadgeEnabled(boolean enabled) {
            putBoolean("notifications.badge", enabled);
        }

        public static boolean isBannerEnabled() {
            return getBoolean("notifications.banner", true);
        }

        /**
         * An alias of isBannerEnabled, reading the same notifications.banner key.
         */
        public static boolean isBannersEnabled() {
            return isBannerEnabled();
        }

        public static boolean isFcmToastEnabled() {
            return getBoolean("notifications.fcmtoast", false);
        }

        public static boolean isSendLockEnabled() {
            return getBoolean("notifications.sendlock", false);
        }

        public static int getLogCount() {
            return getInt("notifications.logcount", 0);
        }

        /** Tells the listeners that the notification settings changed. */
        public static void update() {
            // The setters notify no one, so this must be called after them for the listeners to
            // hear of the change; the listeners run on the caller's thread.
            notifySettingsChanged();
        }

        public static void dismissAll() {
            // getSystemService can return null, which the next check allows for; cancelAll removes
            // every notification this app has posted, whichever part of it posted them.
            NotificationManager manager = (NotificationManager) VoopeeApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }
}
