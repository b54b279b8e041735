/*
 * Holds app-wide values: storage paths under the external storage root, content URIs, keys and SQL
 * fragments, and text looked up through StringUtils.getString. The final textRes fields are set
 * once in the static block, while the label fields are reassigned each time refresh() runs, so
 * code that wants text for the current resources reads the labels. A few helpers convert phone
 * numbers, SIP URIs and on/off strings. Because the static block looks up text and storage paths,
 * first use of any member runs all those lookups.
 */
package ph.privivex.nce;

import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

public class Constants {
	public enum TRAVELLING_STATES {HOME, ABROAD};

	public static final Uri marketUri = Uri.parse("market://details?id=ph.privivex.nce");

	//Application states
	public static boolean isDisabled(){return false;}

	public static enum CALL_TYPES{SIP, GSM, SETUP}

	/**
	 * Assigned once in the static block, so they keep the text from class load even after
	 * refresh() reloads the labels.
	 */
	public static final String textRes2131625254;
	public static final String textRes2131624039;
	public static final String textRes2131625259;
	public static final String textRes2131624143;
	public static final String textRes2131625009;
	public static final String textRes2131624145;
	public static final String textRes2131624794WithPeriod;
	public static final String textRes2131624375;

	/**
	 * Three ? placeholders, bound in order: raw_contact_id compared as text, mimetype, then data1.
	 */
	public static final String rawContactSelection;
	public static final String textRes2131625088;
	public static final String textRes2131625085;
	public static final String textRes2131624284;
	public static final String textRes2131624285;
	public static final String textRes2131625084;
	public static final String textRes2131624109;
	public static final String textRes2131625084WithEllipsis;
	public static final String textRes2131624948;
	public static final String textRes2131624382;
	public static final String textRes2131625025;
	public static final String textRes2131624995;
	public static final String textRes2131624993;
	public static final String textRes2131625525;
	public static final String textRes2131625517;
	public static final String textRes2131624958;
	public static final String textRes2131624957;
	public static final String textRes2131625224;
	public static final String textRes2131624228Combined;

	/**
	 * Base of every media path below; each path ends in "/", so a file name can be appended
	 * directly.
	 */
	public static final String voopeeRoot = Environment.getExternalStorageDirectory().getPath() + "/Voopee/";
	/**
	 * Names starting with "." are hidden folders on Unix-like file systems.
	 */
	public static final String tempUploadDir = voopeeRoot + ".VoopeeTempUpload/";
	public static final String tempThumbUploadDir = voopeeRoot + ".VoopeeThumbTempUpload/";
	public static final String tempVideoUploadDir = voopeeRoot + ".VoopeeVideoTempUpload/";
	public static final String tempDownloadDir = Constants.voopeeRoot + ".VoopeeTempDownload/";
	public static final String tempVideoDownloadDir = Constants.voopeeRoot + ".VoopeeVideoTempDownload/";
	public static final String mediaDir = Constants.voopeeRoot + "Media/";
	public static final String photosDir = mediaDir + "Voopee Photos/";
	public static final String sentPhotosDir = photosDir + ".Sent/";
	public static final String tempPhotosDir = photosDir + ".temp/";
	public static final String stickersDir = photosDir + ".Stickers/";
	public static final String oneShotDir = photosDir + ".oneShot/";
	public static final String audioDir = mediaDir + ".Voopee Audio/";
	public static final String hiddenFileDir = mediaDir + ".Voopee HiddenFile/";
	public static final String voiceMailDir = mediaDir + ".Voopee VoiceMail/";
	public static final String greetingsDir = mediaDir + ".Voopee Greetings/";
	public static final String greetingTempDownloadDir = Constants.voopeeRoot + ".GreetingTempDownload/";
	public static final String sentAudioDir = audioDir + ".Sent/";
	public static final String videoDir = mediaDir + "Voopee Video/";
	public static final String videosDir = mediaDir + "Voopee Videos/";
	public static final String compressedVideosDir = mediaDir + ".Compressed Voopee Videos/";
	public static final String recordVideosDir = mediaDir + ".Voopee Videos Record/";
	public static final String hiddenVoopeeDir = Environment.getExternalStorageDirectory().getPath() + "/.HiddenVoopee/";

