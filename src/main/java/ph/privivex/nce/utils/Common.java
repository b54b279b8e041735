/*
 * Keeps the app's settings and session state in the default SharedPreferences behind one lazily
 * created singleton, and adds UI helpers for theme colours, the keyboard, focus and the options
 * menu. Plain values are read straight from the preferences, with a default for the unset case,
 * and each setter opens its own editor and passes it to save, so each setter call is a separate
 * write. Object values go through writeJson and readJson as Gson JSON, where a null value removes
 * the key and an unreadable one reads back as null. Many getters and setters are aliases that
 * share one key, so a value written under one name is read under another. The conversation history
 * is the only stored value also cached in a field, while pendingItems and the attached activity
 * live only in memory.
 */
package ph.privivex.nce.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.ContactPhoneModel;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.webservice.GreetingVoicemail;
import ph.privivex.nce.webservice.MinimizeAbroad;
import ph.privivex.nce.webservice.MinimizeAbroadException;
import ph.privivex.nce.webservice.MinimizeHC;
import ph.privivex.nce.webservice.MyInfo;
import ph.privivex.nce.webservice.StopThisPerson;

/**
 * The app's settings and state. Every value set here is kept in the default SharedPreferences, so it
 * is read back after the process restarts; objects are kept there as JSON.
 */
public class Common {

	private static final String TAG = "Common";

	public static final int FAVORITE_ADDED = 1;

	/** Theme colours by theme index 0 to 5. */
	private static final int[] THEME_COLORS = {R.color.color_2131099866, R.color.color_2131099862, R.color.color_2131099863, R.color.color_2131099867, R.color.color_2131099865, R.color.color_2131099864};

	/**
	 * Created on the first getInstance call and kept for the life of the process; the static
	 * helpers reach the stored values through it.
	 */
	private static Common instance;

	/**
	 * Default preferences of the application context; every getter and setter below reads and
	 * writes through this object.
	 */
	public SharedPreferences preferences;
	/**
	 * Set to the same object as preferences in the constructor, so either name reaches the same
	 * stored values.
	 */
	public SharedPreferences prefs;
	/**
	 * The one Gson instance that readJson and writeJson use for every JSON value; it is public, so
	 * other code can serialize with the same instance.
	 */
	public Gson gson = new Gson();

	/**
	 * A weak reference, so this process-wide singleton never keeps a finished activity from being
	 * garbage collected; it starts empty, and attached() falls back to the main activity while it
	 * is empty or cleared.
	 */
	private WeakReference<Activity> attachedActivity = new WeakReference<Activity>(null);
	/**
	 * Cache of the stored conversation history: null until getConversationHistory first reads it,
	 * and set back to null by loadSettings so the next read comes from the preferences again.
	 */
	private ConcurrentHashMap<String, Long> conversationHistory;
	/**
	 * Held only in memory and never written to the preferences, so it starts empty after each
	 * process start. Collections.synchronizedList makes single calls thread-safe, but a caller
	 * that iterates it must synchronize on the list itself.
	 */
	private final List<String> pendingItems = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Private, so getInstance is the only way to get an instance; the application context is used
	 * so the singleton holds no activity.
	 */
	private Common(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		prefs = preferences;
	}

	/**
	 * Synchronized so two threads calling at once cannot create two instances with separate
	 * caches. VoopeeApplication.getAppContext must already return a context on the first call,
	 * because the constructor calls getApplicationContext on it.
	 */
	public static synchronized Common getInstance() {
		if (instance == null) {
			instance = new Common(VoopeeApplication.getAppContext());
		}
		return instance;
	}

	/**
	 * Forces the singleton and its preferences to be created early; the returned instance is
	 * discarded.
	 */
	public static void init() {
		getInstance();
	}

	/**
	 * getPrefs, getSettings, getPreferences and getTheme all return the same singleton under other
	 * names.
	 */
	public static Common getPrefs() {
		return getInstance();
	}

	public static Common getSettings() {
		return getInstance();
	}

	public static Common getPreferences() {
		return getInstance();
	}

	public static Common getTheme() {
		return getInstance();
	}

	/**
	 * Every write in this class passes through here, so how an edit is persisted is decided in one
	 * place rather than by each setter.
	 */
	private static void save(SharedPreferences.Editor editor) {
		AbstractPrefsPersistStrategy.persist(editor);
	}

	private static Context context() {
		return VoopeeApplication.getAppContext();
	}

	/**
	 * Reads a JSON value back as the given type. A missing or empty string gives null, and so does
	 * a string Gson cannot parse: the RuntimeException is logged and swallowed, so a corrupt value
	 * behaves like an unset one. Example: a stored "{bad" under my_info makes getMyInfo log a
	 * warning and return null.
	 */
	private <T> T readJson(String key, Type type) {
		String json = preferences.getString(key, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			Log.w(TAG, "unreadable " + key, e);
			return null;
		}
	}

	/**
	 * Stores the value as Gson JSON, or removes the key for null, so a null write later reads back
	 * as null from readJson rather than as the text "null".
	 */
	private void writeJson(String key, Object value) {
		if (value == null) {
			save(preferences.edit().remove(key));
		} else {
			save(preferences.edit().putString(key, gson.toJson(value)));
		}
	}

	// ---- settings kept as objects ----

	public MyInfo getMyInfo() {
		// A fresh object is parsed on each call; changing the returned MyInfo changes nothing
		// stored until it is passed to setMyInfo.
		return readJson("my_info", MyInfo.class);
	}

	/**
	 * getUserProfile returns the same stored value as getMyInfo, and saveMyInfo just calls
	 * setMyInfo.
	 */
	public MyInfo getUserProfile() {
		return getMyInfo();
	}

	public void setMyInfo(MyInfo myInfo) {
		// Passing null removes my_info, so getMyInfo returns null afterwards.
		writeJson("my_info", myInfo);
	}

	public void saveMyInfo(MyInfo myInfo) {
		setMyInfo(myInfo);
	}

	/** Reloads the cached profile from the stored settings. */
	public void refreshUserProfile() {
		// The stored JSON is parsed and, when that succeeds, written straight back as Gson
		// serializes the current MyInfo class, so fields that class does not declare are not kept
		// in the stored copy; an unset or unreadable value is left as it is.
		MyInfo myInfo = getMyInfo();
		if (myInfo != null) {
			writeJson("my_info", myInfo);
		}
	}

	public GreetingVoicemail getGreetingVoicemail() {
		return readJson("greeting_voicemail", GreetingVoicemail.class);
	}

	/** Also the settings the More page's toolbar reads (MoreManager.voicemailGreeting). */
	public void setGreetingVoicemail(GreetingVoicemail greetingVoicemail) {
		// The value is stored first, so it is kept even when the main activity or its moreManager
		// does not exist; the live field is updated only when both exist.
		writeJson("greeting_voicemail", greetingVoicemail);
		HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
		if (activity != null && activity.moreManager != null) {
			activity.moreManager.voicemailGreeting = greetingVoicemail;
		}
	}

	public MinimizeAbroad getIncomingAbroadSettings() {
		// Incoming and outgoing abroad settings use separate keys (minimize_inAB, minimize_outAB),
		// as do the home-country ones (minimize_inHC, minimize_outHC); each getter returns null
		// when its key is unset or unreadable.
		return readJson("minimize_inAB", MinimizeAbroad.class);
	}

	public void setIncomingAbroadSettings(MinimizeAbroad settings) {
		writeJson("minimize_inAB", settings);
	}

	public MinimizeAbroad getOutgoingAbroadSettings() {
		return readJson("minimize_outAB", MinimizeAbroad.class);
	}

	public void setOutgoingAbroadSettings(MinimizeAbroad settings) {
		writeJson("minimize_outAB", settings);
	}

	public MinimizeHC getInMinimizeHC() {
		return readJson("minimize_inHC", MinimizeHC.class);
	}

	public void setInMinimizeHC(MinimizeHC settings) {
		writeJson("minimize_inHC", settings);
	}

	public MinimizeHC getOutMinimizeHC() {
		return readJson("minimize_outHC", MinimizeHC.class);
	}

	public void setOutMinimizeHC(MinimizeHC settings) {
		writeJson("minimize_outHC", settings);
	}

	/**
	 * The per-country exceptions are kept under "minimize_inABEX" and "minimize_outABEX" and read
	 * back with the IncomingAbroadExceptionsType and OutgoingAbroadExceptionsType types. A null
	 * list clears both.
	 */
	public void setAbroadExceptions(List<MinimizeAbroadException> exceptions) {
		if (exceptions == null) {
			// Both keys are removed in one editor, so they are cleared together in a single save.
			save(preferences.edit().remove("minimize_inABEX").remove("minimize_outABEX"));
		} else {
			// The same list is written under both keys as two separate saves, so the incoming and
			// outgoing exceptions start out identical.
			writeJson("minimize_inABEX", exceptions);
			writeJson("minimize_outABEX", exceptions);
		}
	}

	/**
	 * setLastRecent and saveRecentsInfo call this, so all three write the same recents_info key.
	 */
	public void setLastRecentsInfo(RecentsInfo recentsInfo) {
		writeJson("recents_info", recentsInfo);
	}

	public void setLastRecent(RecentsInfo recentsInfo) {
		setLastRecentsInfo(recentsInfo);
	}

	public void saveRecentsInfo(RecentsInfo recentsInfo) {
		setLastRecentsInfo(recentsInfo);
	}

	public List<StopThisPerson> getStopThisPersonList() {
		// The anonymous TypeToken subclass keeps the generic element type, which List.class would
		// lose, so Gson builds StopThisPerson objects instead of generic maps.
		return readJson("stop_this_person_list", new TypeToken<List<StopThisPerson>>() {
		}.getType());
	}

	public void setStopThisPersonList(List<StopThisPerson> list) {
		// A null list removes the key; an empty list is stored as "[]" and reads back as an empty
		// list, not null.
		writeJson("stop_this_person_list", list);
	}

	public ConcurrentHashMap<String, Long> getConversationHistory() {
		// Only the first call, or the first after loadSettings, parses the stored JSON; later
		// calls return the same map object. The result can still be null when nothing readable is
		// stored, and edits to the returned map are not written to the preferences until
		// setConversationHistory is called.
		if (conversationHistory == null) {
			conversationHistory = readJson("conversation_history", new TypeToken<ConcurrentHashMap<String, Long>>() {
			}.getType());
		}
		return conversationHistory;
	}

	public void setConversationHistory(ConcurrentHashMap<String, Long> history) {
		// The cache is replaced before the write, so getConversationHistory returns this map at
		// once; passing null clears both the cache and the stored key.
		conversationHistory = history;
		writeJson("conversation_history", history);
	}

	public List<String> getPendingItems() {
		// Returns the live synchronized list, not a copy, so every caller shares and changes the
		// same items.
		return pendingItems;
	}

	/**
	 * compressed_paths and image_path_map are only written here; no method of this class reads
	 * them back.
	 */
	public void saveCompressedPaths(Map<String, String> paths) {
		writeJson("compressed_paths", paths);
	}

	public void saveImagePathMap(Map<String, String> paths) {
		writeJson("image_path_map", paths);
	}

	/**
	 * With an argument whose static type is String, Java picks setNewSignUpIds(String) further
	 * down, which stores the plain text under new_sign_up_ids; only other argument types reach
	 * this JSON version under new_signup_ids. setNewSignUpNumbers has the same pair of overloads
	 * with new_signup_numbers and new_sign_up_numbers.
	 */
	public void setNewSignUpIds(Object ids) {
		writeJson("new_signup_ids", ids);
	}

	public void setNewSignUpNumbers(Object numbers) {
		writeJson("new_signup_numbers", numbers);
	}

	public void setGroupContacts(List<ContactPhoneModel> contacts) {
		writeJson("group_contacts", contacts);
	}

	public String getAuthToken() {
		// An empty string, not null, when no token has been saved.
		return preferences.getString("auth_token", "");
	}

	public void saveAuthToken(String token) {
		save(preferences.edit().putString("auth_token", token));
	}

