package ph.privivex.nce.utils;

import android.content.res.TypedArray;

import ph.privivex.nce.VoopeeApplication;

/**
 * The toolbar height that lists scroll the hiding toolbar by; read once at start-up.
 */
public class HidingToolbarUtils {

	public static int toolbarHeight;

	public static void init() {
		TypedArray attributes = VoopeeApplication.getAppContext().getTheme()
				.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		toolbarHeight = attributes.getDimensionPixelSize(0, 0);
		attributes.recycle();
	}
}
