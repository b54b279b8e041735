/*
 * Names and creates the app's folders and the fixed files that the camera, crop, avatar, group,
 * profile and post flows read and write. It also offers small helpers to copy, read, write and
 * delete files. Most getters go through dir, which creates a missing folder, so a returned file's
 * folder normally exists. Fixed names mean each call for the same kind returns the same path.
 * Banner and voucher paths come from the last segment of their URL.
 */
package ph.privivex.nce.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ph.privivex.nce.Constants;
import ph.privivex.nce.VoopeeApplication;

/**
 * Where the app keeps its files: photos taken or cropped for the profile, groups and posts, the
 * avatar, banners and vouchers, recordings and sent media, and the helpers that create, copy,
 * read and delete them.
 *
 * Methods with a boolean choose between two separate files (or folders) of the same kind, so the
 * two flows that use them cannot overwrite each other; for the cache folders the boolean also
 * creates the folder.
 */
public class NCEFileUtility {

	private static final String TAG = "NCEFileUtility";

	/**
	 * Computed once when the class loads, from the external storage root at that time; the banner
	 * and voucher paths below are fixed to it.
	 */
	public static final String rootPath = Environment.getExternalStorageDirectory().getPath();
	public static final File rootDir = new File(rootPath);
	public static final String bannersPath = rootPath + "/voopee/banners";
	public static final File bannersDir = new File(bannersPath);
	public static final String vouchersPath = rootPath + "/voopee/vouchers";

