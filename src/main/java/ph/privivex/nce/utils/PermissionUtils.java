/*
 * The public request methods first mark the permissions as asked in the preferences. ask then
 * drops those already granted and either shows the rationale dialog or requests at once. The
 * settings variants and the result handlers first check permanentlyDenied. The system wants no
 * rationale both before the first request and after "don't ask again", and the stored asked flag
 * tells these two cases apart. When that check holds, the app's settings page is offered instead
 * of a new request.
 */
package ph.privivex.nce.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;

/**
 * Runtime permission checks and requests. A request first explains itself when the system says a
 * rationale should be shown; after a refusal with "don't ask again", the settings variants offer
 * to open the app's settings page, whose result comes back under the given settings code.
 *
 * The int codes named VIEW_* and the like tell which screen made a request.
 */
public class PermissionUtils {

	public static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;

	public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
	public static final String[] CAMERA_STORAGE_PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final String[] CAMERA_STORAGE_AUDIO_PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO};
	public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
	/**
	 * This is the same array object as AUDIO_PERMISSIONS, so writing an element of either changes
	 * both.
	 */
	public static final String[] audioPermissions = AUDIO_PERMISSIONS;
	public static final String[] AUDIO_STORAGE_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS};
	public static final String[] CONTACTS_PERMISSIONS_PLACEHOLDER = {Manifest.permission.READ_CONTACTS};
	public static final String[] PHONE_CONTACTS_STORAGE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * The codes 1 to 15 are distinct here and none is 0, which matters because the settings
	 * variants take a settingsCode of 0 to mean that no settings page is offered.
	 */
	public static final int VIEW_MAIN = 1;
	public static final int VIEW_SIGN_UP = 2;
	public static final int VIEW_SIGN_UP_ACCOUNT = 3;
	public static final int VIEW_SIGN_UP_CONTACTS = 4;
	public static final int VIEW_CALL = 5;
	public static final int VIEW_CALL_SCREEN = 6;
	public static final int VIEW_CHAT = 7;
	public static final int VIEW_MOODS = 8;
	public static final int VIEW_PROFILE = 9;
	public static final int GREETINGS = 10;
	public static final int STARTUP_PERMISSIONS = 11;
	public static final int SETTINGS_PROMPT = 12;
	public static final int permissionCallback = 13;
	public static final int permissionListener = 14;
	public static final int requestCallback = 15;

	/** The number of the user's own contact card. */
	public static String selfContact;

	/**
	 * True only when every listed permission is granted; a null context or array gives false,
	 * while an empty array gives true because the loop never runs.
	 */
	public static boolean hasPermission(Context context, String... permissions) {
		if (context == null || permissions == null) {
			return false;
		}
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		return hasPermission(context, permissions);
	}

	/**
	 * Keeps the order of the input. Unlike hasPermission it has no null check, so callers pass a
	 * non-null context and array.
	 */
	private static String[] missing(Context context, String... permissions) {
		List<String> result = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				result.add(permission);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * One permission wanting a rationale is enough to show the explanation for the whole request.
	 */
	private static boolean shouldExplain(Activity activity, String... permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	private static void ask(final Activity activity, String message, final int requestCode, final String... permissions) {
		if (activity == null) {
			return;
		}
		// Filtering out granted permissions means a call where all are granted shows nothing and
		// produces no permission result callback.
		final String[] needed = missing(activity, permissions);
		if (needed.length == 0) {
			return;
		}
		// An empty message skips the explanation even when the system wants one.
		if (!TextUtils.isEmpty(message) && shouldExplain(activity, needed)) {
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the explanation requests nothing, so no result reaches
							// the activity either.
							ActivityCompat.requestPermissions(activity, needed, requestCode);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, needed, requestCode);
		}
	}

	/** Offers to open the app's settings page; its result arrives under settingsCode. */
	private static void offerSettings(final Activity activity, String message, final int settingsCode) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The intent names this app's own package, and returning from the settings page delivers
		// onActivityResult with settingsCode.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivityForResult(intent, settingsCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Only the first missing permission's asked flag is read. For example, if
	 * CAMERA_STORAGE_PERMISSIONS has CAMERA granted, needed[0] is READ_EXTERNAL_STORAGE and its
	 * flag decides. A permission never marked as asked is never treated as refused for good.
	 */
	private static boolean permanentlyDenied(Activity activity, String... permissions) {
		String[] needed = missing(activity, permissions);
		return needed.length > 0 && !shouldExplain(activity, needed)
				&& Common.getInstance().preferences.getBoolean("permission_asked_" + needed[0], false);
	}

	/** Remembers that the permission was asked for, so a later silent refusal means "don't ask again". */
	private static void markAsked(Activity activity, String... permissions) {
		// The key is "permission_asked_" followed by the permission name, one boolean per
		// permission.
		SharedPreferences.Editor editor = Common.getInstance().preferences.edit();
		for (String permission : permissions) {
			editor.putBoolean("permission_asked_" + permission, true);
		}
		AbstractPrefsPersistStrategy.persist(editor);
	}

	public static void requestPermission(Activity activity, String permission, String message, int requestCode,
			int settingsCode, int source) {
		// The flag is set before ask, so it is set even when ask returns early or the explanation
		// is cancelled.
		markAsked(activity, permission);
		ask(activity, message, requestCode, permission);
	}

	public static void requestPermissionWithSettings(Activity activity, String permission, String message,
			int requestCode, int settingsCode, int source) {
		// On the very first call the flag is still false, so permanentlyDenied fails and the
		// normal request runs. A later call after "don't ask again" finds no rationale wanted and
		// the flag set, so it offers settings.
		if (activity != null && settingsCode != 0 && permanentlyDenied(activity, permission)) {
			offerSettings(activity, message, settingsCode);
			return;
		}
		markAsked(activity, permission);
		ask(activity, message, requestCode, permission);
	}

	public static void requestPermissionWithMessage(Activity activity, String permission, String message,
			int requestCode, int source, String number, String name) {
		// Follows the same path as requestPermission.
		markAsked(activity, permission);
		ask(activity, message, requestCode, permission);
	}

	public static void requestMultiplePermissions(Activity activity, String message, int requestCode,
			int settingsCode, int source, String... permissions) {
		// The check runs before markAsked, so the flags written by this call do not affect its own
		// decision.
		if (activity != null && settingsCode != 0 && permanentlyDenied(activity, permissions)) {
			offerSettings(activity, message, settingsCode);
			return;
		}
		markAsked(activity, permissions);
		ask(activity, message, requestCode, permissions);
	}

	/** The first permission is the one the message speaks of; all the given ones are asked for. */
	public static void requestMultiplePermissions(Activity activity, String permission, String message,
			int requestCode, int settingsCode, String[] permissions) {
		// For example, CAMERA with {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE} gives {CAMERA,
		// READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}; duplicates are not removed and source is
		// passed as 0.
		String[] all = new String[permissions.length + 1];
		all[0] = permission;
		System.arraycopy(permissions, 0, all, 1, permissions.length);
		requestMultiplePermissions(activity, message, requestCode, settingsCode, 0, all);
	}

	public static void requestPermissions(Activity activity, String message, int requestCode, int settingsCode,
			int source, String... permissions) {
		requestMultiplePermissions(activity, message, requestCode, settingsCode, source, permissions);
	}

	/** After a refusal that can no longer be asked again, offers the settings page. */
	public static void handlePermissionResult(Activity activity, boolean granted, String permission, String message,
			int requestCode, int settingsCode) {
		// A refusal that still allows asking leaves a rationale wanted, so permanentlyDenied fails
		// and no settings dialog is shown.
		if (!granted && activity != null && settingsCode != 0 && permanentlyDenied(activity, permission)) {
			offerSettings(activity, message, settingsCode);
		}
	}

	public static void handleMultiplePermissionResult(Activity activity, boolean granted, String message,
			int requestCode, int settingsCode, String[] permissions) {
		// As above for a set of permissions, with the same rule that only the first still-missing
		// permission's flag is checked.
		if (!granted && activity != null && settingsCode != 0 && permanentlyDenied(activity, permissions)) {
			offerSettings(activity, message, settingsCode);
		}
	}
}