	public void updatePresenceTag(String tag) {
		save(preferences.edit().putString("presence_tag", tag));
	}

	public void setRingtoneUri(Uri uri) {
		// A null Uri is stored as an empty string, so the key always holds text after this call.
		save(preferences.edit().putString("ringtone_uri", uri == null ? "" : uri.toString()));
	}

	// ---- values with more than one form ----

	public int getCurrentScreen() {
		// The int screen and the named screen are kept under different keys (current_screen,
		// current_screen_name), so setting one does not change the other; this getter sees only
		// the int form.
		return preferences.getInt("current_screen", 0);
	}

	public void setCurrentScreen(int screen) {
		save(preferences.edit().putInt("current_screen", screen));
	}

	public void setCurrentScreen(String screen) {
		save(preferences.edit().putString("current_screen_name", screen));
	}

	public int getAccountStatus() {
		// Reads account_state, the int that setAccountState writes; setAccountStatus writes a
		// separate text key, account_status, which this getter never sees.
		return preferences.getInt("account_state", 0);
	}

	public void setAccountState(int state) {
		save(preferences.edit().putInt("account_state", state));
	}

	public void setAccountStatus(String status) {
		save(preferences.edit().putString("account_status", status));
	}

	public int getUserStatus() {
		return preferences.getInt("user_status", 0);
	}

	/** The status arrives as text; anything that is not a number is kept as 0. */
	public void setUserStatus(String status) {
		int value = 0;
		try {
			// Example: " 3 " trims to 3; null or "" gives 0 without parsing; "abc" or "3.5" throws
			// NumberFormatException and 0 is stored.
			value = TextUtils.isEmpty(status) ? 0 : Integer.parseInt(status.trim());
		} catch (NumberFormatException e) {
			value = 0;
		}
		save(preferences.edit().putInt("user_status", value));
	}

	/** Moods posting stays closed for a blacklisted account. */
	public static boolean isPostingBlocked() {
		Common common = getInstance();
		// Either form of the status can block posting: the int state equal to 4 (setAccountState),
		// or the text status equal to "Blacklisted" in any letter case (setAccountStatus).
		return common.getAccountStatus() == 4
				|| "Blacklisted".equalsIgnoreCase(common.preferences.getString("account_status", ""));
	}

	/** The selected service number, or the account's own number when none was selected. */
	public String getUserNumber() {
		String number = preferences.getString("user_number", "");
		// With user_number empty or unset, the msisdn value is returned; with both empty the
		// result is "".
		return TextUtils.isEmpty(number) ? preferences.getString("msisdn", "") : number;
	}

	/**
	 * The number chosen at sign-up (its answer's SIGN_UP_SUCCESSFUL). The SIP account is that number
	 * from then on, on every later start as well: account type 2, one of the types (1 to 3) for which
	 * HalfPriceService.prepareSipProfile takes the user name from the number kept here (the re-register
	 * check passes over type 1, and type 3 greys a chat's send button).
	 */
	public void setUserNumber(String number) {
		// Both values go into one editor, so the number and account type 2 are saved together in a
		// single write.
		save(preferences.edit().putString("user_number", number).putInt("account_type", 2));
	}

	public String getSipNumber() {
		// getSipNumber, getCurrentUser, getMyNumber, getOwnNumber and getUserId all return
		// getUserNumber, with its fallback to msisdn.
		return getUserNumber();
	}

	public static String getAvatarPath() {
		// Static, unlike most getters; getMyPhotoUrl and getMyAvatarUrl return this same
		// avatar_path value.
		return getInstance().preferences.getString("avatar_path", "");
	}

	public void setAvatarPath(String path) {
		save(preferences.edit().putString("avatar_path", path));
	}

	public static String getMyPhotoUrl() {
		return getAvatarPath();
	}

	public String getMyAvatarUrl() {
		return getAvatarPath();
	}

	public boolean hasNoPhoto() {
		// True when photo_removed is set, whatever paths are stored; otherwise true only when both
		// avatar_path and profile_photo are empty. Example: avatar_path empty but profile_photo
		// set gives false.
		return isPhotoRemoved() || (TextUtils.isEmpty(getAvatarPath()) && TextUtils.isEmpty(preferences.getString("profile_photo", "")));
	}

	public boolean isDefaultAvatar() {
		// isDefaultAvatar and useDefaultAvatar give exactly what hasNoPhoto gives.
		return hasNoPhoto();
	}

	public boolean useDefaultAvatar() {
		return hasNoPhoto();
	}

	public boolean isSimChanged() {
		// Any nonzero sim_change_status counts as changed, negative values included.
		return getSimChangeStatus() != 0;
	}

	// ---- presence: one switch, read under several names ----

	public boolean isOfflineMode() {
		// presence_enabled defaults to 1, so a user who never changed it is online; only a stored
		// 0 turns offline mode on, and any other value, such as 2, reads as online.
		return preferences.getInt("presence_enabled", 1) == 0;
	}

	public static boolean isOffline() {
		// The static isOffline and the instance isInvisible, isAppearOffline, isPresenceHidden and
		// isPresenceOffline all equal isOfflineMode; isOnline and isPresenceOn are its negation.
		return getInstance().isOfflineMode();
	}

	public boolean isOnline() {
		return !isOfflineMode();
	}

	public boolean isPresenceOn() {
		return !isOfflineMode();
	}

	public boolean isInvisible() {
		return isOfflineMode();
	}

	public boolean isAppearOffline() {
		return isOfflineMode();
	}

	public boolean isPresenceHidden() {
		return isOfflineMode();
	}

	public boolean isPresenceOffline() {
		return isOfflineMode();
	}

	// ---- device ----

	public static boolean isSdkAtLeast(int level) {
		// isSdkAtLeast, hasApiLevel and isApiLevelAtLeast compare the device's SDK_INT with level
		// inclusively, so a device at exactly that level passes.
		return Build.VERSION.SDK_INT >= level;
	}

