package ph.privivex.nce.calllogs;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateFormat;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.model.ContactsDataAccess;

/**
 * Builds recents entries and formats their times, dates and durations.
 */
public class RecentsUtil {

	private static final String TAG = RecentsUtil.class.getSimpleName();

	/**
	 * True once the recents match the phone's call log.
	 */
	public static boolean isSynced = false;

	/**
	 * Icons by call type: 1 incoming, 2 outgoing, 3 missed.
	 */
	public static final int[] CALL_TYPE_ICONS = new int[]{
			R.drawable.ic_incoming_call,
			R.drawable.ic_incoming_call,
			android.R.drawable.sym_call_outgoing,
			R.drawable.ic_missed_call};

	/**
	 * Fills the entry's name, number type, label and contact id from the phone's contacts.
	 */
	public static RecentsInfo build(RecentsInfo info, String number) {
		info.setNumber(number);
		Object[] contact = ContactsDataAccess.getInstance().lookup(number);
		if (contact != null) {
			info.setName((String) contact[0]);
			info.setRawContactId((String) contact[2]);
			info.setPhoneType((Integer) contact[4]);
			info.setLabel((String) contact[5]);
		}
		return info;
	}

	/**
	 * Copies every call of the cursor (the phone's call log) into the recents as isVoopee 1 and
	 * closes it.
	 */
	public static void updateRecents(Cursor callLogs, Context context, boolean sync) {
		if (callLogs == null) {
			return;
		}
		RecentsDb db = RecentsDb.getInstance();
		try {
			while (callLogs.moveToNext()) {
				RecentsInfo info = new RecentsInfo();
				info.setCallLogId(callLogs.getInt(callLogs.getColumnIndex(CallLog.Calls._ID)));
				info.setCallType(callLogs.getInt(callLogs.getColumnIndex(CallLog.Calls.TYPE)));
				info.setEpochTime(String.valueOf(callLogs.getLong(callLogs.getColumnIndex(CallLog.Calls.DATE))));
				info.setDuration(String.valueOf(callLogs.getLong(callLogs.getColumnIndex(CallLog.Calls.DURATION))));
				info.setIsVoope(1);
				String number = callLogs.getString(callLogs.getColumnIndex(CallLog.Calls.NUMBER));
				build(info, number);
				if (TextUtils.isEmpty(info.getName())) {
					info.setName(callLogs.getString(callLogs.getColumnIndex(CallLog.Calls.CACHED_NAME)));
				}
				db.addRecent(info);
			}
		} finally {
			callLogs.close();
		}
		if (sync) {
			isSynced = true;
		}
	}

	/**
	 * "Mobile" for calls from the phone's call log (isVoopee "1"), "Voopee" for the app's own.
	 */
	public static String getCallLabel(String isVoopee) {
		Context context = VoopeeApplication.getAppContext();
		return "1".equals(isVoopee) ? context.getString(R.string.contact_label_mobile)
				: context.getString(R.string.contact_label_voopee);
	}

	/**
	 * Time of day of an epoch-milliseconds string, null if it is not a number.
	 */
	public static String formatTime(String epochTime) {
		Long time = parse(epochTime);
		return time == null ? null : DateFormat.format("h:mm a", time).toString();
	}

	public static String formatDate(String epochTime) {
		Long time = parse(epochTime);
		return time == null ? null : DateFormat.format("MMM d, yyyy", time).toString();
	}

	/**
	 * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatDuration(String seconds) {
		Long total = parse(seconds);
		if (total == null) {
			return null;
		}
		long hours = total / 3600;
		long minutes = (total % 3600) / 60;
		long secs = total % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs)
				: String.format("%d:%02d", minutes, secs);
	}

	private static Long parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