	/**
	 * These reuse the paths above; several share one value, e.g. TEMP_FOLDER and APP_FILES_DIR
	 * both equal hiddenFileDir.
	 */
	public static final String APP_DIR = voopeeRoot;
	public static final String MEDIA_DIR = mediaDir;
	public static final String IMAGES_DIR = photosDir;
	public static final String imagesDir = photosDir;
	/**
	 * A folder-name fragment, not a full path like its neighbours.
	 */
	public static final String PHOTOS_DIR = "/Voopee Photos/";
	public static final String STICKERS_DIR = stickersDir;
	public static final String TEMP_PHOTO_DIR = tempPhotosDir;
	public static final String SENT_PHOTOS_DIR = sentPhotosDir;
	public static final String TEMP_AUDIO_DIR = audioDir + ".temp/";
	public static final String SENT_AUDIO_DIR = sentAudioDir;
	public static final String STICKER_CACHE_DIR = stickersDir;
	public static final String ONE_SHOT_IMAGE_CACHE_DIR = oneShotDir;
	public static final String VIDEO_DOWNLOAD_DIR = videoDir;
	public static final String PHOTO_VIDEO_DIR = videosDir;
	public static final String COMPRESSED_VIDEO_DIR = compressedVideosDir;
	public static final String TEMP_VIDEO_UPLOAD_DIR = tempVideoUploadDir;
	public static final String TEMP_UPLOAD_DIR = tempUploadDir;
	public static final String TEMP_VIDEO_DOWNLOAD_DIR = tempVideoDownloadDir;
	public static final String TEMP_DOWNLOAD_DIR = tempDownloadDir;
	public static final String TEMP_THUMB_UPLOAD_DIR = tempThumbUploadDir;
	public static final String TEMP_SOUND_RECORDING_DIR = audioDir + ".Recordings/";
	public static final String TEMP_VOICEMAIL_DIR = voiceMailDir;
	public static final String APP_FILES_DIR = hiddenFileDir;
	public static final String TEMP_FOLDER = hiddenFileDir;
	public static final String MEDIA_FOLDER = mediaDir;
	public static final String TRANSFER_FOLDER = tempDownloadDir;
	// the .nomedia markers that createAppDirectories writes
	public static final String RESOURCE_FILE = TEMP_PHOTO_DIR + "/.nomedia";
	/**
	 * Each directory already ends in "/", so these strings hold a doubled slash before .nomedia,
	 * which the file system resolves as one separator.
	 */
	public static final String INDEX_FILE = SENT_PHOTOS_DIR + "/.nomedia";
	public static final String DATA_FILE = TEMP_AUDIO_DIR + "/.nomedia";
	public static final String CONFIG_FILE = SENT_AUDIO_DIR + "/.nomedia";
	public static final String MANIFEST_FILE = STICKER_CACHE_DIR + "/.nomedia";

	public static final String MEDIA_TIMEOUT = "MEDIA_TIMEOUT";
	public static final String MEDIA_EXPIRED = "MEDIA_EXPIRED";

	public static final String TOP_UP_PROMPT = "Top Up";
	/**
	 * Same value as TOP_UP_PROMPT.
	 */
	public static final String topUpKeyword = TOP_UP_PROMPT;
	public static final String CONFIRM_PROMPT = "Confirm";
	public static final String DEFAULT_STATUS = "";
	public static final String DEFAULT_STATE = "";

	/**
	 * Not final: refresh() reassigns every one of them.
	 */
	public static String labelH, labelI, labelK, labelL, labelM, labelN, labelO, labelP, labelQ, labelS,
			labelU, labelV, labelW, labelX, labelY, labelZ, labelBB;
	// the greeting name the stored setting starts from
	public static final String labelAA = "AA";
	public static final String DEFAULT_GREETING = labelAA;
	/**
	 * Also reloaded by refresh().
	 */
	public static String labelRecordVideo, labelTakePhoto, labelPickImage, labelPickVideo;