	public boolean hasApiLevel(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public boolean isApiLevelAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isSimMissing() {
		TelephonyManager telephonyManager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager, as on a device without telephony, counts the same as an
		// absent SIM; every other SIM state, such as locked or not ready, counts as present.
		return telephonyManager == null || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
	}

	public boolean isHeadsetPlugged() {
		AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		// False when the audio service is missing as well as when no wired headset is plugged in;
		// only a wired headset is checked.
		return audioManager != null && audioManager.isWiredHeadsetOn();
	}

	public int getDensityDpi() {
		return context().getResources().getDisplayMetrics().densityDpi;
	}

	public static int getMediaHeight(int width) {
		// Height of a 16:9 frame by integer division, which rounds down: width 1080 gives 9720 /
		// 16 = 607, and width 100 gives 900 / 16 = 56.
		return width * 9 / 16;
	}

	public static int scaleWidth(int width) {
		// Returns the width unchanged; callers get no scaling from it.
		return width;
	}

	public static int getBottomBarHeight(HalfPriceAndroidClientActivity activity) {
		// No bar yet gives a height of 0, so callers can subtract the result without a null check.
		if (activity.bottomBar == null) {
			return 0;
		}
		// a bar hidden before the screen's first layout (a conversation another app opened at the
		// start) has no height yet, so its height is measured
		if (activity.bottomBar.getHeight() == 0) {
			// UNSPECIFIED lets the bar take its natural size; the result is the measured height,
			// not a laid-out one.
			activity.bottomBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			return activity.bottomBar.getMeasuredHeight();
		}
		return activity.bottomBar.getHeight();
	}

	// ---- theme ----

	public static int getThemeColorRes() {
		int index = getInstance().getThemeIndex();
		// Any stored index outside 0 to 5 falls back to the first colour, so a bad value cannot
		// throw: 7 or -1 gives THEME_COLORS[0], while 3 gives THEME_COLORS[3].
		return THEME_COLORS[index >= 0 && index < THEME_COLORS.length ? index : 0];
	}

	public int getThemeColor() {
		// Resolves the resource id to an ARGB colour value; the static colour getters below return
		// the resource id instead, so the two kinds must not be swapped when setting a colour.
		return ContextCompat.getColor(context(), getThemeColorRes());
	}

	public int getAccentColor() {
		// getAccentColor, getPrimaryColor, getHeaderTextColor, getNotificationColor and
		// getProgressColor all return the same resolved theme colour.
		return getThemeColor();
	}

	public int getPrimaryColor() {
		return getThemeColor();
	}

	public int getHeaderTextColor() {
		return getThemeColor();
	}

	public int getNotificationColor() {
		return getThemeColor();
	}

	public int getProgressColor() {
		return getThemeColor();
	}

	public static int getTabTextColor() {
		// getTabTextColor, getThemeTextColor, getSelectedColor, getButtonColor and getTextColor
		// return a colour resource id, not a colour: pass it through ContextCompat.getColor before
		// using it as a colour.
		return getThemeColorRes();
	}

	public static int getThemeTextColor() {
		return getThemeColorRes();
	}

	public static int getSelectedColor() {
		return getThemeColorRes();
	}

	public static int getButtonColor() {
		return getThemeColorRes();
	}

	public static int getTextColor() {
		return getThemeColorRes();
	}

	public static int getFastScrollerTextColorResource() {
		// Always the white colour resource, whatever the theme.
		return R.color.white;
	}

	public static int getDialogTheme() {
		// The stored theme index goes to ThemeUtils as it is; unlike getThemeColorRes, this method
		// does no range check of its own.
		return ThemeUtils.getDialogThemeResId(getInstance().getThemeIndex());
	}

	public static int getDialogHandler() {
		// getDialogHandler, getCountryList, getDialogStyle, getThemeStyle and
		// getDialogFragmentTheme all return the same dialog theme id.
		return getDialogTheme();
	}

	public static int getCountryList() {
		return getDialogTheme();
	}

	public static int getDialogStyle() {
		return getDialogTheme();
	}

	public static int getThemeStyle() {
		return getDialogTheme();
	}

	public static int getDialogFragmentTheme() {
		return getDialogTheme();
	}

	public static int getTabBackground() {
		// These background getters do not depend on the theme: each returns one fixed drawable id,
		// either the single-row selector or the rounded primary button.
		return R.drawable.list_item_single_bg_selector;
	}

	public static int getTabButtonBackground() {
		return R.drawable.rounded_button_primary;
	}

	public static int getButtonBackground() {
		return R.drawable.rounded_button_primary;
	}

	public static int getThemeBackground() {
		return R.drawable.rounded_button_primary;
	}

	public static int getAddFavoritesBackground() {
		return R.drawable.rounded_button_primary;
	}

	public static int getClearFrequentsBackground() {
		return R.drawable.rounded_button_primary;
	}

	public static int getRowSelector() {
		return R.drawable.list_item_single_bg_selector;
	}

	public static int getListItemBackground() {
		return R.drawable.list_item_single_bg_selector;
	}

	public static int getListSelectorResource() {
		return R.drawable.list_item_single_bg_selector;
	}

	public static int getRowBackgroundResource() {
		return R.drawable.list_item_single_bg_selector;
	}

	public int getRowBackground() {
		return R.drawable.list_item_single_bg_selector;
	}

	public int getItemBackgroundResource() {
		return R.drawable.list_item_single_bg_selector;
	}

	/** A row's background by its place in a group: "top", "mid", "bottom" or "single". */
	public static Drawable getRowBackground(Context context, String position) {
		int res;
		// equals is called on the literal, so a null position is handled and, like "top", "single"
		// or any unknown text, gets the single-row selector; only "mid" and "bottom" get other
		// drawables.
		if ("mid".equals(position)) {
			res = R.drawable.list_item_middle_bg_selector;
		} else if ("bottom".equals(position)) {
			res = R.drawable.list_item_bottom_bg_selector;
		} else {
			res = R.drawable.list_item_single_bg_selector;
		}
		return ContextCompat.getDrawable(context, res);
	}

	public static int getStickerBackgroundResId() {
		return R.drawable.sticker_header_background;
	}

	public static int getFastScrollerBackgroundResource() {
		return R.drawable.ic_section_header_background_tinted;
	}

	public static int getCallIcon() {
		// getCallIconRes and getActionButtonIcon equal getCallIcon, and getSmsIconRes and
		// getMessageIcon equal getSmsIcon; each returns a fixed drawable id.
		return R.drawable.stat_notify_call;
	}

	public static int getCallIconRes() {
		return getCallIcon();
	}

	public static int getActionButtonIcon() {
		return getCallIcon();
	}

	public static int getSmsIcon() {
		return R.drawable.ic_notif_message;
	}

	public static int getSmsIconRes() {
		return getSmsIcon();
	}

	public static int getMessageIcon() {
		return getSmsIcon();
	}

	public static int getHeaderIcon() {
		// getHeaderIcon and getIconRes return the same contact drawable.
		return R.drawable.icn_contact;
	}

	public static int getIconRes() {
		return R.drawable.icn_contact;
	}

	public void tintDrawable(Drawable drawable, int color) {
		// A null drawable is skipped.
		if (drawable != null) {
			// mutate() gives this drawable its own state, so the tint does not spread to other
			// drawables loaded from the same resource.
			DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
			// The colour filter is set on the drawable the caller holds too, since on older
			// platforms wrap returns a separate wrapper object and a tint set only on it would not
			// reach the original.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// ---- formatting ----

	public static String getTimestamp() {
		// Pattern: four-digit year, month and day, an underscore, 24-hour hours, minutes and
		// seconds, another underscore and milliseconds, in local time. Locale.US keeps the digits
		// ASCII on every device, and a new formatter per call means no SimpleDateFormat is shared,
		// which matters because it is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	public String getTimeStamp() {
		return getTimestamp();
	}

	public String generateFileId() {
		// The id is the timestamp, so two ids made in the same millisecond are equal.
		return getTimestamp();
	}

	public static String formatTwoDigits(int value) {
		// Only 0 to 9 get a leading zero: 7 gives "07", 12 gives "12", -3 gives "-3" and 125 gives
		// "125".
		return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
	}

	public static String padTwoDigits(int value) {
		// padTwoDigits, padZero, twoDigits and formatSeconds all give formatTwoDigits;
		// formatSeconds does not split off minutes, so 75 gives "75".
		return formatTwoDigits(value);
	}

	public static String padZero(int value) {
		return formatTwoDigits(value);
	}

	public String twoDigits(int value) {
		return formatTwoDigits(value);
	}

	public String formatSeconds(int seconds) {
		return formatTwoDigits(seconds);
	}

	public List<ContactPhoneModel> sortContacts(List<ContactPhoneModel> contacts) {
		// The input is copied, so the caller's list keeps its order; a null list throws from the
		// ArrayList constructor.
		List<ContactPhoneModel> sorted = new ArrayList<ContactPhoneModel>(contacts);
		Collections.sort(sorted, new Comparator<ContactPhoneModel>() {
			@Override
			public int compare(ContactPhoneModel a, ContactPhoneModel b) {
				// displayName is used whenever it is not null, and name only otherwise; an empty
				// displayName is still used and sorts before any other name.
				String nameA = a.displayName != null ? a.displayName : a.name;
				String nameB = b.displayName != null ? b.displayName : b.name;
				if (nameA == null) {
					// Entries with no name at all go after every named one, and two nameless
					// entries compare equal.
					return nameB == null ? 0 : 1;
				}
				if (nameB == null) {
					return -1;
				}
				// Case-insensitive, so "alice" and "Alice" compare equal; Collections.sort is
				// stable, so such ties keep their input order.
				return nameA.compareToIgnoreCase(nameB);
			}
		});
		return sorted;
	}

	// ---- keyboard and focus ----

	public static void hideKeyboard(Activity activity) {
		// A null activity is ignored, and so is a missing input method service below.
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// With nothing focused, the decor view's window token is used, so the keyboard is
			// still hidden for that window.
			View target = focus != null ? focus : activity.getWindow().getDecorView();
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
	}

	public void hideSoftKeyboard(Activity activity) {
		hideKeyboard(activity);
	}

	public static void showKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (imm != null) {
			if (focus != null) {
				// SHOW_IMPLICIT asks for the keyboard for the focused view.
				imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
			} else {
				// toggleSoftInput flips the current keyboard state, so with nothing focused the
				// keyboard is shown when hidden and hidden when already showing.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}
	}

	private static Activity attached() {
		Activity activity = getInstance().attachedActivity.get();
		// The attached activity while it is still alive, else the main activity's static instance,
		// which may also be null.
		return activity != null ? activity : HalfPriceAndroidClientActivity.getInstance();
	}

	public static void clearFocus() {
		Activity activity = attached();
		// Only the currently focused view loses focus; with no activity or no focused view nothing
		// happens. resetFocus and prepareForScroll do exactly this.
		if (activity != null && activity.getCurrentFocus() != null) {
			activity.getCurrentFocus().clearFocus();
		}
	}

	public static void resetFocus() {
		clearFocus();
	}

	/** A list about to scroll takes the focus away from any text field. */
	public static void prepareForScroll() {
		clearFocus();
	}

	public static void resetErrorState() {
		// Clears the flag without touching any menu.
		save(getInstance().preferences.edit().putBoolean("error_state", false));
	}

	public static void showErrorState(FragmentActivity activity) {
		// The flag is written before the menu is invalidated, so the rebuilt menu can read the new
		// value; with a null activity the flag is still saved.
		save(getInstance().preferences.edit().putBoolean("error_state", true));
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}

	// ---- activity ----

	public void attach(Activity activity) {
		// Replaces the previous reference; attach, setActivity, setupActivity and
		// onActivityResumed all set it here.
		attachedActivity = new WeakReference<Activity>(activity);
	}

	public static void setActivity(SignUpActivity activity) {
		getInstance().attach(activity);
	}

	private static void refreshMenu(final Activity activity) {
		// Only a FragmentActivity has supportInvalidateOptionsMenu; any other activity, or null,
		// is ignored.
		if (activity instanceof FragmentActivity) {
			// Posted to the UI thread, where the options menu must be rebuilt; called from the UI
			// thread, runOnUiThread runs it at once.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((FragmentActivity) activity).supportInvalidateOptionsMenu();
				}
			});
		}
	}

	public static void applyTheme(Activity activity) {
		// applyTheme, applySettings, updateActivity, refreshActivity, refreshBalance,
		// handleReminder and handleTopUp each do only this menu refresh.
		refreshMenu(activity);
	}

	public static void applySettings(Activity activity) {
		refreshMenu(activity);
	}

	public static void updateActivity(Activity activity) {
		refreshMenu(activity);
	}

	public void setupActivity(Activity activity) {
		// Attached first, so clearFocus afterwards acts on this activity.
		attach(activity);
		refreshMenu(activity);
	}

	public void refreshActivity(Activity activity) {
		refreshMenu(activity);
	}

	public static void refreshBalance(Activity activity) {
		refreshMenu(activity);
	}

	public static void onActivityResumed(Activity activity) {
		getInstance().attach(activity);
	}

	public static void resetActivity(Activity activity) {
		// The keyboard is hidden before the menu is rebuilt.
		hideKeyboard(activity);
		refreshMenu(activity);
	}

	public static void handleReminder(Activity activity) {
		refreshMenu(activity);
	}

	public void handleTopUp(Activity activity) {
		refreshMenu(activity);
	}

	public void clearActiveConvo(Activity activity) {
		// Two separate writes: the current address becomes empty and the group thread flag false.
		setCurrentAddress("");
		setGroupThreadActive(false);
	}

	public static void clearState() {
		// Each of the three values is emptied by its own save, one after another.
		Common common = getInstance();
		common.setCurrentAddress("");
		common.setPendingMessage("");
		common.setPendingNumber("");
	}

	public static void clearImageCache(Activity activity) {
		// ImageLoader throws when used before it is configured, hence the check; only the memory
		// cache is cleared.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	public static void savePreferences(Activity activity) {
		getInstance().commitChanges();
	}

	public static void loadSettings() {
		Common common = getInstance();
		// Only the conversation history cache is dropped; every other value is read from the
		// preferences on each call and needs no reload.
		common.conversationHistory = null;
	}

	public void saveSettings() {
		commitChanges();
	}

	public void commitChanges() {
		// commit() writes synchronously on the calling thread and returns once done; the editor
		// here holds no changes of its own.
		preferences.edit().commit();
	}

	public void logScreen(String screen) {
		// Logged at verbose level and also stored as analytics_screen through setAnalyticsScreen.
		Log.v(TAG, "screen " + screen);
		setAnalyticsScreen(screen);
	}

	public static void cancelNotifications() {
		// cancelAll removes every notification this app has posted.
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancelAll();
		}
	}

	public static void showToast(String message, int type, int attr) {
		// A short toast on the application context, so no activity is needed to show it.
		Toast.makeText(context(), message, Toast.LENGTH_SHORT).show();
	}

	public static void requestDefaultSmsApp(Activity activity) {
		// Opens the system prompt that asks the user to make this package the default SMS app; the
		// user may decline.
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
		activity.startActivity(intent);
	}

	public static void doCall(String number) {
		// The call goes through the call service singleton with an empty second argument.
		NCECallServiceImpl.getInstance().makeCall(number, "");
	}

	public static void doText(String number, Drawable photo) {
		HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
		// The thread opens only when the main activity and its messagesManager both exist;
		// otherwise nothing happens.
		if (activity != null && activity.messagesManager != null) {
			activity.messagesManager.openThread(number, true);
		}
	}

	public void saveDialledNumber(String number) {
		setDialledNumber(number);
	}

	public void markSubscriptionReminderShown() {
		save(preferences.edit().putBoolean("subscription_reminder_shown", true));
	}

	public void markSubscribed() {
		save(preferences.edit().putBoolean("subscribed", true));
	}

	/** Forgets the signed-in session: the number, profile and pending sign-up values. */
	public void resetSession() {
		// One editor removes all six keys in a single save; access_code, sign_up_code and
		// selected_number are also among the keys resetSignUpData removes.
		save(preferences.edit().remove("msisdn").remove("user_number").remove("my_info")
				.remove("access_code").remove("sign_up_code").remove("selected_number"));
	}

	public void resetSignUpData() {
		// Clears the sign-up values and the available numbers but keeps msisdn, user_number and
		// my_info.
		save(preferences.edit().remove("access_code").remove("sign_up_code").remove("selected_number")
				.remove("available_numbers").remove("numbers_response"));
	}

	public void clearSimChangeData() {
		save(preferences.edit().remove("sim_change_message").remove("sim_change_sender")
				.remove("change_sim_sms").remove("change_sim_sms_address"));
	}

	// ---- plain values ----

	public String getAccessCode() {
		return preferences.getString("access_code", "");
	}

	public void setAccessCode(String value) {
		save(preferences.edit().putString("access_code", value));
	}

	/** The own number (getUserNumber) in digits only, the form the group addresses hold their numbers in. */
	public String getAccount() {
		// Built on getUserNumber, so it too falls back to msisdn when user_number is empty.
		return StringUtils.cleanNumber(getUserNumber());
	}

	public String getAccountName() {
		// getAccountName, getAccountNumber, getCallerNumber, getLoginMsisdn, getLoginUser,
		// getMobileNumber, getMsisdn, getPhoneNumber, getProfileNumber, getSimNumber and getUser
		// all read msisdn, with no fallback to user_number.
		return preferences.getString("msisdn", "");
	}

	public String getAccountNumber() {
		return preferences.getString("msisdn", "");
	}

	public int getAccountType() {
		// 0 until setUserNumber stores 2; no other method of this class writes account_type.
		return preferences.getInt("account_type", 0);
	}

	public void setActivityState(int value) {
		save(preferences.edit().putInt("activity_state", value));
	}

	public void setAlertIcon(int value) {
		save(preferences.edit().putInt("alert_icon", value));
	}

	public int getAllowState() {
		return preferences.getInt("allow_state", 0);
	}

