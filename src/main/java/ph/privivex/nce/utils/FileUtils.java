/*
 * Resolves the URIs that pickers, cameras and document providers hand over into file paths, and
 * writes scaled copies of images for upload. getPath does the resolving behind getPathFromUri,
 * getDocumentPath, getRealPath and getFile. It tries the URI's own path first, then the document
 * provider's id, then the content resolver's data column, and last copies the bytes into the
 * cache. getScaledImagePath builds on getPath, then decodes, shrinks and saves the image under the
 * upload id.
 */
package ph.privivex.nce.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ph.privivex.nce.Constants;

/**
 * Turns the URIs that pickers, cameras and documents hand over into files, and prepares images
 * for upload.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";
	private static final int MAX_IMAGE_SIZE = 1280;
	private static final int MAX_THUMB_SIZE = 320;

	public static boolean isFileUri(Uri uri) {
		return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}

	public static Uri getUriForFile(File file) {
		return Uri.fromFile(file);
	}

	public static Uri getUriForFile(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Keeps what follows the last slash: "a/b/c.jpg" gives "c.jpg", a name with no slash comes
	 * back whole, and null gives an empty string.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	/**
	 * Integer division truncates, so 1500 bytes gives 1 and anything under 1024 gives 0.
	 */
	public static int toKilobytes(int bytes) {
		return bytes / 1024;
	}

	/**
	 * The file path behind a URI: a file URI's own path, a document's or media item's path, or the
	 * data column of a content URI. A content URI with no path of its own is copied into the cache
	 * and the copy's path is returned. Null when it cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A URI with no scheme is treated like a file URI and its path is used as is.
		if (isFileUri(uri) || uri.getScheme() == null) {
			return uri.getPath();
		}
		// Document URIs need the provider-specific lookup in documentPath; when it finds nothing,
		// the content branch below still gets a try.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String path = documentPath(context, uri);
			if (path != null) {
				return path;
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String path = dataColumn(context, uri, null, null);
			// The data column may be empty or name a file that is gone, so its path is used only
			// when that file exists.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				return path;
			}
			return copyToCache(context, uri);
		}
		return null;
	}

	public static String getPathFromUri(Context context, Uri uri) {
		return getPath(context, uri);
	}

	public static String getDocumentPath(Context context, Uri uri) {
		return getPath(context, uri);
	}

	public static String getRealPath(Context context, Uri uri) {
		return getPath(context, uri);
	}

	public static File getFile(Context context, Uri uri) {
		String path = getPath(context, uri);
		return path == null ? null : new File(path);
	}

	/**
	 * Primary storage ids such as "primary:DCIM/a.jpg" become the storage root plus "DCIM/a.jpg".
	 * Numeric download ids are looked up in public downloads, and media ids of the form
	 * type:number query the image, video or audio table by _id. Other authorities and non-primary
	 * volumes give null.
	 */
	private static String documentPath(Context context, Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		String authority = uri.getAuthority();
		if ("com.android.externalstorage.documents".equals(authority)) {
			String[] split = id.split(":");
			if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			try {
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.parseLong(id));
				return dataColumn(context, contentUri, null, null);
			} catch (NumberFormatException e) {
				// A download id that is not a number is used as a path only when it starts with
				// "raw:", with that prefix cut off.
				return id.startsWith("raw:") ? id.substring(4) : null;
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			String[] split = id.split(":");
			Uri contentUri = null;
			if ("image".equals(split[0])) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(split[0])) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(split[0])) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			if (contentUri != null && split.length > 1) {
				return dataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
		}
		return null;
	}

	/**
	 * Reads the data column of the first row only; the cursor is closed on every path, and a
	 * failing query, no row or no such column gives null.
	 */
	private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return index >= 0 ? cursor.getString(index) : null;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no data column for " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String displayName(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
				return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}
		} catch (RuntimeException e) {
			// no name; a generated one is used
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * getFileName strips anything up to a last slash, so the copy lands directly in the cache
	 * folder. A later copy with the same name overwrites the earlier one.
	 */
	private static String copyToCache(Context context, Uri uri) {
		String name = displayName(context, uri);
		if (TextUtils.isEmpty(name)) {
			name = "shared_" + System.currentTimeMillis();
		}
		File target = new File(context.getCacheDir(), getFileName(name));
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			return target.getAbsolutePath();
		} catch (IOException | SecurityException e) {
			Log.w(TAG, "cannot copy " + uri, e);
			return null;
		}
	}

	/**
	 * The image scaled down to fit 1280 pixels (320 for a thumbnail) and saved for upload under the
	 * upload id: a JPEG, or a PNG for a sticker so its transparency is kept. Null when the image
	 * cannot be read or written.
	 */
	public static String getScaledImagePath(Context context, Uri uri, long id, boolean thumbnail, boolean sticker) {
		String source = getPath(context, uri);
		if (source == null) {
			return null;
		}
		int size = thumbnail ? MAX_THUMB_SIZE : MAX_IMAGE_SIZE;
		Bitmap decoded = ScalingUtility.decodeScaledFile(source, size, size, ScalingUtility.ScalingLogic.FIT);
		if (decoded == null) {
			return null;
		}
		Bitmap scaled = decoded;
		// The decoded bitmap can still exceed the bound, so it is shrunk again keeping its aspect
		// ratio. For example, 2000x1500 with size 1280 gives ratio min(0.64, 0.853) = 0.64, which
		// yields 1280x960. Math.max keeps each side at least one pixel.
		if (decoded.getWidth() > size || decoded.getHeight() > size) {
			float ratio = Math.min((float) size / decoded.getWidth(), (float) size / decoded.getHeight());
			scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * ratio)),
					Math.max(1, Math.round(decoded.getHeight() * ratio)), true);
		}
		// Thumbnails and full images use separate folders, so one upload id can hold both.
		File dir = new File(thumbnail ? Constants.tempThumbUploadDir : Constants.tempUploadDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// The name is only the id, so a later call with the same id and kind overwrites the
		// earlier file.
		File target = new File(dir, id + (sticker ? ".png" : ".jpg"));
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				// PNG is lossless and ignores the quality of 85, which only affects JPEG.
				scaled.compress(sticker ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			return target.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "cannot write " + target, e);
			return null;
		}
	}
}
