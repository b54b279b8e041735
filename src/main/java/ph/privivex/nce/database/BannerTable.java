package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import ph.privivex.nce.utils.Common;

/**
 * Banners shown at the bottom of the main screen. urlImage is the image file shown, srcollSpeed
 * the time it stays, expiration its end in server time.
 */
public class BannerTable {

	private static final String TAG = BannerTable.class.getSimpleName();

	private static boolean initialized;

	public static synchronized void init() {
		if (!initialized) {
			NCEDatabase.createTable("banners");
			initialized = true;
		}
	}

	private static long insertRow(String url, String urlImage, long scrollSpeed, String expiration, String title,
								  String description, String action) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("urlImage", urlImage);
		values.put("srcollSpeed", scrollSpeed);
		values.put("expiration", expiration);
		values.put("title", title);
		values.put("description", description);
		values.put("action", action);
		return NCEDatabase.getWritableDb().insert("banners", null, values);
	}

	/**
	 * A banner pushed by the server: the downloaded image shows for the configured interval until
	 * expiration.
	 */
	public static long insert(String url, String urlImage, long expiration, String title, String description,
							  String action) {
		return insertRow(url, urlImage, Common.getInstance().getBannerInterval(), String.valueOf(expiration), title,
				description, action);
	}

	public static long insertBanner(String url, String urlImage, long scrollSpeed, String expiration,
									String description, String action) {
		return insertRow(url, urlImage, scrollSpeed, expiration, "", description, action);
	}

	public static Cursor getBanners() {
		return NCEDatabase.getReadableDb().query("banners", null, null, null, null, null, "_id ASC");
	}

	public static Cursor getBanners(String action) {
		return NCEDatabase.getReadableDb().query("banners", null, "action=?", new String[]{String.valueOf(action)},
				null, null, "_id ASC");
	}

	public static Cursor queryByAction(String action) {
		return getBanners(action);
	}

	public static Cursor queryByUrl(String urlImage) {
		return NCEDatabase.getReadableDb().query("banners", null, "urlImage=?",
				new String[]{String.valueOf(urlImage)}, null, null, null);
	}

	public static void deleteByAction(String action) {
		try {
			NCEDatabase.getWritableDb().delete("banners", "action=?", new String[]{String.valueOf(action)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteBanner(String urlImage) {
		try {
			NCEDatabase.getWritableDb().delete("banners", "urlImage=?", new String[]{String.valueOf(urlImage)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Drops the banners whose image files are being removed, under either path.
	 */
	public static void updateImagePaths(String urlImage, String oldUrlImage) {
		try {
			NCEDatabase.getWritableDb().delete("banners", "urlImage=? OR urlImage=?",
					new String[]{String.valueOf(urlImage), String.valueOf(oldUrlImage)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Forgets the table check, so the next init() runs it again.
	 */
	public static synchronized void reset() {
		initialized = false;
	}
}