	public void setAnalyticsScreen(String value) {
		save(preferences.edit().putString("analytics_screen", value));
	}

	public void setAppName(String value) {
		save(preferences.edit().putString("app_name", value));
	}

	public int getAppState() {
		return preferences.getInt("app_state", 0);
	}

	public void setAppState(int value) {
		save(preferences.edit().putInt("app_state", value));
	}

	public int getAppView() {
		return preferences.getInt("app_view", 0);
	}

	public void setAppView(int value) {
		save(preferences.edit().putInt("app_view", value));
	}

	public String getAvailableNumbers() {
		// "" after resetSignUpData, which removes available_numbers.
		return preferences.getString("available_numbers", "");
	}

	public void setAvailableNumbers(String value) {
		save(preferences.edit().putString("available_numbers", value));
	}

	public void setAvatarLoading(boolean value) {
		save(preferences.edit().putBoolean("avatar_loading", value));
	}

	public void setAvatarUpdated(boolean value) {
		save(preferences.edit().putBoolean("avatar_updated", value));
	}

	public int getBadgeCount() {
		return preferences.getInt("badge_count", 0);
	}

	public void setBadgeCount(int value) {
		save(preferences.edit().putInt("badge_count", value));
	}

	public String getBalance() {
		// setBalance and setCurrentBalance both write the balance key this getter reads.
		return preferences.getString("balance", "");
	}

	public void setBalance(String value) {
		save(preferences.edit().putString("balance", value));
	}

	public String getBalanceTimestamp() {
		// setBalanceUpdated and setLastUpdated both write balance_timestamp, read back here as
		// text; "" when unset.
		return preferences.getString("balance_timestamp", "");
	}

	public void setBalanceUpdated(String value) {
		save(preferences.edit().putString("balance_timestamp", value));
	}

	public void setBannerExpiry(long value) {
		save(preferences.edit().putLong("banner_expiry", value));
	}

	public int getBannerInterval() {
		// 5000 when nothing is stored; no method of this class writes banner_interval.
		return preferences.getInt("banner_interval", 5000);
	}

	public String getBannerText() {
		return preferences.getString("banner_text", "");
	}

	public void setBannerUrl(String value) {
		save(preferences.edit().putString("banner_url", value));
	}

	public String getBarcodePath() {
		return preferences.getString("barcode_path", "");
	}

	public boolean isBlocked() {
		return preferences.getBoolean("blocked", false);
	}

	public void setBootCheckCount(int value) {
		save(preferences.edit().putInt("boot_check_count", value));
	}

	public void setBootState(int value) {
		save(preferences.edit().putInt("boot_state", value));
	}

	public void setBottomBarVisibility(int value) {
		save(preferences.edit().putInt("bottom_bar_visibility", value));
	}

	public int getCallBadgeCount() {
		// getCallBadgeCount, getCallCount, getMissedCallCount and getRecentsBadgeCount all read
		// missed_call_count, which only setMissedCallCount writes.
		return preferences.getInt("missed_call_count", 0);
	}

	public int getCallCount() {
		return preferences.getInt("missed_call_count", 0);
	}

	public boolean isCallDivertEnabled() {
		// call_divert_enabled is a separate flag from call_forwarding_enabled.
		return preferences.getBoolean("call_divert_enabled", false);
	}

	public void setCallDivertEnabled(boolean value) {
		save(preferences.edit().putBoolean("call_divert_enabled", value));
	}

	public void setCallForwardingActive(boolean value) {
		// setCallForwardingActive, setCallForwardingEnabled and setForwardingEnabled all write
		// call_forwarding_enabled, and isCallForwardingEnabled and isForwardingEnabled both read
		// it.
		save(preferences.edit().putBoolean("call_forwarding_enabled", value));
	}

	public boolean isCallForwardingEnabled() {
		return preferences.getBoolean("call_forwarding_enabled", false);
	}

	public void setCallForwardingEnabled(boolean value) {
		save(preferences.edit().putBoolean("call_forwarding_enabled", value));
	}

	public String getCallForwardingNumber() {
		// Reads divert_number, the same key as getDivertNumber and setDivertNumber.
		return preferences.getString("divert_number", "");
	}

	public int getCallMode() {
		return preferences.getInt("call_mode", 0);
	}

	public void setCallReminderState(int value) {
		save(preferences.edit().putInt("call_reminder_state", value));
	}

	public int getCallState() {
		return preferences.getInt("call_state", 0);
	}

	public int getCallSubState() {
		return preferences.getInt("call_sub_state", 0);
	}

	public String getCallerNumber() {
		return preferences.getString("msisdn", "");
	}

	public long getCallsUpdateTs() {
		return preferences.getLong("calls_update_ts", 0L);
	}

	public int getCardOption() {
		return preferences.getInt("card_option", 0);
	}

	public String getCardReference() {
		return preferences.getString("card_reference", "");
	}

	public int getCardType() {
		return preferences.getInt("card_type", 0);
	}

	public int getChangeSimOption() {
		return preferences.getInt("change_sim_option", 0);
	}

	public void setChangeSimOption(int value) {
		save(preferences.edit().putInt("change_sim_option", value));
	}

	public void setChangeSimSms(String value) {
		save(preferences.edit().putString("pref_change_sim_sms", value));
	}

	public void setChangeSimSmsAddress(String value) {
		save(preferences.edit().putString("pref_change_sim_sms_address", value));
	}

	public int getColorTheme() {
		// getColorTheme, getSelectedTheme and getThemeIndex read the same theme_index that
		// setThemeIndex writes and the theme getters use.
		return preferences.getInt("theme_index", 0);
	}

	/**
	 * The sub-page the More page's back key steps out of: the top-up flow's (0 main, 1 voucher,
	 * 2 card, 3 card payment page, 4 transfer, 5 transfer history), kept by setTopUpState.
	 */
	public int getCommonState() {
		return getTopUpState();
	}

	public int getConnectionState() {
		return preferences.getInt("connection_state", 0);
	}

	public int getConnectionType() {
		return preferences.getInt("connection_type", 0);
	}

	public void setContactFilter(int value) {
		save(preferences.edit().putInt("contact_filter", value));
	}

	public void setContactName(String value) {
		save(preferences.edit().putString("contact_name", value));
	}

	public void setContactNumber(String value) {
		save(preferences.edit().putString("contact_number", value));
	}

	public int getContactsBadgeCount() {
		// Reads new_signup_count, as getNewSignUpCount and getSignUpNotificationCount do.
		return preferences.getInt("new_signup_count", 0);
	}

	public void setContactsFirstLoad(int value) {
		save(preferences.edit().putInt("contacts_first_load", value));
	}

	public void setContactsListPosition(int value) {
		save(preferences.edit().putInt("contacts_list_position", value));
	}

	public void setContactsSearchText(String value) {
		save(preferences.edit().putString("contacts_search_text", value));
	}

	public int getContactsState() {
		// Defaults to 1, not 0, when unset; getMessagesState and getMoreState default to 1 the
		// same way.
		return preferences.getInt("contacts_state", 1);
	}

	public void setContactsState(int value) {
		save(preferences.edit().putInt("contacts_state", value));
	}

	public void setContactsSyncState(int value) {
		save(preferences.edit().putInt("contacts_sync_state", value));
	}

	public void setContactsTab(int value) {
		save(preferences.edit().putInt("contacts_tab", value));
	}

	public void setContactsTabState(int value) {
		save(preferences.edit().putInt("contacts_tab_state", value));
	}

	public long getContactsUpdateDelay() {
		return preferences.getLong("contacts_update_delay", 0L);
	}

	public void setContactsUpdateTime(long value) {
		save(preferences.edit().putLong("contacts_update_time", value));
	}

	public long getContactsUpdateTs() {
		return preferences.getLong("contacts_update_ts", 0L);
	}

	public String getCountryCode() {
		return preferences.getString("country_code", "");
	}

	public String getCountryIso() {
		return preferences.getString("country_iso", "");
	}

	public void setCurrentAddress(String value) {
		save(preferences.edit().putString("current_address", value));
	}

	public void setCurrentBalance(String value) {
		save(preferences.edit().putString("balance", value));
	}

	public String getCurrentCountry() {
		return preferences.getString("current_country", "");
	}

	public String getCurrentCountryCode() {
		// getCurrentCountryCode returns this same stored value.
		return getCurrentCountry();
	}

	/** The ISO code of the country of the network the phone is on. */
	public void setCurrentCountry(String value) {
		save(preferences.edit().putString("current_country", value));
	}

	public void setCurrentPage(int value) {
		// setCurrentPage and setLastScreen both write last_screen_visited.
		save(preferences.edit().putInt("last_screen_visited", value));
	}

	public void setCurrentPanel(String value) {
		save(preferences.edit().putString("current_panel", value));
	}

	public void setCurrentTab(int value) {
		save(preferences.edit().putInt("current_tab", value));
	}

	public String getCurrentUser() {
		return getUserNumber();
	}

	public String getCustomerId() {
		return preferences.getString("customer_id", "");
	}

	public int getDataMode() {
		return preferences.getInt("data_mode", 0);
	}

	public String getDefaultBanner() {
		return preferences.getString("default_banner", "");
	}

	public void setDialPadText(String value) {
		save(preferences.edit().putString("dial_pad_text", value));
	}

	public String getDialledNumber() {
		return preferences.getString("dialled_number", "");
	}

	public void setDialledNumber(String value) {
		save(preferences.edit().putString("dialled_number", value));
	}

	public void setDisplayName(String value) {
		save(preferences.edit().putString("display_name", value));
	}

	public String getDivertNumber() {
		return preferences.getString("divert_number", "");
	}

	public void setDivertNumber(String value) {
		save(preferences.edit().putString("divert_number", value));
	}

	public boolean isEcoModeEnabled() {
		return preferences.getBoolean("eco_mode_enabled", false);
	}

	public void setFavoritesTabState(int value) {
		save(preferences.edit().putInt("favorites_tab_state", value));
	}

	public long getFavoritesUpdateTs() {
		return preferences.getLong("favorites_update_ts", 0L);
	}

	public int getFilterType() {
		return preferences.getInt("filter_type", 0);
	}

	public void setFilterType(int value) {
		save(preferences.edit().putInt("filter_type", value));
	}

	public boolean isFirstLaunch() {
		// true until a false is stored; no method of this class writes first_launch.
		return preferences.getBoolean("first_launch", true);
	}

	public String getForwardError() {
		return preferences.getString("forward_error", "");
	}

	public String getForwardRecursive() {
		return preferences.getString("forward_recursive", "");
	}

	public String getForwardRule() {
		return preferences.getString("forward_rule", "");
	}

	public boolean isForwardingEnabled() {
		return preferences.getBoolean("call_forwarding_enabled", false);
	}

	public void setForwardingEnabled(boolean value) {
		save(preferences.edit().putBoolean("call_forwarding_enabled", value));
	}

	public String getFunctionSetting() {
		return preferences.getString("function_setting", "");
	}

	public void setFunctionSetting(String value) {
		save(preferences.edit().putString("function_setting", value));
	}

	public void setGenericPage(String value) {
		save(preferences.edit().putString("generic_page", value));
	}

	public void setGroupContacts(boolean value) {
		save(preferences.edit().putBoolean("group_contacts", value));
	}

	public void setGroupConversation(boolean value) {
		save(preferences.edit().putBoolean("group_conversation", value));
	}

	public boolean isGroupMode() {
		return preferences.getBoolean("group_mode", false);
	}

	public void setGroupMode(boolean value) {
		save(preferences.edit().putBoolean("group_mode", value));
	}

	public void setGroupThreadActive(boolean value) {
		save(preferences.edit().putBoolean("group_thread_active", value));
	}

	public boolean isHeadsetConnected() {
		return preferences.getBoolean("headset_connected", false);
	}

	public void setHeadsetConnected(boolean value) {
		save(preferences.edit().putBoolean("headset_connected", value));
	}

	public void setHiddenMessageBody(String value) {
		save(preferences.edit().putString("hidden_message_body", value));
	}

