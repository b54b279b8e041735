/*
 * Gathers static helpers that the rest of the app calls without an instance: pixel sizes from dp,
 * SIP registration checks, device and app state, preference reads and writes, themed drawables,
 * date formatting and parsing, phone and address text, and URI handling. Methods that take no
 * Context use the application context from the private context() helper. Many methods are second
 * names that return exactly what another method here returns, so changing a target method changes
 * all of its aliases as well. parseDateToMillis and getMillisInTimeZone return 0 for text that
 * does not match their pattern, instead of throwing.
 */
package ph.privivex.nce;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * General helpers: sizes, dates, SIP state checks, URIs and small preference reads.
 */
public class Utils {

    /**
     * Short month name, day without padding and full year, spelled in the device's locale by
     * formatDate.
     */
    private static final String DATE_PATTERN = "MMM d, yyyy";
    /**
     * Twelve-hour time with an AM/PM marker, used unless the device is set to 24-hour time.
     */
    private static final String TIME_PATTERN = "h:mm a";
    /**
     * Shown in place of an empty value by toDisplayValue, and turned back into an empty string by
     * fromDisplayValue.
     */
    private static final String FROM_NETWORK = "GET FROM NETWORK";

    /**
     * The application context held by the app class; each helper here without a Context argument
     * relies on it.
     */
    private static Context context() {
        return VoopeeApplication.getAppContext();
    }

    // ---- sizes ----

