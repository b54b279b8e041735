package ph.privivex.nce.more;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.GreetingVoicemail;

/**
 * Keeps the voicemail greetings in step with the greetings web service: it loads the list the
 * server holds, fetches the recordings, saves and uploads a new recording, and sends the apply,
 * delete, rename and settings requests. Each request is a JSON POST {"x-function", "FICS"} to
 * SettingsProvider.GREETINGS_URL, answered in FICS.BODY1.
 */
public class GreetingsManager {

	private static final String TAG = GreetingsManager.class.getSimpleName();

	public static final String ACTION_APPLY = "ApplyGreeting";
	public static final String ACTION_DELETE = "DeleteGreetings";
	public static final String TYPE_RENAME = "RenameGreeting";
	public static final String TYPE_SETTINGS = "GreetingSettings";
	public static final String TYPE_UPLOAD = "UploadGreeting";
	private static final String TYPE_LIST = "GetGreetings";

	public static String greetingType = TYPE_UPLOAD;

	/** The greetings as the server last listed them, by name. */
	public static final List<String> greetings = Collections.synchronizedList(new ArrayList<String>());
	/** Requests sent and not yet answered. */
	public static final List<String> pendingRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Addresses of the recordings being fetched. */
	public static final List<String> uploadQueue = Collections.synchronizedList(new ArrayList<String>());
	/** Files of the recordings being uploaded. */
	public static final List<String> sendingGreetings = Collections.synchronizedList(new ArrayList<String>());

	private static GreetingsManager instance;

	private GreetingsManager() {
	}

	public static synchronized GreetingsManager getInstance() {
		if (instance == null) {
			instance = new GreetingsManager();
		}
		return instance;
	}

	// ---- list