	public static final Uri smsUri = Uri.parse("content://sms");
	public static final Uri smsInboxUri = Uri.parse("content://sms/inbox");
	public static final Uri smsSentUri = Uri.parse("content://sms/sent");

	/**
	 * Copied from SettingsProvider at class load.
	 */
	public static final int notifyExpires = SettingsProvider.NOTIFY_EXPIRES;

	/**
	 * Copies of TelephonyManager's call-state values, for comparing with the state extra of a call
	 * broadcast.
	 */
	public static String callStateIdle = TelephonyManager.EXTRA_STATE_IDLE;
	public static String callStateOffhook = TelephonyManager.EXTRA_STATE_OFFHOOK;
	public static String callStateRinging = TelephonyManager.EXTRA_STATE_RINGING;

	public static String dateLastChangedColumn = "date_last_changed";
	public static String missedCallsCounterKey = "missed_calls_counter";
	public static String missedCallFromKey = "missed_call_from";
	public static String missedCallFromNumberKey = "missed_call_from_number";

	/**
	 * Counts messages per thread and the unread ones, where a message counts as unread unless read
	 * is 1 or 3, e.g. read 0 counts.
	 */
	public static String[] smsProjection = new String[]{
			"thread_id", "address", "body", "date", "COUNT(thread_id) AS num_msgs",
			"SUM(CASE WHEN (read != 3 and read != 1) THEN 1 ELSE 0 END) AS unread_cnt"
	};

	public static String photoFromGalleryTag = "PhotoFromGallery";
	public static String photoFromCameraTag = "PhotoFromCamera";
	public static String videoFromGalleryTag = "VideoFromGallery";
	public static String videoFromCameraTag = "VideoFromCamera";
	/**
	 * Same value as photoFromGalleryTag.
	 */
	public static final String MEDIA_TYPE_IMAGE = photoFromGalleryTag;
	/**
	 * Looked up at class load and left alone by refresh().
	 */
	public static final String MEDIA_TYPE_STICKER = StringUtils.getString(2131625232);

	static {
		// Static initializers run in text order, so the fields above, MEDIA_TYPE_STICKER among
		// them, are set before this block.
		textRes2131625254 = StringUtils.getString(2131625254);
		textRes2131624039 = StringUtils.getString(2131624039);
		textRes2131625259 = StringUtils.getString(2131625259);
		textRes2131624143 = StringUtils.getString(2131624143);
		textRes2131625009 = StringUtils.getString(2131625009);
		textRes2131624145 = StringUtils.getString(2131624145);
		// A period is appended to the looked-up text.
		textRes2131624794WithPeriod = StringUtils.getString(2131624794) + ".";
		textRes2131624375 = StringUtils.getString(2131624375);
		// Built from literals only; the text looks up nothing.
		rawContactSelection = "CAST (raw_contact_id AS TEXT) = ? AND mimetype = ? AND " + "data1" + " = ? ";
		textRes2131625088 = StringUtils.getString(2131625088);
		textRes2131625085 = StringUtils.getString(2131625085);
		textRes2131624284 = StringUtils.getString(2131624284);
		textRes2131624285 = StringUtils.getString(2131624285);
		textRes2131625084 = StringUtils.getString(2131625084);
		textRes2131624109 = StringUtils.getString(2131624109);
		// "..." is appended to the same text as textRes2131625084.
		textRes2131625084WithEllipsis = StringUtils.getString(2131625084) + "...";
		textRes2131624948 = StringUtils.getString(2131624948);
		textRes2131624382 = StringUtils.getString(2131624382);
		textRes2131625025 = StringUtils.getString(2131625025);
		textRes2131624995 = StringUtils.getString(2131624995);
		textRes2131624993 = StringUtils.getString(2131624993);
		textRes2131625525 = StringUtils.getString(2131625525);
		textRes2131625517 = StringUtils.getString(2131625517);
		textRes2131624958 = StringUtils.getString(2131624958);
		textRes2131624957 = StringUtils.getString(2131624957);
		textRes2131625224 = StringUtils.getString(2131625224);
		// Joins two looked-up strings around Utils.getDisplayText(), with single spaces between.
		textRes2131624228Combined = StringUtils.getString(2131624228) + " " + Utils.getDisplayText() + " " + StringUtils.getString(2131625533);
		// Fills the labels at class load so they are set before any caller reads them.
		refresh();
	}