	public void setHiddenMessageSender(String value) {
		save(preferences.edit().putString("hidden_message_sender", value));
	}

	public String getHomeCountry() {
		// getHomeCountry and getHomeCountryIso read home_country_iso, which setSimCountryIso
		// writes.
		return getHomeCountryIso();
	}

	public String getHomeCountryIso() {
		return preferences.getString("home_country_iso", "");
	}

	public int getIdentifierType() {
		return preferences.getInt("identifier_type", 0);
	}

	public String getImsi() {
		// null when unset, unlike getSimImsi, which reads the same imsi key but returns "";
		// setImsi and setSimImsi both write it.
		return preferences.getString("imsi", null);
	}

	public void setImsi(String value) {
		save(preferences.edit().putString("imsi", value));
	}

	public String getImsiMode() {
		return preferences.getString("imsi_mode", "");
	}

	public void setImsiMode(String value) {
		save(preferences.edit().putString("imsi_mode", value));
	}

	/**
	 * The option getters come in sets for incoming and outgoing calls, SMS and MMS, at home
	 * (home_1 to home_3) and abroad (abroad_1 to abroad_3). First, Next and Last map to 1, 2 and
	 * 3, and each AbOpt, HcOpt and Opt getter reads the same key as the name it matches.
	 */
	public String getInCallAbOpt1() {
		// Abroad options default to "0"; home options default to "" except incall_home_1,
		// insms_home_1 and outcall_home_1, which default to "0".
		return preferences.getString("incall_abroad_1", "0");
	}

	public String getInCallAbOpt2() {
		return preferences.getString("incall_abroad_2", "0");
	}

	public String getInCallAbOpt3() {
		return preferences.getString("incall_abroad_3", "0");
	}

	public String getInCallFirst() {
		return preferences.getString("incall_abroad_1", "0");
	}

	public void setInCallFirst(String value) {
		save(preferences.edit().putString("incall_abroad_1", value));
	}

	public String getInCallHcOpt1() {
		return preferences.getString("incall_home_1", "0");
	}

	public String getInCallHcOpt2() {
		return preferences.getString("incall_home_2", "");
	}

	public String getInCallHcOpt3() {
		return preferences.getString("incall_home_3", "");
	}

	public String getInCallLast() {
		return preferences.getString("incall_abroad_3", "0");
	}

	public void setInCallLast(String value) {
		save(preferences.edit().putString("incall_abroad_3", value));
	}

	public String getInCallNext() {
		return preferences.getString("incall_abroad_2", "0");
	}

	public void setInCallNext(String value) {
		save(preferences.edit().putString("incall_abroad_2", value));
	}

	public String getInCallOpt1() {
		return preferences.getString("incall_home_1", "0");
	}

	public void setInCallOpt1(String value) {
		save(preferences.edit().putString("incall_home_1", value));
	}

	public String getInCallOpt2() {
		return preferences.getString("incall_home_2", "");
	}

	public void setInCallOpt2(String value) {
		save(preferences.edit().putString("incall_home_2", value));
	}

	public String getInCallOpt3() {
		return preferences.getString("incall_home_3", "");
	}

	public void setInCallOpt3(String value) {
		save(preferences.edit().putString("incall_home_3", value));
	}

	public String getInMmsAbOpt1() {
		return preferences.getString("inmms_abroad_1", "0");
	}

	public String getInMmsAbOpt2() {
		return preferences.getString("inmms_abroad_2", "0");
	}

	public String getInMmsAbOpt3() {
		return preferences.getString("inmms_abroad_3", "0");
	}

	public String getInMmsFirst() {
		return preferences.getString("inmms_abroad_1", "0");
	}

	public void setInMmsFirst(String value) {
		save(preferences.edit().putString("inmms_abroad_1", value));
	}

	public String getInMmsHcOpt1() {
		return preferences.getString("inmms_home_1", "");
	}

	public String getInMmsHcOpt2() {
		return preferences.getString("inmms_home_2", "");
	}

	public String getInMmsHcOpt3() {
		return preferences.getString("inmms_home_3", "");
	}

	public String getInMmsLast() {
		return preferences.getString("inmms_abroad_3", "0");
	}

	public void setInMmsLast(String value) {
		save(preferences.edit().putString("inmms_abroad_3", value));
	}

	public String getInMmsNext() {
		return preferences.getString("inmms_abroad_2", "0");
	}

	public void setInMmsNext(String value) {
		save(preferences.edit().putString("inmms_abroad_2", value));
	}

	public String getInMmsOpt1() {
		return preferences.getString("inmms_home_1", "");
	}

	public void setInMmsOpt1(String value) {
		save(preferences.edit().putString("inmms_home_1", value));
	}

	public String getInMmsOpt2() {
		return preferences.getString("inmms_home_2", "");
	}

	public void setInMmsOpt2(String value) {
		save(preferences.edit().putString("inmms_home_2", value));
	}

	public String getInMmsOpt3() {
		return preferences.getString("inmms_home_3", "");
	}

	public void setInMmsOpt3(String value) {
		save(preferences.edit().putString("inmms_home_3", value));
	}

	public String getInSmsAbOpt1() {
		return preferences.getString("insms_abroad_1", "0");
	}

	public String getInSmsAbOpt2() {
		return preferences.getString("insms_abroad_2", "0");
	}

	public String getInSmsAbOpt3() {
		return preferences.getString("insms_abroad_3", "0");
	}

	public String getInSmsFirst() {
		return preferences.getString("insms_abroad_1", "0");
	}

	public void setInSmsFirst(String value) {
		save(preferences.edit().putString("insms_abroad_1", value));
	}

	public String getInSmsHcOpt1() {
		return preferences.getString("insms_home_1", "0");
	}

	public String getInSmsHcOpt2() {
		return preferences.getString("insms_home_2", "");
	}

	public String getInSmsHcOpt3() {
		return preferences.getString("insms_home_3", "");
	}

	public String getInSmsLast() {
		return preferences.getString("insms_abroad_3", "0");
	}

	public void setInSmsLast(String value) {
		save(preferences.edit().putString("insms_abroad_3", value));
	}

	public String getInSmsNext() {
		return preferences.getString("insms_abroad_2", "0");
	}

	public void setInSmsNext(String value) {
		save(preferences.edit().putString("insms_abroad_2", value));
	}

	public String getInSmsOpt1() {
		return preferences.getString("insms_home_1", "0");
	}

	public void setInSmsOpt1(String value) {
		save(preferences.edit().putString("insms_home_1", value));
	}

	public String getInSmsOpt2() {
		return preferences.getString("insms_home_2", "");
	}

	public void setInSmsOpt2(String value) {
		save(preferences.edit().putString("insms_home_2", value));
	}

	public String getInSmsOpt3() {
		return preferences.getString("insms_home_3", "");
	}

	public void setInSmsOpt3(String value) {
		save(preferences.edit().putString("insms_home_3", value));
	}

	public void setInfoUpdatePending(boolean value) {
		save(preferences.edit().putBoolean("info_update_pending", value));
	}

	public long getInstallTs() {
		return preferences.getLong("install_ts", 0L);
	}

	public void setInstallTs(long value) {
		save(preferences.edit().putLong("install_ts", value));
	}

	public void setLastCallName(String value) {
		save(preferences.edit().putString("last_call_name", value));
	}

	public void setLastCallNumber(String value) {
		save(preferences.edit().putString("last_call_number", value));
	}

	public void setLastCallState(String value) {
		save(preferences.edit().putString("last_call_state", value));
	}

	public String getLastContactId() {
		return preferences.getString("last_contact_id", "");
	}

	public void setLastContactId(String value) {
		save(preferences.edit().putString("last_contact_id", value));
	}

	public void setLastContactName(String value) {
		save(preferences.edit().putString("last_contact_name", value));
	}

	public void setLastContactPhoto(String value) {
		save(preferences.edit().putString("last_contact_photo", value));
	}

	public int getLastContactPosition() {
		return preferences.getInt("last_contact_position", 0);
	}

	public String getLastContactsKey() {
		return preferences.getString("last_contacts_key", "");
	}

	public void setLastContactsKey(String value) {
		save(preferences.edit().putString("last_contacts_key", value));
	}

	public void setLastDialedNumber(String value) {
		save(preferences.edit().putString("last_dialed_number", value));
	}

	public long getLastFullSubscribeTime() {
		return preferences.getLong("last_full_subscribe_time", 0L);
	}

	public void setLastFullSubscribeTime(long value) {
		save(preferences.edit().putLong("last_full_subscribe_time", value));
	}

	public void setLastMessageNumber(String value) {
		save(preferences.edit().putString("last_message_number", value));
	}

	public String getLastMissedCallNumber() {
		return preferences.getString("last_missed_call_number", "");
	}

	public String getLastMissedCaller() {
		return preferences.getString("last_missed_caller", "");
	}

	public void setLastMissedCallNumber(String value) {
		save(preferences.edit().putString("last_missed_call_number", value));
	}

	public void setLastMissedCaller(String value) {
		save(preferences.edit().putString("last_missed_caller", value));
	}

	public String getLastNumber() {
		return preferences.getString("last_number", "");
	}

	public void setLastNumber(String value) {
		save(preferences.edit().putString("last_number", value));
	}

	public String getLastProfileId() {
		return preferences.getString("last_profile_id", "");
	}

	public void setLastProfileName(String value) {
		save(preferences.edit().putString("last_profile_name", value));
	}

	public String getLastProfileNumber() {
		return preferences.getString("last_profile_number", "");
	}

	public void setLastProfileNumber(String value) {
		save(preferences.edit().putString("last_profile_number", value));
	}

	public void setLastScreen(int value) {
		save(preferences.edit().putInt("last_screen_visited", value));
	}

	public void setLastSearchText(String value) {
		save(preferences.edit().putString("last_search_text", value));
	}

	public void setLastUpdated(String value) {
		save(preferences.edit().putString("balance_timestamp", value));
	}

	public String getLatestVersion() {
		return preferences.getString("latest_version", "");
	}

	public void setLatestVersion(String value) {
		save(preferences.edit().putString("latest_version", value));
	}

	/** The page SignUpGenericActivity shows (getWebViewPage), as "Learn more" sets it. */
	public void setLearnMoreSource(String value) {
		save(preferences.edit().putString("web_view_page", value));
	}

	public void setLoadingState(int value) {
		save(preferences.edit().putInt("loading_state", value));
	}

	public void setLockOnResume(boolean value) {
		save(preferences.edit().putBoolean("lock_on_resume", value));
	}

	public boolean isLocked() {
		return preferences.getBoolean("locked", false);
	}

	public String getLoginMsisdn() {
		return preferences.getString("msisdn", "");
	}

	/**
	 * getLoginState and setLoginState pass straight through to the login_status getter and setter.
	 */
	public int getLoginState() {
		return getLoginStatus();
	}

	public void setLoginState(int value) {
		setLoginStatus(value);
	}

	public int getLoginStatus() {
		return preferences.getInt("login_status", 0);
	}

	public void setLoginStatus(int value) {
		save(preferences.edit().putInt("login_status", value));
	}

	public String getLoginUser() {
		return preferences.getString("msisdn", "");
	}

	public String getMasterCountryIso() {
		return preferences.getString("master_country_iso", "");
	}

	public void setMaxTransfer(String value) {
		// setMaxTransfer and setTransferLimit both write transfer_limit, which getTransferLimit
		// reads.
		save(preferences.edit().putString("transfer_limit", value));
	}

	public void setMessageBadge(int value) {
		// setMessageBadge, setUnreadMessageCount, getMessageCount, getMessagesBadgeCount,
		// getUnreadMessageCount and getUnreadMessagesCount all share unread_message_count.
		save(preferences.edit().putInt("unread_message_count", value));
	}

	public int getMessageCount() {
		return preferences.getInt("unread_message_count", 0);
	}

	public boolean isMessageNotificationEnabled() {
		// true until a false is stored.
		return preferences.getBoolean("message_notification_enabled", true);
	}

