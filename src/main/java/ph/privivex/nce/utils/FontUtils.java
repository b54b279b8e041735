/*
 * Loads the app's three Roboto faces from assets on first request and keeps them for later calls,
 * with the regular face also serving as the default.
 */
package ph.privivex.nce.utils;

import android.graphics.Typeface;

import ph.privivex.nce.VoopeeApplication;

/**
 * The app's Roboto faces, loaded once from assets/fonts.
 */
public class FontUtils {

	public static final String REGULAR = "fonts/Roboto-Regular.ttf";
	public static final String LIGHT = "fonts/Roboto-Light.ttf";
	public static final String MEDIUM = "fonts/Roboto-Medium.ttf";

	private static Typeface regular;
	private static Typeface light;
	private static Typeface medium;

	/**
	 * A face that cannot be loaded falls back to Typeface.DEFAULT, which is then cached like a
	 * real face and not retried.
	 */
	private static Typeface load(String path) {
		try {
			return Typeface.createFromAsset(VoopeeApplication.getAppContext().getAssets(), path);
		} catch (RuntimeException e) {
			return Typeface.DEFAULT;
		}
	}

	/**
	 * Synchronized so concurrent first calls load the face once.
	 */
	public static synchronized Typeface getRegularTypeface() {
		if (regular == null) {
			regular = load(REGULAR);
		}
		return regular;
	}

	public static synchronized Typeface getLightTypeface() {
		if (light == null) {
			light = load(LIGHT);
		}
		return light;
	}

	public static synchronized Typeface getMediumTypeface() {
		if (medium == null) {
			medium = load(MEDIUM);
		}
		return medium;
	}

	public static Typeface getDefaultTypeface() {
		return getRegularTypeface();
	}
}