	/**
	 * Reads the labels again from the current resources (the language may have changed).
	 */
	public static void refresh() {
		// The labels reuse the ids of the textRes fields, e.g. labelH and textRes2131624375, so
		// right after class load each pair holds the same text.
		labelH = StringUtils.getString(2131624375);
		labelI = StringUtils.getString(2131625088);
		labelK = StringUtils.getString(2131624284);
		labelL = StringUtils.getString(2131624285);
		labelM = StringUtils.getString(2131625084);
		labelN = StringUtils.getString(2131624109);
		// Built like textRes2131625084WithEllipsis.
		labelO = StringUtils.getString(2131625084) + "...";
		labelP = StringUtils.getString(2131624948);
		labelQ = StringUtils.getString(2131624382);
		labelS = StringUtils.getString(2131624995);
		labelU = StringUtils.getString(2131625525);
		labelV = StringUtils.getString(2131625517);
		labelW = StringUtils.getString(2131624958);
		labelX = StringUtils.getString(2131624957);
		labelY = StringUtils.getString(2131625224);
		labelZ = StringUtils.getString(2131624228) + " " + Utils.getDisplayText() + " " + StringUtils.getString(2131625533);
		// The last five use named R.string ids and have no final counterpart.
		labelBB = StringUtils.getString(R.string.text_about);
		labelRecordVideo = StringUtils.getString(R.string.label_record_video);
		labelTakePhoto = StringUtils.getString(R.string.label_take_photo);
		labelPickImage = StringUtils.getString(R.string.label_pick_image);
		labelPickVideo = StringUtils.getString(R.string.label_pick_video);
	}

	/**
	 * "On" in any case gives 1, any other text 0; the argument must not be null because
	 * equalsIgnoreCase is called on it.
	 */
	public static int toStateValue(String on) {
		return onStringToInt(on);
	}

	public static String formatNumber(String number) {
		return PhoneUtils.formatPhoneNumber(number);
	}

	public static String normalizeNumber(String number) {
		return StringUtils.normalizeNumber(number);
	}

	/**
	 * Drops everything up to and including the first space, then removes line breaks, e.g. "<p>
	 * a\nb" becomes "ab"; with no space, indexOf gives -1 and the whole text is kept.
	 */
	public static String stripFirstToken(String htmlText) {
		String htmlBody = htmlText.substring(htmlText.indexOf(' ') + 1);
		htmlBody = htmlBody.replaceAll("\n\r|\r\n|\n", "");
		return htmlBody;
	}

	public static int onStringToInt(String on) {
		return (on.equalsIgnoreCase("On")) ? 1 : 0;
	}

	public static String sipUriToNumber(String uri) {
		// Text before the first "@"; without an "@", split returns the whole string.
		String number = uri.split("@")[0];
		// "sip:" is replaced last, since replacing it first would leave "+49" or "49" behind; e.g.
		// "sip:+49301234@host" becomes "0301234".
		return number.replace("sip:0049", "0")
				.replace("sip:+49", "0")
				.replace("sip:49", "0")
				.replace("sip:", "");
	}

	/**
	 * Adds "+" unless the number starts with 0 or +, e.g. "49123" becomes "+49123" and "0123" is
	 * unchanged; null or empty input is returned as is.
	 */
	public static String withPlusPrefix(String number) {
		if (number != null && number.length() > 0) {
			char firstChar = number.charAt(0);
			if (firstChar != '0' && firstChar != '+') {
				number = "+" + number;
			}
		}
		return number;
	}
}