	public void setMessageReminderState(int value) {
		save(preferences.edit().putInt("message_reminder_state", value));
	}

	public int getMessageToneIndex() {
		// -1 when unset, as for the notification, SMS and speed-chat tone positions.
		return preferences.getInt("message_tone_index", -1);
	}

	public int getMessagesBadgeCount() {
		return preferences.getInt("unread_message_count", 0);
	}

	public void setMessagesFirstLoad(int value) {
		save(preferences.edit().putInt("messages_first_load", value));
	}

	public void setMessagesPage(int value) {
		// setMessagesPage and setMessagesState both write messages_state.
		save(preferences.edit().putInt("messages_state", value));
	}

	public int getMessagesState() {
		return preferences.getInt("messages_state", 1);
	}

	public void setMessagesState(int value) {
		save(preferences.edit().putInt("messages_state", value));
	}

	public void setMessagesSyncState(int value) {
		save(preferences.edit().putInt("messages_sync_state", value));
	}

	public void setMessagesTab(int value) {
		save(preferences.edit().putInt("messages_tab", value));
	}

	public void setMessagesTabState(int value) {
		save(preferences.edit().putInt("messages_tab_state", value));
	}

	public long getMessagesUpdateTs() {
		return preferences.getLong("messages_update_ts", 0L);
	}

	public void setMessagingEnabled(int value) {
		save(preferences.edit().putInt("messaging_enabled", value));
	}

	public String getMinimizeFirst() {
		// Reads outcall_home_1 with "" as default, while getOutCallOpt1 and getOutCallHcOpt1 read
		// the same key with "0", so an unset value shows differently through the two names.
		return preferences.getString("outcall_home_1", "");
	}

	public String getMinimizeLast() {
		return preferences.getString("outcall_home_3", "");
	}

	public String getMinimizeNext() {
		return preferences.getString("outcall_home_2", "");
	}

	public void setMinimizeState(int value) {
		save(preferences.edit().putInt("minimize_state", value));
	}

	public int getMissedCallCount() {
		return preferences.getInt("missed_call_count", 0);
	}

	public void setMissedCallCount(int value) {
		save(preferences.edit().putInt("missed_call_count", value));
	}

	public int getMmsBadgeCount() {
		// getMmsBadgeCount and getUnreadMmsCount read the same unread_mms_count.
		return preferences.getInt("unread_mms_count", 0);
	}

	public String getMobileCountryCode() {
		return preferences.getString("mobile_country_code", "");
	}

	public String getMobileNumber() {
		return preferences.getString("msisdn", "");
	}

	public int getMode() {
		return preferences.getInt("mode", 0);
	}

	public void setMoodSynced(boolean value) {
		save(preferences.edit().putBoolean("mood_synced", value));
	}

	public int getMoodsCount() {
		// getMoodsCount, getMoodsUnreadCount, getTotalMoodsCount and getUnreadMoodCount all read
		// moods_unread_count; no method of this class writes it.
		return preferences.getInt("moods_unread_count", 0);
	}

	public void setMoodsSyncState(int value) {
		save(preferences.edit().putInt("moods_sync_state", value));
	}

	public void setMoodsTabState(int value) {
		save(preferences.edit().putInt("moods_tab_state", value));
	}

	public int getMoodsUnreadCount() {
		return preferences.getInt("moods_unread_count", 0);
	}

	public long getMoodsUpdateTs() {
		return preferences.getLong("moods_update_ts", 0L);
	}

	public int getMoreBadgeCount() {
		// getMoreBadgeCount and getMoreCount share more_badge_count.
		return preferences.getInt("more_badge_count", 0);
	}

	public void setMoreBadgeCount(int value) {
		save(preferences.edit().putInt("more_badge_count", value));
	}

	public int getMoreCount() {
		return preferences.getInt("more_badge_count", 0);
	}

	public int getMoreState() {
		return preferences.getInt("more_state", 1);
	}

	public void setMoreState(int value) {
		save(preferences.edit().putInt("more_state", value));
	}

	public String getMsisdn() {
		return preferences.getString("msisdn", "");
	}

	public void setMsisdn(String value) {
		// setMsisdn, setPhoneNumber and setSimMsisdn all write msisdn, which getAccountName
		// returns; AccountsUtils.checkAccount then sees a name that differs from the existing sync
		// account and replaces that account.
		save(preferences.edit().putString("msisdn", value));
	}

	public void setMuteState(int value) {
		save(preferences.edit().putInt("mute_state", value));
	}

	/** The user's own number on the servers: the number chosen at sign-up (getUserNumber), not the SIM's. */
	public String getMyNumber() {
		return getUserNumber();
	}

	public String getNceMsisdn() {
		// The raw user_number with no fallback: unlike getUserNumber, this and getVoopeeNumber
		// return "" when only msisdn is set.
		return preferences.getString("user_number", "");
	}

	public int getNewSignUpCount() {
		return preferences.getInt("new_signup_count", 0);
	}

	public void setNewSignUpCount(int value) {
		save(preferences.edit().putInt("new_signup_count", value));
	}

	public long getNewSignUpDate() {
		return preferences.getLong("new_sign_up_date", 0L);
	}

	public void setNewSignUpDate(long value) {
		save(preferences.edit().putLong("new_sign_up_date", value));
	}

	public void setNewSignUpIds(String value) {
		save(preferences.edit().putString("new_sign_up_ids", value));
	}

	public void setNewSignUpNumbers(String value) {
		save(preferences.edit().putString("new_sign_up_numbers", value));
	}

	public int getNewsBadgeCount() {
		return preferences.getInt("news_badge_count", 0);
	}

	public void setNewsBadgeCount(int value) {
		save(preferences.edit().putInt("news_badge_count", value));
	}

	public void setNewsFirstLoad(int value) {
		save(preferences.edit().putInt("news_first_load", value));
	}

	public void setNextSubscribeTime(long value) {
		save(preferences.edit().putLong("next_subscribe_time", value));
	}

	public int getNotifCount() {
		// getNotifCount and getNotificationCount read the same notification_count.
		return preferences.getInt("notification_count", 0);
	}

	public int getNotificationCount() {
		return preferences.getInt("notification_count", 0);
	}

	public int getNotificationToneIndex() {
		return preferences.getInt("notification_tone_index", -1);
	}

	public void setNotificationsEnabled(int value) {
		save(preferences.edit().putInt("notifications_enabled", value));
	}

	public void setNumbersResponse(String value) {
		save(preferences.edit().putString("numbers_response", value));
	}

	public boolean isOnNetMessaging() {
		// messaging_enabled defaults to 1, so messaging counts as on until setMessagingEnabled
		// stores another value; 0 and 2 both read as off.
		return preferences.getInt("messaging_enabled", 1) == 1;
	}

	public boolean isOnVoopeeScreen() {
		return preferences.getBoolean("on_voopee_screen", false);
	}

	public String getOobDestination() {
		return preferences.getString("oob_destination", "");
	}

	public void setOobDestination(String value) {
		save(preferences.edit().putString("oob_destination", value));
	}

	public void setOpenedContactNumber(String value) {
		save(preferences.edit().putString("opened_contact_number", value));
	}

	public void setOpenedThreadId(String value) {
		save(preferences.edit().putString("opened_thread_id", value));
	}

	public String getOutCallAbOpt1() {
		return preferences.getString("outcall_abroad_1", "0");
	}

	public String getOutCallAbOpt2() {
		return preferences.getString("outcall_abroad_2", "0");
	}

	public String getOutCallAbOpt3() {
		return preferences.getString("outcall_abroad_3", "0");
	}

	public String getOutCallFirst() {
		return preferences.getString("outcall_abroad_1", "0");
	}

	public void setOutCallFirst(String value) {
		save(preferences.edit().putString("outcall_abroad_1", value));
	}

	public String getOutCallHcOpt1() {
		return preferences.getString("outcall_home_1", "0");
	}

	public String getOutCallHcOpt2() {
		return preferences.getString("outcall_home_2", "");
	}

	public String getOutCallHcOpt3() {
		return preferences.getString("outcall_home_3", "");
	}

	public String getOutCallLast() {
		return preferences.getString("outcall_abroad_3", "0");
	}

	public void setOutCallLast(String value) {
		save(preferences.edit().putString("outcall_abroad_3", value));
	}

	public String getOutCallNext() {
		return preferences.getString("outcall_abroad_2", "0");
	}

	public void setOutCallNext(String value) {
		save(preferences.edit().putString("outcall_abroad_2", value));
	}

	public String getOutCallOpt1() {
		return preferences.getString("outcall_home_1", "0");
	}

	public void setOutCallOpt1(String value) {
		save(preferences.edit().putString("outcall_home_1", value));
	}

	public String getOutCallOpt2() {
		return preferences.getString("outcall_home_2", "");
	}

	public void setOutCallOpt2(String value) {
		save(preferences.edit().putString("outcall_home_2", value));
	}

	public String getOutCallOpt3() {
		return preferences.getString("outcall_home_3", "");
	}

	public void setOutCallOpt3(String value) {
		save(preferences.edit().putString("outcall_home_3", value));
	}

	public String getOutMmsAbOpt1() {
		return preferences.getString("outmms_abroad_1", "0");
	}

	public String getOutMmsAbOpt2() {
		return preferences.getString("outmms_abroad_2", "0");
	}

	public String getOutMmsAbOpt3() {
		return preferences.getString("outmms_abroad_3", "0");
	}

	public String getOutMmsFirst() {
		return preferences.getString("outmms_abroad_1", "0");
	}

	public void setOutMmsFirst(String value) {
		save(preferences.edit().putString("outmms_abroad_1", value));
	}

	public String getOutMmsHcOpt1() {
		return preferences.getString("outmms_home_1", "");
	}

	public String getOutMmsHcOpt2() {
		return preferences.getString("outmms_home_2", "");
	}

	public String getOutMmsHcOpt3() {
		return preferences.getString("outmms_home_3", "");
	}

	public String getOutMmsLast() {
		return preferences.getString("outmms_abroad_3", "0");
	}

	public void setOutMmsLast(String value) {
		save(preferences.edit().putString("outmms_abroad_3", value));
	}

	public String getOutMmsNext() {
		return preferences.getString("outmms_abroad_2", "0");
	}

	public void setOutMmsNext(String value) {
		save(preferences.edit().putString("outmms_abroad_2", value));
	}

	public String getOutMmsOpt1() {
		return preferences.getString("outmms_home_1", "");
	}

	public void setOutMmsOpt1(String value) {
		save(preferences.edit().putString("outmms_home_1", value));
	}

	public String getOutMmsOpt2() {
		return preferences.getString("outmms_home_2", "");
	}

	public void setOutMmsOpt2(String value) {
		save(preferences.edit().putString("outmms_home_2", value));
	}

	public String getOutMmsOpt3() {
		return preferences.getString("outmms_home_3", "");
	}

	public void setOutMmsOpt3(String value) {
		save(preferences.edit().putString("outmms_home_3", value));
	}

	public String getOutSmsAbOpt1() {
		return preferences.getString("outsms_abroad_1", "0");
	}

	public String getOutSmsAbOpt2() {
		return preferences.getString("outsms_abroad_2", "0");
	}

	public String getOutSmsAbOpt3() {
		return preferences.getString("outsms_abroad_3", "0");
	}

	public String getOutSmsFirst() {
		return preferences.getString("outsms_abroad_1", "0");
	}

	public void setOutSmsFirst(String value) {
		save(preferences.edit().putString("outsms_abroad_1", value));
	}

	public String getOutSmsHcOpt1() {
		return preferences.getString("outsms_home_1", "");
	}

	public String getOutSmsHcOpt2() {
		return preferences.getString("outsms_home_2", "");
	}

	public String getOutSmsHcOpt3() {
		return preferences.getString("outsms_home_3", "");
	}

	public String getOutSmsLast() {
		return preferences.getString("outsms_abroad_3", "0");
	}

	public void setOutSmsLast(String value) {
		save(preferences.edit().putString("outsms_abroad_3", value));
	}

