package ph.privivex.nce.background;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Deletes messages for each item passed to execute, showing the progress, then tells the
 * listener. The items are message ids (String[], of the conversation with the given address),
 * selected conversations (a Map of MessageThread, removed with their messages) or conversations
 * whose messages the listener clears (a Map of id to whether it is a group, whose media files are
 * deleted here). The result is Boolean true only when every expected item was processed.
 */
public class NCEDeleteProcedure extends AsyncTask<Object, Integer, Boolean> {

	/**
	 * Told once the deletion is done. The callers name the callback differently; each is called.
	 */
	public interface NCEDeleteProcedureListener {
		default void onDeleteCompleted() {
		}

		default void onDeleteFinished() {
		}

		default void onComplete() {
		}

		default void onDeleteComplete() {
		}
	}

	private static final String TAG = NCEDeleteProcedure.class.getSimpleName();
	private final Context context;
	private final int totalCount;
	private final String address;
	private ProgressDialog progressDialog;
	public NCEDeleteProcedureListener listener;

	public NCEDeleteProcedure(Context context, int count, Map<String, ?> threads) {
		this.context = context;
		this.totalCount = count;
		this.address = null;
	}

	public NCEDeleteProcedure(Context context, int count, String address) {
		this.context = context;
		this.totalCount = count;
		this.address = address;
	}

	/** Deletes one message with its media file. */
	public static void execute(String messageId) {
		deleteMedia(messageId);
		try {
			NCEMessageServiceImpl.getInstance().deleteMessage(Integer.parseInt(messageId), 0, null, 0, true, 0);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** Deletes one message (e.g. a failed one before it is sent again) with its media file. */
	public static void delete(String messageId) {
		execute(messageId);
	}

	/** Deletes the media file (sms.path) of a message. */
	public static void deleteMedia(String messageId) {
		Cursor cursor = NCEDatabase.getReadableDb().query("sms", new String[]{"path"}, "_id = ?",
				new String[]{String.valueOf(messageId)}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				deleteFile(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * As a conversation's delete: the phone's own SMS a message was copied from (its native_id) goes
	 * too, or the next start's sync copies it back.
	 */
	private void deleteNativeMessage(String messageId) {
		Cursor cursor = NCEDatabase.getReadableDb().query("sms", new String[]{"native_id"}, "_id = ? AND native_id IS NOT NULL",
				new String[]{messageId}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				context.getContentResolver().delete(ContentUris.withAppendedId(NCEMessagingContract.Sms.smsUri, cursor.getLong(0)), null, null);
			}
		} finally {
			cursor.close();
		}
	}

	private static void deleteThreadMedia(String key, boolean isGroup) {
		Cursor cursor = isGroup
				? NCEDatabase.getReadableDb().query("sms", new String[]{"path"}, "group_id = ?", new String[]{key}, null, null, null)
				: NCEDatabase.getReadableDb().query("sms", new String[]{"path"}, "address = ? AND group_id IS NULL", new String[]{key}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				deleteFile(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	private static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
			File file = new File(path);
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Thread.currentThread().setName("NCEDeleteProcedure");
		int count = 0;
		List<Object> items = new ArrayList<Object>();
		if (params != null) {
			for (Object param : params) {
				if (param instanceof Map) {
					items.addAll(((Map<?, ?>) param).entrySet());
				} else if (param != null) {
					items.add(param);
				}
			}
		}
		for (Object item : items) {
			if (item instanceof Map.Entry) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
				if (entry.getValue() instanceof MessageThread) {
					MessageThread thread = (MessageThread) entry.getValue();
					boolean isGroup = !TextUtils.isEmpty(thread.groupId);
					deleteThreadMedia(isGroup ? thread.groupId : thread.address, isGroup);
					if (isGroup) {
						NCEMessageServiceImpl.getInstance().deleteGroupThread(thread.groupId, false);
					} else {
						NCEMessageServiceImpl.getInstance().deleteThread(thread.address, false);
					}
					// as GenericDialog's delete: the phone's SMS store loses the thread too, or the
					// next start's sync copies it back
					SmsMmsUtils.deleteThreadMessages(isGroup ? thread.groupId : thread.address, isGroup);
				} else if (entry.getKey() != null) {
					deleteThreadMedia(String.valueOf(entry.getKey()), Boolean.TRUE.equals(entry.getValue()));
				}
			} else {
				String messageId = String.valueOf(item);
				deleteMedia(messageId);
				deleteNativeMessage(messageId);
				try {
					NCEMessageServiceImpl.getInstance().deleteMessage(Integer.parseInt(messageId), 0, address, 0, false, 0);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			count++;
			publishProgress(count);
		}
		return Boolean.valueOf(count == totalCount);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (progress.length == 1) {
			if (progress[0].intValue() >= totalCount) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);
					progressDialog.setMax(totalCount);
				}
				progressDialog.show();
				progressDialog.setProgress(progress[0].intValue());
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (listener != null) {
			listener.onDeleteCompleted();
			listener.onDeleteFinished();
			listener.onComplete();
			listener.onDeleteComplete();
		}
	}
}
