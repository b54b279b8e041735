/*
 * Holds one recents row as plain fields, each with a getter and setter. RecentsUtil.updateRecents
 * fills one for each call-log row, and RecentsUtil.build adds contact details before RecentsDb
 * stores the row.
 */
package ph.privivex.nce.calllogs;

/**
 * One call in the recents list. isVoope is 1 for a call copied from the phone's call log and 0
 * for a call made through the app. epochTime is in milliseconds, duration in seconds.
 */
public class RecentsInfo {

	private long id;
	/**
	 * updateRecents sets this to the call log's CallLog.Calls._ID, which is separate from id.
	 */
	private int callLogId;
	private String number;
	private String name;
	private int callType;
	private int isVoope;
	/**
	 * Kept as text: updateRecents stores String.valueOf of the long DATE, and RecentsUtil's
	 * formatters parse it back, returning null for empty or non-numeric text.
	 */
	private String epochTime;
	private String duration;
	/**
	 * Stays -1 when build finds no contact, because build sets it only on a match.
	 */
	private int phoneType = -1;
	private String label;
	private String rawContactId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCallLogId() {
		return callLogId;
	}

	public void setCallLogId(int callLogId) {
		this.callLogId = callLogId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public int getIsVoope() {
		return isVoope;
	}

	public void setIsVoope(int isVoope) {
		this.isVoope = isVoope;
	}

	public String getEpochTime() {
		return epochTime;
	}

	public void setEpochTime(String epochTime) {
		this.epochTime = epochTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRawContactId() {
		return rawContactId;
	}

	public void setRawContactId(String rawContactId) {
		this.rawContactId = rawContactId;
	}
}