	/**
	 * Asks the server for its greetings and settings and puts them in the table, then fetches the
	 * recordings that are not on the phone; the greetings screen is reloaded when done.
	 */
	public final void loadGreetings(final boolean refresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = post(TYPE_LIST, new JSONObject());
					if (body != null) {
						store(body);
						fetchMissing();
					}
				} finally {
					finished(true);
				}
			}
		}).start();
	}

	/**
	 * The server holds newer greetings than the phone: the list is loaded again.
	 */
	public final void downloadGreetings() {
		loadGreetings(true);
	}

	private void store(JSONObject body) {
		GreetingVoicemail gv = Common.getInstance().getGreetingVoicemail();
		if (gv == null) {
			gv = new GreetingVoicemail();
		}
		gv.setGreeting(body.optString("greeting", "0"));
		gv.setVoicemail(body.optString("voicemail", "0"));
		gv.setActiveName(body.optString("active", Constants.labelAA));
		gv.setUpdated(body.optString("updated", "0"));
		gv.isActive = !TextUtils.isEmpty(body.optString("activeId"));
		gv.greetingId = body.optString("activeId");
		Common.getInstance().setGreetingVoicemail(gv);

		JSONArray list = body.optJSONArray("greetings");
		greetings.clear();
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				if (item == null) {
					continue;
				}
				String name = item.optString("name");
				int id = item.optInt("id", -1);
				String url = item.optString("url");
				greetings.add(name);
				Cursor cursor = NCEDatabase.getReadableDb().query("greetings", new String[]{"_id"}, "filename=?",
						new String[]{name}, null, null, null);
				boolean known = cursor != null && cursor.moveToFirst();
				if (cursor != null) {
					cursor.close();
				}
				ContentValues values = new ContentValues();
				values.put("obj_id", id);
				values.put("url", url);
				if (known) {
					NCEDatabase.getWritableDb().update("greetings", values, "filename=?", new String[]{name});
				} else {
					values.put("filename", name);
					values.put("path", "");
					values.put("date", System.currentTimeMillis());
					NCEDatabase.getWritableDb().insert("greetings", null, values);
				}
			}
		}
		GreetingsTable.setApplied(gv.getActiveName());
		Prefs.putString2("GreetingVoicemailView", gv.getActiveName());
		Prefs.putLong2("GreetingUpdate", parseLong(gv.getUpdated()));
	}

	/** Recordings the server has and the phone has not are fetched into the greetings folder. */
	private void fetchMissing() {
		Cursor cursor = NCEDatabase.getReadableDb().query("greetings", new String[]{"_id", "filename", "url", "path"},
				"obj_id > ?", new String[]{"0"}, null, null, null);
		if (cursor == null) {
			return;
		}
		List<String[]> missing = new ArrayList<String[]>();
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(3);
				String url = cursor.getString(2);
				if (!TextUtils.isEmpty(url) && (TextUtils.isEmpty(path) || !new File(path).exists())) {
					missing.add(new String[]{cursor.getString(0), cursor.getString(1), url});
				}
			}
		} finally {
			cursor.close();
		}
		for (String[] row : missing) {
			upload(row[2], row[1], Integer.parseInt(row[0]));
		}
	}

	/**
	 * Fetches the recording at url into the greetings folder and keeps its path on the row. The
	 * greetings screen shows the row as busy while the address is queued.
	 */
	public final void upload(String url, String name, int rowId) {
		if (TextUtils.isEmpty(url) || uploadQueue.contains(url)) {
			return;
		}
		uploadQueue.add(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() == 200) {
				File dir = new File(Constants.greetingsDir);
				dir.mkdirs();
				File file = new File(dir, name.endsWith(".m4a") ? name : name + ".m4a");
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
				GreetingsTable.updatePath(rowId, file.getPath());
			}
			connection.disconnect();
		} catch (IOException e) {
			Log.e(TAG, "fetch " + url, e);
		} finally {
			uploadQueue.remove(url);
			finished(true);
		}
	}

	// ---- record and upload

	/**
	 * Keeps the recording made under tempName as the greeting name (".m4a" added) in the greetings
	 * folder and lists it, busy until uploaded. A blank name gets the next free "Greeting n".
	 */
	public final File saveGreeting(String tempName, String name, String type, String extra) {
		File dir = new File(Constants.greetingsDir);
		dir.mkdirs();
		String base = name == null ? "" : name.trim();
		if (base.length() == 0) {
			int n = GreetingsTable.getCount() + 1;
			while (new File(dir, "Greeting " + n + ".m4a").exists()) {
				n++;
			}
			base = "Greeting " + n;
		}
		File file = new File(dir, base + ".m4a");
		File temp = new File(dir, tempName);
		if (!temp.renameTo(file)) {
			try {
				InputStream in = new FileInputStream(temp);
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
				temp.delete();
			} catch (IOException e) {
				Log.e(TAG, "save " + tempName, e);
			}
		}
		NCEDatabase.getWritableDb().delete("greetings", "filename=?", new String[]{file.getName()});
		ContentValues values = new ContentValues();
		values.put("filename", file.getName());
		values.put("path", file.getPath());
		values.put("obj_id", 0);
		values.put("url", "");
		values.put("date", System.currentTimeMillis());
		NCEDatabase.getWritableDb().insert("greetings", null, values);
		return file;
	}

	/**
	 * Uploads a saved recording. The row gets the server's id and address, or -1 when the upload
	 * failed (the screen then offers a retry).
	 */
	public final void applyGreeting(File file) {
		if (file == null) {
			return;
		}
		sendingGreetings.add(file.getPath());
		int objId = -1;
		String url = "";
		try {
			JSONObject fics = new JSONObject();
			fics.put("NAME", file.getName());
			fics.put("DATA", Base64.encodeToString(read(file), Base64.NO_WRAP));
			JSONObject body = post(TYPE_UPLOAD, fics);
			if (body != null && body.optInt("id", -1) > 0) {
				objId = body.optInt("id");
				url = body.optString("url");
				Prefs.putLong2("GreetingUpdate", parseLong(body.optString("updated", "0")));
			}
		} catch (Exception e) {
			Log.e(TAG, "upload " + file, e);
		} finally {
			sendingGreetings.remove(file.getPath());
		}
		ContentValues values = new ContentValues();
		values.put("obj_id", objId);
		values.put("url", url);
		NCEDatabase.getWritableDb().update("greetings", values, "path=?", new String[]{file.getPath()});
		finished(true);
	}

	public final void retryUpload(int rowId, File file) {
		ContentValues values = new ContentValues();
		values.put("obj_id", 0);
		NCEDatabase.getWritableDb().update("greetings", values, "_id=?", new String[]{String.valueOf(rowId)});
		applyGreeting(file);
	}

	// ---- requests

	/**
	 * ACTION_APPLY makes the greeting with server id ids (named name) the one the server plays;
	 * ACTION_DELETE removes the greetings with the server ids listed in ids (", "-separated).
	 */
	public final void sendRequest(String ids, String action, String name, String greeting, String voicemail) {
		try {
			JSONObject fics = new JSONObject();
			fics.put("ID", ids);
			fics.put("NAME", name);
			post(action, fics);
		} catch (Exception e) {
			Log.e(TAG, action, e);
		}
	}

	/**
	 * Renames the greeting (originalName with ".m4a") to newName, on the server and here.
	 */
	public final void renameGreeting(String originalName, String newName, String type, String id) {
		String newFileName = newName.endsWith(".m4a") ? newName : newName + ".m4a";
		Cursor cursor = NCEDatabase.getReadableDb().query("greetings", new String[]{"path"}, "filename=?",
				new String[]{originalName}, null, null, null);
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("filename", newFileName);
		if (!TextUtils.isEmpty(path)) {
			File renamed = new File(new File(path).getParentFile(), newFileName);
			if (new File(path).renameTo(renamed)) {
				values.put("path", renamed.getPath());
			}
		}
		NCEDatabase.getWritableDb().update("greetings", values, "filename=?", new String[]{originalName});
		try {
			JSONObject fics = new JSONObject();
			fics.put("ID", id);
			fics.put("NAME", newFileName);
			post(type, fics);
		} catch (Exception e) {
			Log.e(TAG, type, e);
		}
		finished(true);
	}

	/**
	 * Sends the greeting ("1"/"0") and voicemail switches.
	 */
	public final void updateSettings(String id, String type, String name, String greeting, String voicemail) {
		try {
			JSONObject fics = new JSONObject();
			fics.put("GREETING", greeting);
			fics.put("VOICEMAIL", voicemail);
			post(type, fics);
		} catch (Exception e) {
			Log.e(TAG, type, e);
		}
	}

	public static void deleteFiles(ArrayList<String> paths) {
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			if (!TextUtils.isEmpty(path)) {
				new File(path).delete();
			}
		}
	}

	// ---- transport

	/**
	 * Posts {"x-function": function, "FICS": fics + FROM_USER, COOKIE} and returns FICS.BODY1 of a
	 * 200 answer, or null.
	 */
	private static JSONObject post(String function, JSONObject fics) {
		pendingRequests.add(function);
		HttpURLConnection connection = null;
		try {
			fics.put("FROM_USER", StringUtils.normalizeNumber(Common.getInstance().getUserNumber()));
			fics.put("COOKIE", SettingsProvider.COOKIE_VALUE);
			JSONObject request = new JSONObject();
			request.put("x-function", function);
			request.put("FICS", fics);
			byte[] data = request.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(SettingsProvider.GREETINGS_URL).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			copy(in, answer);
			in.close();
			return new JSONObject(StringUtils.decodeResponse(answer.toString("UTF-8")))
					.getJSONObject("FICS").getJSONObject("BODY1");
		} catch (Exception e) {
			Log.e(TAG, function, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			pendingRequests.remove(function);
		}
	}

	/**
	 * Closes the loading dialog of the More page and reloads the greetings screen when it is up.
	 */
	private static void finished(final boolean refresh) {
		final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
		if (activity == null || activity.moreManager == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MoreManager moreManager = activity.moreManager;
				if (moreManager.greetingsDialog != null && moreManager.greetingsDialog.isShowing()) {
					moreManager.greetingsDialog.dismiss();
				}
				if (MoreManager.getTimeoutTimer() != null) {
					MoreManager.getTimeoutTimer().cancel();
					MoreManager.clearTimeoutTimer();
				}
				if (refresh && moreManager.greetingsView != null && moreManager.greetingsView.isAdded()) {
					if (moreManager.greetingsView.greetingsAdapter == null) {
						// the screen opened before the list came and shows its empty state: its view is made again
						activity.getSupportFragmentManager().beginTransaction().detach(moreManager.greetingsView)
								.attach(moreManager.greetingsView).commitAllowingStateLoss();
					} else {
						moreManager.greetingsView.loadGreetings(true);
					}
				}
			}
		});
	}

	private static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static byte[] read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			copy(in, bytes);
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