	public String getOutSmsNext() {
		return preferences.getString("outsms_abroad_2", "0");
	}

	public void setOutSmsNext(String value) {
		save(preferences.edit().putString("outsms_abroad_2", value));
	}

	public String getOutSmsOpt1() {
		return preferences.getString("outsms_home_1", "");
	}

	public void setOutSmsOpt1(String value) {
		save(preferences.edit().putString("outsms_home_1", value));
	}

	public String getOutSmsOpt2() {
		return preferences.getString("outsms_home_2", "");
	}

	public void setOutSmsOpt2(String value) {
		save(preferences.edit().putString("outsms_home_2", value));
	}

	public String getOutSmsOpt3() {
		return preferences.getString("outsms_home_3", "");
	}

	public void setOutSmsOpt3(String value) {
		save(preferences.edit().putString("outsms_home_3", value));
	}

	public String getOwnNumber() {
		return getUserNumber();
	}

	public void setPageState(int value) {
		save(preferences.edit().putInt("page_state", value));
	}

	public void setPanelVisibility(int value) {
		save(preferences.edit().putInt("panel_visibility", value));
	}

	public String getPassword() {
		// The value AccountsUtils.createAccount passes to the account manager with the new
		// account; "" when unset.
		return preferences.getString("password", "");
	}

	public int getPendingAction() {
		return preferences.getInt("pending_action", 0);
	}

	public int getPendingCount() {
		// getPendingCount, getPendingRequestCount and getRequestCount all read request_count,
		// which setPendingCount writes.
		return preferences.getInt("request_count", 0);
	}

	public void setPendingCount(int value) {
		save(preferences.edit().putInt("request_count", value));
	}

	public void setPendingFailedMood(boolean value) {
		save(preferences.edit().putBoolean("pending_failed_mood", value));
	}

	public void setPendingMessage(String value) {
		save(preferences.edit().putString("pending_message", value));
	}

	public void setPendingNumber(String value) {
		save(preferences.edit().putString("pending_number", value));
	}

	public boolean hasPendingProfilePicUpload() {
		return preferences.getBoolean("pending_profile_pic_upload", false);
	}

	public void setPendingProfilePicUpload(boolean value) {
		save(preferences.edit().putBoolean("pending_profile_pic_upload", value));
	}

	public int getPendingRequestCount() {
		return preferences.getInt("request_count", 0);
	}

	public String getPendingSearchQuery() {
		return preferences.getString("pending_search_query", "");
	}

	public void setPendingSearchQuery(String value) {
		save(preferences.edit().putString("pending_search_query", value));
	}

	public String getPendingSms() {
		return preferences.getString("pending_sms", "");
	}

	public String getPendingSmsAddress() {
		return preferences.getString("pending_sms_address", "");
	}

	public void setPendingText(String value) {
		save(preferences.edit().putString("pending_text", value));
	}

	public String getPendingTopUpMessage() {
		return preferences.getString("pending_top_up_message", "");
	}

	public void setPendingTopUpMessage(String value) {
		save(preferences.edit().putString("pending_top_up_message", value));
	}

	public String getPendingTopUpNumber() {
		return preferences.getString("pending_top_up_number", "");
	}

	public void setPendingTopUpNumber(String value) {
		save(preferences.edit().putString("pending_top_up_number", value));
	}

	public void setPeoplePage(int value) {
		save(preferences.edit().putInt("people_page", value));
	}

	public String getPeriodSetting() {
		return preferences.getString("period_setting", "");
	}

	public void setPeriodSetting(String value) {
		save(preferences.edit().putString("period_setting", value));
	}

	public String getPhoneNumber() {
		return preferences.getString("msisdn", "");
	}

	public void setPhoneNumber(String value) {
		save(preferences.edit().putString("msisdn", value));
	}

	public void setPhotoChanged(boolean value) {
		save(preferences.edit().putBoolean("photo_changed", value));
	}

	public void setPhotoLoading(boolean value) {
		save(preferences.edit().putBoolean("photo_loading", value));
	}

	public boolean isPhotoPending() {
		return preferences.getBoolean("photo_pending", false);
	}

	public void setPhotoPending(boolean value) {
		save(preferences.edit().putBoolean("photo_pending", value));
	}

	public boolean isPhotoRemoved() {
		return preferences.getBoolean("photo_removed", false);
	}

	public void setPhotoRemoved(boolean value) {
		save(preferences.edit().putBoolean("photo_removed", value));
	}

	public void setPhotoRetryPending(boolean value) {
		save(preferences.edit().putBoolean("photo_retry_pending", value));
	}

	public void setPhotoSyncPending(boolean value) {
		save(preferences.edit().putBoolean("photo_sync_pending", value));
	}

	public void setPhotoSynced(boolean value) {
		save(preferences.edit().putBoolean("photo_synced", value));
	}

	public void setPhotoUpdatePending(boolean value) {
		save(preferences.edit().putBoolean("photo_update_pending", value));
	}

	public boolean isPhotoUploadPending() {
		return preferences.getBoolean("photo_upload_pending", false);
	}

	public void setPhotoUploadPending(boolean value) {
		save(preferences.edit().putBoolean("photo_upload_pending", value));
	}

	public void setPresenceEnabled(int value) {
		// A stored 0 turns offline mode on in isOfflineMode; any other value reads as online.
		save(preferences.edit().putInt("presence_enabled", value));
	}

	public void setPresenceSyncState(int value) {
		save(preferences.edit().putInt("presence_sync_state", value));
	}

	public String getPresenceTag() {
		return preferences.getString("presence_tag", "");
	}

	public String getPreviousCountry() {
		return preferences.getString("previous_country", "");
	}

	public void setPreviousCountry(String value) {
		save(preferences.edit().putString("previous_country", value));
	}

	public boolean isProfileIncomplete() {
		return preferences.getBoolean("profile_incomplete", false);
	}

	public void setProfileName(String value) {
		save(preferences.edit().putString("profile_name", value));
	}

	public String getProfileNumber() {
		return preferences.getString("msisdn", "");
	}

	public void setProfilePhoto(String value) {
		save(preferences.edit().putString("profile_photo", value));
	}

	public boolean isProfilePhotoRemoved() {
		return preferences.getBoolean("profile_photo_removed", false);
	}

	public void setProfilePhotoTimestamp(long value) {
		save(preferences.edit().putLong("profile_photo_timestamp", value));
	}

	public boolean isProfilePicDeleted() {
		return preferences.getBoolean("profile_pic_deleted", false);
	}

	public void setProfilePicDeleted(boolean value) {
		save(preferences.edit().putBoolean("profile_pic_deleted", value));
	}

	public boolean isProfilePicPending() {
		return preferences.getBoolean("profile_pic_pending", false);
	}

	public void setProfilePicPending(boolean value) {
		save(preferences.edit().putBoolean("profile_pic_pending", value));
	}

	public void setProfilePictureChanged(boolean value) {
		save(preferences.edit().putBoolean("profile_picture_changed", value));
	}

	public void setProfileUpdateTime(int value) {
		save(preferences.edit().putInt("profile_update_time", value));
	}

	public int getRecentsBadgeCount() {
		return preferences.getInt("missed_call_count", 0);
	}

	public int getRecentsCount() {
		return preferences.getInt("recents_count", 0);
	}

	public void setRecentsFirstLoad(int value) {
		save(preferences.edit().putInt("recents_first_load", value));
	}

	public void setRecentsTab(int value) {
		save(preferences.edit().putInt("recents_tab", value));
	}

	public void setRecentsTabState(int value) {
		save(preferences.edit().putInt("recents_tab_state", value));
	}

	public void setRecentsUpdateTs(long value) {
		save(preferences.edit().putLong("recents_update_ts", value));
	}

	public boolean isRectStatusIcon() {
		return preferences.getBoolean("rect_status_icon", false);
	}

	public void setRegistrationState(int value) {
		save(preferences.edit().putInt("registration_state", value));
	}

	public int getRegistrationStatus() {
		return preferences.getInt("registration_status", 0);
	}

	public void setRegistrationStatus(int value) {
		save(preferences.edit().putInt("registration_status", value));
	}

	public int getRegistrationType() {
		return preferences.getInt("registration_type", 0);
	}

	public void setRegistrationType(int value) {
		save(preferences.edit().putInt("registration_type", value));
	}

	public int getReloadState() {
		return preferences.getInt("reload_state", 0);
	}

	public long getReminderDelay() {
		return preferences.getLong("reminder_delay", 0L);
	}

	public int getRequestCount() {
		return preferences.getInt("request_count", 0);
	}

	public void setRequestStatus(int value) {
		save(preferences.edit().putInt("request_status", value));
	}

	public void setRetryCount(int value) {
		save(preferences.edit().putInt("retry_count", value));
	}

	public int getRingtoneIndex() {
		// getRingtoneIndex and getRingtonePosition, and their setters, share ringtone_index.
		return preferences.getInt("ringtone_index", 0);
	}

	public void setRingtoneIndex(int value) {
		save(preferences.edit().putInt("ringtone_index", value));
	}

	public int getRingtonePosition() {
		return preferences.getInt("ringtone_index", 0);
	}

	public void setRingtonePosition(int value) {
		save(preferences.edit().putInt("ringtone_index", value));
	}

	public void setRoamingCallForwarding(boolean value) {
		save(preferences.edit().putBoolean("roaming_call_forwarding", value));
	}

	public boolean isRoamingCheckEnabled() {
		return preferences.getBoolean("roaming_check_enabled", false);
	}

	public String getRoamingForwardError() {
		return preferences.getString("roaming_forward_error", "");
	}

	public String getRoamingForwardRecursive() {
		return preferences.getString("roaming_forward_recursive", "");
	}

	public String getRoamingForwardRule() {
		return preferences.getString("roaming_forward_rule", "");
	}

	public String getRoamingMinimizeFirst() {
		// The roaming minimize getters read the outgoing-call abroad keys with the same "0"
		// default as getOutCallFirst, getOutCallNext and getOutCallLast.
		return preferences.getString("outcall_abroad_1", "0");
	}

	public String getRoamingMinimizeLast() {
		return preferences.getString("outcall_abroad_3", "0");
	}

	public String getRoamingMinimizeNext() {
		return preferences.getString("outcall_abroad_2", "0");
	}

	public String getSavedUserName() {
		return preferences.getString("saved_user_name", "");
	}

	public void setScreen(int value) {
		save(preferences.edit().putInt("screen", value));
	}

	public void setScreenTitle(String value) {
		save(preferences.edit().putString("screen_title", value));
	}

	public String getSearchKeyword() {
		// getSearchKeyword and getSearchQuery read search_text, which setSearchKeyword and
		// setSearchText both write.
		return preferences.getString("search_text", "");
	}

	public void setSearchKeyword(String value) {
		save(preferences.edit().putString("search_text", value));
	}

	public String getSearchQuery() {
		return preferences.getString("search_text", "");
	}

	public String getSearchSelection() {
		return preferences.getString("search_selection", "");
	}

	public void setSearchSelection(String value) {
		save(preferences.edit().putString("search_selection", value));
	}

	public void setSearchText(String value) {
		save(preferences.edit().putString("search_text", value));
	}

	public String getSelectedContactId() {
		return preferences.getString("selected_contact_id", "");
	}

	public void setSelectedContactId(String value) {
		save(preferences.edit().putString("selected_contact_id", value));
	}

	public String getSelectedNumber() {
		return preferences.getString("selected_number", "");
	}

	public void setSelectedNumber(String value) {
		save(preferences.edit().putString("selected_number", value));
	}

	public void setSelectedSubTab(int value) {
		save(preferences.edit().putInt("selected_sub_tab", value));
	}

	public void setSelectedTab(int value) {
		save(preferences.edit().putInt("selected_tab", value));
	}

	public int getSelectedTheme() {
		return preferences.getInt("theme_index", 0);
	}

	public boolean isSendBoostEnabled() {
		return preferences.getBoolean("send_boost_enabled", false);
	}

