/*
 * Stores key/value settings in one private SharedPreferences file, read and written through static
 * methods. Each write makes a new editor and hands it to AbstractPrefsPersistStrategy.persist. It
 * then calls every registered listener on the calling thread. The unsuffixed methods, save and
 * setPreferenceP forward to the "2" variants, so all of them share one file and one notification
 * path.
 */
package ph.privivex.nce.myinfo;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;

public class Prefs {

	private static final String PREFS_FILE = "PEOPLE_PREFERENCES";

	/**
	 * Copy-on-write, so a listener can add or remove listeners inside onPrefsChanged without
	 * disturbing the loop in notifyListeners.
	 */
	private static final List<PrefsChangedListener> listeners = new CopyOnWriteArrayList<PrefsChangedListener>();

	public static void putBoolean2(String key, boolean value) {
		AbstractPrefsPersistStrategy.persist(getEditor().putBoolean(key, value));
		notifyListeners();
	}

	public static boolean getBoolean2(String key) {
		// A key that is missing reads as false.
		return getPrefs().getBoolean(key, false);
	}

	public static void putInt2(String key, int value) {
		AbstractPrefsPersistStrategy.persist(getEditor().putInt(key, value));
		notifyListeners();
	}

	public static int getInt2(String key, int defVal) {
		return getPrefs().getInt(key, defVal);
	}

	public static void putString2(String key, String value) {
		AbstractPrefsPersistStrategy.persist(getEditor().putString(key, value));
		notifyListeners();
	}

	public static String getString2(String key, String defVal) {
		return getPrefs().getString(key, defVal);
	}

	public static void putString(String key, String value) {
		putString2(key, value);
	}

	public static void save(String key, String value) {
		putString2(key, value);
	}

	public static void setPreferenceP(String key, String value) {
		putString2(key, value);
	}

	public static void putInt(String key, int value) {
		putInt2(key, value);
	}

	public static boolean getBoolean(String key) {
		return getBoolean2(key);
	}

	public static String getString(String key, String defVal) {
		return getString2(key, defVal);
	}

	public static void putLong2(String key, long value) {
		AbstractPrefsPersistStrategy.persist(getEditor().putLong(key, value));
		notifyListeners();
	}

	public static long getLong2(String key, long defVal) {
		return getPrefs().getLong(key, defVal);
	}

	/**
	 * Looked up from the application context on every call, so that context must exist before any
	 * read or write.
	 */
	private static SharedPreferences getPrefs() {
		return VoopeeApplication.getAppContext().getSharedPreferences(PREFS_FILE, Activity.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getEditor() {
		return getPrefs().edit();
	}

	public interface PrefsChangedListener {
		public void onPrefsChanged();
	}

	public static void addListener(PrefsChangedListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		listeners.add(listener);
	}

	public static void removeListener(PrefsChangedListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		listeners.remove(listener);
	}

	/**
	 * Synchronized on the Prefs class, so notifications from two writing threads run one after the
	 * other. Listeners are not told which key changed.
	 */
	private static synchronized void notifyListeners() {
		for (PrefsChangedListener listener : listeners) {
			listener.onPrefsChanged();
		}
	}
}
