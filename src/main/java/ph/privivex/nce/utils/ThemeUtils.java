package ph.privivex.nce.utils;

import android.app.Activity;
import android.content.res.TypedArray;

import ph.privivex.nce.R;

/**
 * Sets the theme the user picked (Common.getThemeIndex, 0 to 5) on an activity; called before the
 * activity's content is inflated. A screen whose own theme (the manifest's) has an action bar keeps
 * it, under the picked theme's colours.
 */
public class ThemeUtils {

	private static final int[] THEMES = {R.style.NceTheme0, R.style.NceTheme1, R.style.NceTheme2,
			R.style.NceTheme3, R.style.NceTheme4, R.style.NceTheme5};

	private static final int[] DIALOG_THEMES = {R.style.NceDialogTheme0, R.style.NceDialogTheme1,
			R.style.NceDialogTheme2, R.style.NceDialogTheme3, R.style.NceDialogTheme4, R.style.NceDialogTheme5};

	private static int index(int themeIndex) {
		return themeIndex >= 0 && themeIndex < THEMES.length ? themeIndex : 0;
	}

	public static int getThemeResId(int themeIndex) {
		return THEMES[index(themeIndex)];
	}

	public static int getDialogThemeResId(int themeIndex) {
		return DIALOG_THEMES[index(themeIndex)];
	}

	public static void applyTheme(Activity activity) {
		applyTheme(activity, Common.getInstance().getThemeIndex());
	}

	public static void applyTheme(Activity activity, int themeIndex) {
		if (activity != null) {
			TypedArray own = activity.obtainStyledAttributes(new int[]{R.attr.windowActionBar});
			boolean actionBar = own.getBoolean(0, false);
			own.recycle();
			activity.setTheme(getThemeResId(themeIndex));
			if (actionBar) {
				activity.getTheme().applyStyle(R.style.NceActionBar, true);
			}
		}
	}

	public static void applyDialogTheme(Activity activity) {
		if (activity != null) {
			activity.setTheme(getDialogThemeResId(Common.getInstance().getThemeIndex()));
		}
	}
}