	public long getServerTimeOffset() {
		// 0 when unset; getTimeOffset reads the same key.
		return preferences.getLong("server_time_offset", 0L);
	}

	public int getServiceStatus() {
		// Defaults to 1 when unset.
		return preferences.getInt("service_status", 1);
	}

	public void setServiceStatus(int value) {
		save(preferences.edit().putInt("service_status", value));
	}

	public void setSignUpAttempts(int value) {
		save(preferences.edit().putInt("sign_up_attempts", value));
	}

	public String getSignUpCode() {
		// Cleared by both resetSession and resetSignUpData, as are access_code and
		// selected_number.
		return preferences.getString("sign_up_code", "");
	}

	public void setSignUpCode(String value) {
		save(preferences.edit().putString("sign_up_code", value));
	}

	public int getSignUpNotificationCount() {
		return preferences.getInt("new_signup_count", 0);
	}

	public int getSignUpState() {
		// getSignUpState and getVoopeeScreen read voopee_screen, which setSignUpState,
		// setSignUpStep and setVoopeeScreen all write.
		return preferences.getInt("voopee_screen", 0);
	}

	public void setSignUpState(int value) {
		save(preferences.edit().putInt("voopee_screen", value));
	}

	public int getSignUpStatus() {
		return preferences.getInt("sign_up_status", 0);
	}

	public void setSignUpStep(int value) {
		save(preferences.edit().putInt("voopee_screen", value));
	}

	public int getSignUpType() {
		return preferences.getInt("sign_up_type", 0);
	}

	public void setSignedInStatus(int value) {
		save(preferences.edit().putInt("signed_in_status", value));
	}

	public void setSimChangeMessage(String value) {
		save(preferences.edit().putString("sim_change_message", value));
	}

	public void setSimChangeSender(String value) {
		save(preferences.edit().putString("sim_change_sender", value));
	}

	public int getSimChangeStatus() {
		return preferences.getInt("sim_change_status", 0);
	}

	public void setSimChangeStatus(int value) {
		save(preferences.edit().putInt("sim_change_status", value));
	}

	public void setSimConfirmation(int value) {
		save(preferences.edit().putInt("sim_confirmation", value));
	}

	public void setSimCountryIso(String value) {
		// Writes home_country_iso, the key getHomeCountryIso reads.
		save(preferences.edit().putString("home_country_iso", value));
	}

	public String getSimImsi() {
		return preferences.getString("imsi", "");
	}

	public void setSimImsi(String value) {
		save(preferences.edit().putString("imsi", value));
	}

	public void setSimMsisdn(String value) {
		save(preferences.edit().putString("msisdn", value));
	}

	public String getSimNumber() {
		return preferences.getString("msisdn", "");
	}

	public String getSimSerial() {
		// getSimSerial and getSimSerialNumber, and their setters, share sim_serial.
		return preferences.getString("sim_serial", "");
	}

	public void setSimSerial(String value) {
		save(preferences.edit().putString("sim_serial", value));
	}

	public String getSimSerialNumber() {
		return preferences.getString("sim_serial", "");
	}

	public void setSimSerialNumber(String value) {
		save(preferences.edit().putString("sim_serial", value));
	}

	public int getSimState() {
		return preferences.getInt("sim_state", 0);
	}

	public void setSipKey(String value) {
		save(preferences.edit().putString("sip_key", value));
	}

	public int getSipStatus() {
		return preferences.getInt("sip_status", 0);
	}

	public String getSkippedVersion() {
		return preferences.getString("skipped_version", "");
	}

	public int getSmsBadgeCount() {
		return preferences.getInt("unread_sms_count", 0);
	}

	/** The phone's SMS are synced into the app's messages: the messaging setting to show them all. */
	public boolean isSmsSyncEnabled() {
		return NceAppSettings.Messaging.isShowAll();
	}

	public int getSmsTonePosition() {
		return preferences.getInt("sms_tone_position", -1);
	}

	public void setSmsTonePosition(int value) {
		save(preferences.edit().putInt("sms_tone_position", value));
	}

	public int getSoftwareUpdateStatus() {
		return preferences.getInt("software_update_status", 0);
	}

	public void setSoundEnabled(int value) {
		save(preferences.edit().putInt("sound_enabled", value));
	}

	public boolean isSpeakerMode() {
		return preferences.getBoolean("speaker_mode", false);
	}

	public void setSpeedChatNumber(String value) {
		save(preferences.edit().putString("speed_chat_number", value));
	}

	public int getSpeedchatTonePosition() {
		return preferences.getInt("speedchat_tone_position", -1);
	}

	public void setSpeedchatTonePosition(int value) {
		save(preferences.edit().putInt("speedchat_tone_position", value));
	}

	public void setStartPage(int value) {
		save(preferences.edit().putInt("start_page", value));
	}

	public void setStartTab(int value) {
		save(preferences.edit().putInt("start_tab", value));
	}

	public void setState(int value) {
		save(preferences.edit().putInt("state", value));
	}

	public void setStatus(int value) {
		save(preferences.edit().putInt("status", value));
	}

	public int getStatusCode() {
		return preferences.getInt("status_code", 0);
	}

	public void setStatusMessage(String value) {
		save(preferences.edit().putString("status_message", value));
	}

	public void setStatusValue(int value) {
		save(preferences.edit().putInt("status_value", value));
	}

	public long getSubscribeInterval() {
		return preferences.getLong("subscribe_interval", 0L);
	}

	public boolean isSubscribeResetForced() {
		return preferences.getBoolean("subscribe_reset_forced", false);
	}

	public String getSubscriberId() {
		return preferences.getString("subscriber_id", "");
	}

	public void setSubscriberId(String value) {
		save(preferences.edit().putString("subscriber_id", value));
	}

	public void setSyncStatus(int value) {
		save(preferences.edit().putInt("sync_status", value));
	}

	public void setTabPosition(int value) {
		save(preferences.edit().putInt("tab_position", value));
	}

	public int getThemeIndex() {
		return preferences.getInt("theme_index", 0);
	}

	public void setThemeIndex(int value) {
		save(preferences.edit().putInt("theme_index", value));
	}

	public long getTimeOffset() {
		return preferences.getLong("server_time_offset", 0L);
	}

	public void setTopUpMessage(String value) {
		save(preferences.edit().putString("top_up_message", value));
	}

	public void setTopUpSender(String value) {
		save(preferences.edit().putString("top_up_sender", value));
	}

	public int getTopUpState() {
		// Also what getCommonState returns.
		return preferences.getInt("top_up_state", 0);
	}

	public void setTopUpState(int value) {
		save(preferences.edit().putInt("top_up_state", value));
	}

	public void setTopUpType(int value) {
		save(preferences.edit().putInt("top_up_type", value));
	}

	public int getTotalBadge() {
		// getTotalBadge and getTotalBadgeCount, and their setters, all use total_badge_count.
		return preferences.getInt("total_badge_count", 0);
	}

	public void setTotalBadge(int value) {
		save(preferences.edit().putInt("total_badge_count", value));
	}

	public int getTotalBadgeCount() {
		return preferences.getInt("total_badge_count", 0);
	}

	public void setTotalBadgeCount(int value) {
		save(preferences.edit().putInt("total_badge_count", value));
	}

	public int getTotalMoodsCount() {
		return preferences.getInt("moods_unread_count", 0);
	}

	public int getTotalNewSignUpCount() {
		return preferences.getInt("total_new_sign_up_count", 0);
	}

	public void setTotalNewSignUpCount(int value) {
		save(preferences.edit().putInt("total_new_sign_up_count", value));
	}

	public int getTransactionType() {
		return preferences.getInt("transaction_type", 0);
	}

	public int getTransferBadgeCount() {
		return preferences.getInt("transfer_badge_count", 0);
	}

	public String getTransferLimit() {
		return preferences.getString("transfer_limit", "");
	}

	public void setTransferLimit(String value) {
		save(preferences.edit().putString("transfer_limit", value));
	}

	public boolean hasTransparency() {
		return preferences.getBoolean("transparency", false);
	}

	public String getTypeSetting() {
		return preferences.getString("type_setting", "");
	}

	public void setTypeSetting(String value) {
		save(preferences.edit().putString("type_setting", value));
	}

	public String getUdid() {
		return preferences.getString("udid", "");
	}

	public void setUdid(String value) {
		save(preferences.edit().putString("udid", value));
	}

	public int getUnreadChatCount() {
		return preferences.getInt("unread_chat_count", 0);
	}

	public int getUnreadCount() {
		return preferences.getInt("unread_count", 0);
	}

	public void setUnreadCount(int value) {
		save(preferences.edit().putInt("unread_count", value));
	}

	public int getUnreadMessageCount() {
		return preferences.getInt("unread_message_count", 0);
	}

	public void setUnreadMessageCount(int value) {
		save(preferences.edit().putInt("unread_message_count", value));
	}

	public int getUnreadMessagesCount() {
		return preferences.getInt("unread_message_count", 0);
	}

	public int getUnreadMmsCount() {
		return preferences.getInt("unread_mms_count", 0);
	}

	public int getUnreadMoodCount() {
		return preferences.getInt("moods_unread_count", 0);
	}

	public int getUnreadSmsCount() {
		// getSmsBadgeCount reads this same unread_sms_count.
		return preferences.getInt("unread_sms_count", 0);
	}

	public int getUnreadVoicemailCount() {
		// getUnreadVoicemailCount, getVoicemailBadgeCount and getVoicemailCount share
		// voicemail_count.
		return preferences.getInt("voicemail_count", 0);
	}

	public int getUpdateBadgeState() {
		return preferences.getInt("update_badge_state", 0);
	}

	public int getUpdateCheckStatus() {
		return preferences.getInt("update_check_status", 0);
	}

	public void setUpdateFlag(int value) {
		save(preferences.edit().putInt("update_flag", value));
	}

	public int getUpdateNow() {
		return preferences.getInt("update_now", 0);
	}

	public int getUpdateStatus() {
		return preferences.getInt("update_status", 0);
	}

	public boolean isUploadPending() {
		return preferences.getBoolean("upload_pending", false);
	}

	public String getUser() {
		return preferences.getString("msisdn", "");
	}

	public void setUserEmail(String value) {
		save(preferences.edit().putString("user_email", value));
	}

	public String getUserId() {
		return getUserNumber();
	}

	public String getUserName() {
		return preferences.getString("user_name", "");
	}

	public void setUserName(String value) {
		save(preferences.edit().putString("user_name", value));
	}

	public void setVersionCode(int value) {
		save(preferences.edit().putInt("version_code", value));
	}

	public void setVersionUpToDate(int value) {
		save(preferences.edit().putInt("version_up_to_date", value));
	}

	public int getVoicemailBadgeCount() {
		return preferences.getInt("voicemail_count", 0);
	}

	public int getVoicemailCount() {
		return preferences.getInt("voicemail_count", 0);
	}

	public boolean isVoipAccount() {
		return preferences.getBoolean("voip_account", false);
	}

	public String getVoopeeNumber() {
		return preferences.getString("user_number", "");
	}

	public int getVoopeeScreen() {
		return preferences.getInt("voopee_screen", 0);
	}

	public void setVoopeeScreen(int value) {
		save(preferences.edit().putInt("voopee_screen", value));
	}

	public void setVoucherUrl(String value) {
		save(preferences.edit().putString("voucher_url", value));
	}

	public String getWebViewPage() {
		// Written by setWebViewPage and by setLearnMoreSource.
		return preferences.getString("web_view_page", "");
	}

	public void setWebViewPage(String value) {
		save(preferences.edit().putString("web_view_page", value));
	}

	public void setWelcomeSms(String value) {
		// These two keys are camel case (welcomeSms, welcomeSmsAddr), unlike the other keys here,
		// so they must be read back under exactly these names.
		save(preferences.edit().putString("welcomeSms", value));
	}

	public void setWelcomeSmsAddress(String value) {
		save(preferences.edit().putString("welcomeSmsAddr", value));
	}

	public void setWelcomeState(int value) {
		save(preferences.edit().putInt("welcome_state", value));
	}
}