    public static int dpToPx(int dp) {
        // Uses the density of the system display resources and rounds to the nearest pixel, e.g.
        // 48 dp at density 2.75 gives 132.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * dpToPixels, dipToPixels and toDp all return dpToPx of their argument.
     */
    public static int dpToPixels(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPixels(int dp) {
        return dpToPx(dp);
    }

    public static int toDp(int dp) {
        return dpToPx(dp);
    }

    public static int getTopPadding() {
        return dpToPx(48);
    }

    // ---- SIP state ----

    public static boolean isRegistered(SipManagerState state) {
        // A missing state counts as not registered.
        if (state == null) {
            return false;
        }
        // Lists the states that are not registered; any other value, such as READY, counts as
        // registered, and a value added to the enum also falls through to true unless it is listed
        // here.
        switch (state) {
            case IDLE:
            case REGISTERING:
            case UNREGISTERING:
            case ERROR:
            case INVALID:
                return false;
            default:
                return true;
        }
    }

    /**
     * This method and the six after it return isRegistered of their argument unchanged.
     */
    public static boolean isSipRegistered(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isRegisteredState(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isSipConnected(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isConnected(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isSipOnline(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isValid(SipManagerState state) {
        return isRegistered(state);
    }

    public static boolean isLoggedIn(SipManagerState state) {
        return isRegistered(state);
    }

    /**
     * Reads the current SIP state from HalfPriceService and applies isRegistered to it.
     */
    public static boolean isLoggedIn() {
        return isRegistered(HalfPriceService.getSipState());
    }

    /** Registered and not busy with a call. */
    public static boolean isReadyToCall(SipManagerState state) {
        // Stricter than isRegistered: only READY passes, and any other state, registered or not,
        // gives false.
        return state == SipManagerState.READY;
    }

    public static boolean isSipReady(SipManagerState state) {
        return isReadyToCall(state);
    }

    /** Account statuses 3 and 4 are the closed ones. */
    public static boolean isActive(int accountStatus) {
        // Every other status number, including 0 and negative ones, counts as active.
        return accountStatus != 3 && accountStatus != 4;
    }

    // ---- device and app ----

    public static boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context());
    }

    public static boolean isInBackground() {
        // Fills a fresh info object for this process; any importance other than foreground, such
        // as visible or service, counts as background.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isWifiDisabled() {
        WifiManager wifiManager = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service counts as disabled.
        return wifiManager == null || !wifiManager.isWifiEnabled();
    }

    /** The connections list is emptied when there is nothing to scan. */
    public static boolean shouldClearConnections() {
        return isWifiDisabled();
    }

    public static boolean isContactSyncRunning() {
        Account account = AccountsUtils.getAccount();
        // True only while a contacts sync is running for the account AccountsUtils returns; no
        // account gives false.
        return account != null && ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY);
    }

    public static boolean isSyncing() {
        return isContactSyncRunning();
    }

    public static boolean isMessageThread() {
        return SmsMmsUtils.isSmsDetailsVisible();
    }

    public static boolean isDarkTheme() {
        // Only theme index 1 returns true; any other index returns false.
        return Common.getInstance().getThemeIndex() == 1;
    }

    public static boolean isTextSizeSpanDisabled() {
        // An emoticon size of zero or less counts as the size span being disabled.
        return NceAppSettings.Messaging.getEmoticonSize() <= 0;
    }

    /** Sign-up content stays hidden while a SIM change is being checked. */
    public static boolean shouldHideContent() {
        // Only SIM change statuses 3 and 4 return true.
        int status = Common.getInstance().getSimChangeStatus();
        return status == 3 || status == 4;
    }

    public static String getDeviceModel() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDisplayText() {
        return context().getString(R.string.app_name);
    }

    public static void setCurrentScreen(int screen) {
        Common.getInstance().setCurrentScreen(screen);
    }

    // ---- preferences ----

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The edit is passed to the prefs persist strategy to be saved, instead of being committed
        // here.
        ph.privivex.nce.prefs.AbstractPrefsPersistStrategy.persist(editor.putBoolean(key, value));
    }

    public static void putPreference(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    // ---- drawables ----

    public static Drawable getCheckedDrawable() {
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context(), R.drawable.md_checkbox_full).mutate();
        Common.getInstance().tintDrawable(drawable, Common.getInstance().getThemeColor());
        return drawable;
    }

    public static Drawable getCheckedBoxDrawable() {
        return getCheckedDrawable();
    }

    public static Drawable getBadgeBackground() {
        // Left untinted, unlike getSelectedBadgeDrawable, which tints a mutated copy of the same
        // resource with the theme color.
        return ContextCompat.getDrawable(context(), R.drawable.circle_gray);
    }

    public static Drawable getSelectedBadgeDrawable() {
        Drawable drawable = ContextCompat.getDrawable(context(), R.drawable.circle_gray).mutate();
        Common.getInstance().tintDrawable(drawable, Common.getInstance().getThemeColor());
        return drawable;
    }

    public static Drawable getDefaultAvatar() {
        return ContextCompat.getDrawable(context(), R.drawable.default_tiny_avatar_volume);
    }

    public static Drawable getRowBackground() {
        return ContextCompat.getDrawable(context(), Common.getRowSelector());
    }

    // ---- dates ----

    public static long getCurrentEpochMillis() {
        // Device clock plus the stored server time offset; e.g. a device reading of 1,000,000 ms
        // with an offset of -2,000 gives 998,000.
        return System.currentTimeMillis() + Common.getInstance().getServerTimeOffset();
    }

    public static String getTimeFormatPattern() {
        // Follows the device's 24-hour setting; otherwise the twelve-hour pattern is used.
        return android.text.format.DateFormat.is24HourFormat(context()) ? "HH:mm" : TIME_PATTERN;
    }

    public static String formatDate(long millis) {
        // A new SimpleDateFormat is made on each call, because sharing one across threads would
        // need synchronization.
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDate(Long millis) {
        // A null Long formats as 0 ms, the start of the epoch in the device's zone.
        return formatDate(millis == null ? 0L : millis.longValue());
    }

    /** With withTime, the time of day follows the date. */
    public static String formatDate(long millis, boolean withTime) {
        // With withTime, the date is followed by a space and then the result of formatTime(millis,
        // true).
        return withTime ? formatDate(millis) + " " + formatTime(millis, true) : formatDate(millis);
    }

    public static String formatDate(Long millis, boolean withTime) {
        return formatDate(millis == null ? 0L : millis.longValue(), withTime);
    }

    /**
     * Always gives the date followed by the time, the same result as formatDate(millis, true).
     */
    public static String formatTime(long millis) {
        return formatDate(millis) + " " + formatTime(millis, true);
    }

    /** timeOnly gives the time of day alone; otherwise the date comes first. */
    public static String formatTime(long millis, boolean timeOnly) {
        // formatTime(millis) calls back here with timeOnly set to true, so the two overloads do
        // not loop.
        if (!timeOnly) {
            return formatTime(millis);
        }
        return new SimpleDateFormat(getTimeFormatPattern(), Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTimestampText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Parses in the US locale and the device's time zone; text that does not match the pattern
     * gives 0.
     */
    public static long parseDateToMillis(String date, String pattern) {
        try {
            Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(date);
            return parsed == null ? 0L : parsed.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** A "yyyy-MM-dd HH:mm:ss" date, or a plain millisecond count, as milliseconds. */
    public static long toTimestamp(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0L;
        }
        // Text made only of digits is read as milliseconds directly, e.g. "1500" gives 1500; a
        // digit string too long for a long throws NumberFormatException.
        if (TextUtils.isDigitsOnly(date)) {
            return Long.parseLong(date);
        }
        return parseDateToMillis(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** Milliseconds as text in "yyyy-MM-dd HH:mm:ss", in the device's zone. */
    public static String toDateString(String millis) {
        long value;
        try {
            // Null or text that is not a number formats as 0 ms, the start of the epoch in the
            // device's zone.
            value = Long.parseLong(millis);
        } catch (NumberFormatException e) {
            value = 0L;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(value));
    }

    /** Reads a "yyyy-MM-dd HH:mm:ss" date as if it were written in the given zone (e.g. "GMT+8"). */
    public static long getMillisInTimeZone(String date, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Setting the zone changes the instant that the same text denotes: read with GMT+8, it
        // gives a value 28,800,000 ms smaller than when read with GMT; an unknown zone id falls
        // back to GMT.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        try {
            Date parsed = format.parse(date);
            return parsed == null ? 0L : parsed.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    // ---- text ----

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding: a space becomes +, and other reserved characters become %XX escapes
            // of their UTF-8 bytes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isValidEmail(String email) {
        // Trims before matching the platform's email pattern, so an address surrounded by spaces
        // still passes.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidNumber(String number) {
        return StringUtils.isValidNumber(number);
    }

    /** An address that is empty or has neither a digit nor a letter cannot be sent to. */
    public static boolean isInvalidAddress(String address) {
        // e.g. "+-" is invalid, while "+63" is valid because it holds a digit.
        return TextUtils.isEmpty(address) || !address.matches(".*[0-9A-Za-z].*");
    }

    public static String cleanNumber(String number) {
        return StringUtils.cleanNumber(number);
    }

    public static String normalizeNumber(String number) {
        return StringUtils.normalizeNumber(number);
    }

    /** Drops the separators a formatted number carries: spaces, dashes, dots and brackets. */
    public static String stripFormatting(String number) {
        // e.g. "(12) 345-6789" becomes "123456789"; null becomes "".
        return number == null ? "" : number.replaceAll("[\\s\\-().]", "");
    }

    /** A SIP identity without its scheme or domain. */
    public static String normalizeIdentity(String identity) {
        // e.g. "sip:100@host" becomes "100"; text with neither "sip:" nor "@" is only trimmed.
        if (identity == null) {
            return "";
        }
        String id = identity.trim();
        if (id.startsWith("sip:")) {
            id = id.substring(4);
        }
        int at = id.indexOf('@');
        return at >= 0 ? id.substring(0, at) : id;
    }

    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // Formats for the country of the device's default locale; when PhoneNumberUtils gives
        // null, the input is returned as given.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted == null ? number : formatted;
    }

    public static String getCountryName(String countryIso) {
        if (TextUtils.isEmpty(countryIso)) {
            return "";
        }
        // The ISO code is upper-cased and then named in the device's language, e.g. "ph" gives
        // Philippines in English.
        return new Locale("", countryIso.toUpperCase(Locale.US)).getDisplayCountry();
    }

    /** The text as shown, keeping its spans; "" for none. */
    public static CharSequence toDisplayText(CharSequence text) {
        return text == null ? "" : text;
    }

    public static String toDisplayValue(String value) {
        return TextUtils.isEmpty(value) ? FROM_NETWORK : value;
    }

    /**
     * Reverses toDisplayValue: the placeholder and null both become "".
     */
    public static String fromDisplayValue(String display) {
        return display == null || FROM_NETWORK.equals(display) ? "" : display;
    }

    // ---- URIs ----

    public static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isMediaUri(Uri uri) {
        // True only for content URIs whose authority is exactly "media".
        return isContentUri(uri) && "media".equals(uri.getAuthority());
    }

    /** A URI one of whose path segments is itself a content or file URI. */
    public static boolean hasEmbeddedUri(Uri uri) {
        return uri != null && getEmbeddedUriIndex(uri.getPathSegments()) >= 0;
    }

    public static int getEmbeddedUriIndex(List<String> segments) {
        if (segments == null) {
            return -1;
        }
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (segment != null && (segment.startsWith("content://") || segment.startsWith("file://"))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isDocumentUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        // An embedded URI counts without asking the platform; otherwise, from KitKat on, the
        // documents provider check decides, and older versions give false.
        return hasEmbeddedUri(uri)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && android.provider.DocumentsContract.isDocumentUri(context(), uri));
    }

    public static boolean isPickerUri(Uri uri) {
        return hasEmbeddedUri(uri);
    }

    public static int getDocumentSegmentIndex(List<String> segments) {
        int index = getEmbeddedUriIndex(segments);
        // Falls back to the last segment, e.g. segments [a, b, c] with no embedded URI give 2; an
        // empty list gives -1.
        return index >= 0 ? index : getLastSegmentIndex(segments);
    }

    public static int getPickerUriIndex(List<String> segments) {
        return getDocumentSegmentIndex(segments);
    }

    public static int getLastSegmentIndex(List<String> segments) {
        return segments == null ? -1 : segments.size() - 1;
    }

    public static Uri resolveUri(Uri uri) {
        if (hasEmbeddedUri(uri)) {
            return Uri.parse(uri.getPathSegments().get(getEmbeddedUriIndex(uri.getPathSegments())));
        }
        return uri;
    }

    /**
     * The getPath, getFilePath, getImagePath and getPathFromUri methods all pass the URI to
     * FileUtils.getPath without unwrapping an embedded URI; those without a Context use the
     * application context.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static String getPath(Uri uri) {
        return FileUtils.getPath(context(), uri);
    }

    public static String getFilePath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static String getFilePath(Uri uri) {
        return FileUtils.getPath(context(), uri);
    }

    public static String getImagePath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static String resolveFilePath(Context context, Uri uri) {
        // Unwraps an embedded URI before asking FileUtils for a path, as getDocumentFilePath does
        // with the application context.
        return FileUtils.getPath(context, resolveUri(uri));
    }

    public static String getDocumentFilePath(Uri uri) {
        return FileUtils.getPath(context(), resolveUri(uri));
    }

    public static File getContentFile(Uri uri) {
        String path = FileUtils.getPath(context(), uri);
        // A null or empty path gives null instead of a File.
        return TextUtils.isEmpty(path) ? null : new File(path);
    }
}