	/**
	 * Creates a missing folder but returns it even when creation failed, only logging, so callers
	 * may get a folder that does not exist.
	 */
	private static File dir(String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + path);
		}
		return dir;
	}

	private static File photo(String name) {
		return new File(dir(Constants.tempPhotosDir), name);
	}

	/**
	 * variant("temp_avatar", true) gives "temp_avatar_2"; false keeps the name.
	 */
	private static String variant(String name, boolean second) {
		return second ? name + "_2" : name;
	}

	// ---- folders ----

	public static File getMainFolder() {
		return dir(Constants.voopeeRoot);
	}

	/**
	 * A voopee folder inside the app cache, created on demand.
	 */
	public static File getMainCachedFolder() {
		return dir(VoopeeApplication.getAppContext().getCacheDir().getAbsolutePath() + "/voopee");
	}

	public static File getCacheFolder() {
		return VoopeeApplication.getAppContext().getCacheDir();
	}

	public static File getCacheDirectory() {
		return getCacheFolder();
	}

	public static File getTempFolder() {
		return dir(Constants.tempPhotosDir);
	}

	public static File getMediaDirectory() {
		return dir(Constants.mediaDir);
	}

	public static File getRecordingsDir() {
		return dir(Constants.audioDir);
	}

	/**
	 * With create false, the folder is only named and may not exist yet.
	 */
	public static File getRecordingsCacheDir(boolean create) {
		File dir = new File(getCacheFolder(), "recordings");
		return create ? dir(dir.getAbsolutePath()) : dir;
	}

	public static File getSentMediaDir() {
		return dir(Constants.sentPhotosDir);
	}

	public static File getSentMediaCacheDir(boolean create) {
		File dir = new File(getCacheFolder(), "sent");
		return create ? dir(dir.getAbsolutePath()) : dir;
	}

	// ---- photo files ----

	public static File getTempFile() {
		return photo("temp.jpg");
	}

	public static File getTempImageFile() {
		return photo("temp_image.jpg");
	}

	public static File getTempFallbackFile() {
		return photo("temp_fallback.jpg");
	}

	public static File getTempAvatarFile(boolean second) {
		return photo(variant("temp_avatar", second) + ".jpg");
	}

	public static File getTempGroupFile(boolean second) {
		return photo(variant("temp_group", second) + ".jpg");
	}

	public static File getOriginalGroupFile(boolean second) {
		return photo(variant("original_group", second) + ".jpg");
	}

	public static File getGroupPhotoFile(boolean second) {
		return photo(variant("group_photo", second) + ".jpg");
	}

	public static File getGroupImageFile(boolean second) {
		return photo(variant("group_image", second) + ".jpg");
	}

	public static File getPostImageFile(boolean second) {
		return photo(variant("post_image", second) + ".jpg");
	}

	public static File getPhotoFile() {
		return photo("photo.jpg");
	}

	public static File getProfilePhotoFile() {
		return photo("profile_photo.jpg");
	}

	public static File getProfilePhotoFile(boolean second) {
		return photo(variant("profile_photo", second) + ".jpg");
	}

	/**
	 * Lives in the main folder, not the temp photos folder.
	 */
	public static File getProfilePictureFile() {
		return new File(getMainFolder(), "profile_picture.jpg");
	}

	public static File getCachedProfilePictureFile() {
		return new File(getMainCachedFolder(), "profile_picture.jpg");
	}

	public static File getProfileImageFile() {
		return photo("profile_image.jpg");
	}

	public static File getProfileThumbFile(boolean second) {
		return photo(variant("profile_thumb", second) + ".jpg");
	}

	public static File getAvatarFile() {
		return new File(getMainFolder(), "avatar.jpg");
	}

	public static File getConvertedAvatarFile() {
		return new File(getMainFolder(), "avatar_converted.jpg");
	}

	/**
	 * Joins the URL's last segment to the banners folder without creating that folder, so it may
	 * still need making before a write.
	 */
	public static String getBannerFilePath(String url) {
		return bannersPath + "/" + lastSegment(url);
	}

	public static String getVoucherFilePath(String url) {
		return vouchersPath + "/" + lastSegment(url);
	}

	/**
	 * String.split drops trailing empty parts, so "a/b/c.png" gives "c.png" and "a/b/" gives "b".
	 * Null gives an empty name, leaving just the folder and a slash.
	 */
	private static String lastSegment(String url) {
		if (url == null) {
			return "";
		}
		String[] parts = url.split("/");
		return parts[parts.length - 1];
	}

	// ---- URIs for the camera and the cropper ----

	public static Uri getCameraUri(boolean second) {
		return Uri.fromFile(photo(variant("camera", second) + ".jpg"));
	}

	public static Uri getCameraOutputUri() {
		return Uri.fromFile(photo("camera_output.jpg"));
	}

	public static Uri getCaptureUri() {
		return Uri.fromFile(photo("capture.jpg"));
	}

	/** The cropped photo is the picked one that a save uploads: the temp file. */
	public static Uri getCropOutputUri() {
		// Shares temp.jpg with getTempFile, so the crop replaces the picked photo on disk, while
		// the boolean overload writes to a separate crop_output file.
		return Uri.fromFile(getTempFile());
	}

	public static Uri getCropOutputUri(boolean second) {
		return Uri.fromFile(photo(variant("crop_output", second) + ".jpg"));
	}

	public static Uri getCropUri(boolean second) {
		return Uri.fromFile(photo(variant("crop", second) + ".jpg"));
	}

	// ---- file operations ----

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * False when the path exists as a plain file.
	 */
	public static boolean directoryExists(String path) {
		File dir = new File(path);
		return dir.exists() && dir.isDirectory();
	}

	public static File createDir(File parent, String child) {
		return dir(new File(parent, child).getAbsolutePath());
	}

	public static File createDirectory(String parent, String child) {
		// Joins the two strings with no separator, so parent must end in a slash: "/a/" and "b"
		// give "/a/b", but "/a" and "b" give "/ab".
		return dir(parent + child);
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// A file that is already missing counts as deleted.
		return !file.exists() || file.delete();
	}

	/** Deletes the folder and everything in it. */
	public static boolean deleteDirectory(String path) {
		return deleteRecursively(new File(path));
	}

	public static boolean deleteDir(String path) {
		return deleteDirectory(path);
	}

	public static boolean deleteFolder(String path) {
		return deleteDirectory(path);
	}

	/**
	 * Children go first because File.delete fails on a non-empty folder. Their results are
	 * ignored, and only the final delete, or the file being gone already, decides the return
	 * value.
	 */
	private static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		return !file.exists() || file.delete();
	}

	public static void copyFile(File source, File destination) throws IOException {
		if (destination.getParentFile() != null) {
			// The destination's folder is created first; an existing destination is overwritten.
			dir(destination.getParentFile().getAbsolutePath());
		}
		InputStream in = new FileInputStream(source);
		try {
			copy(in, destination);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, File destination) throws IOException {
		OutputStream out = new FileOutputStream(destination);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/** Copies the files of an assets folder into a folder; returns false when one failed. */
	public static boolean copyAssetFolder(Context context, String assetFolder, String destination) {
		AssetManager assets = context.getAssets();
		try {
			// Lists one level only and opens each name as a file. A null listing counts as
			// success, and files copied before a failure stay in place.
			String[] names = assets.list(assetFolder);
			if (names == null) {
				return true;
			}
			// If this folder cannot be created, the first FileOutputStream throws and the method
			// returns false.
			dir(destination);
			for (String name : names) {
				InputStream in = assets.open(assetFolder + "/" + name);
				try {
					copy(in, new File(destination, name));
				} finally {
					in.close();
				}
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "copyAssetFolder " + assetFolder, e);
			return false;
		}
	}

	public static boolean copyAssets(Context context, String assetFolder, File destination) {
		return copyAssetFolder(context, assetFolder, destination.getAbsolutePath());
	}

	/**
	 * Reads the whole file as UTF-8; a missing or unreadable file gives the same empty string as
	 * an empty one.
	 */
	public static String readFile(String path) {
		if (path == null) {
			return "";
		}
		try {
			InputStream in = new FileInputStream(path);
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean writeFile(File file, String text) {
		try {
			if (file.getParentFile() != null) {
				dir(file.getParentFile().getAbsolutePath());
			}
			OutputStream out = new FileOutputStream(file);
			try {
				// Null text writes an empty file; any earlier content is replaced.
				out.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "writeFile " + file, e);
			return false;
		}
	}
}
