package ph.privivex.nce.utils;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

import ph.privivex.nce.Constants;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.contacts.ContactCache;

/**
 * Strings of the app's resources, and the helpers that clean, normalise and format numbers,
 * addresses and names.
 *
 * A normalised number is its digits only, cut to the last ten when longer, so the same number
 * written with a country code, a trunk 0 or separators gives one key. Text that holds letters
 * (group ids, names) is left as it is, trimmed.
 */
public class StringUtils {

	private static final int NUMBER_KEY_LENGTH = 10;

	private static Context context() {
		return VoopeeApplication.getAppContext();
	}

	// ---- resources ----

	public static String getString(int resId) {
		return context().getString(resId);
	}

	public static String getResString(int resId) {
		return getString(resId);
	}

	public static String getStringRes(int resId) {
		return getString(resId);
	}

	public static String getLocalizedString(int resId, Context context) {
		return context != null ? context.getString(resId) : getString(resId);
	}

	// ---- numbers ----

	private static boolean hasLetters(String value) {
		return value.matches(".*[A-Za-z].*");
	}

	/** Digits only. */
	public static String cleanNumber(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	public static String stripNonDigits(String number) {
		return cleanNumber(number);
	}

	public static String normalizeNumber(String number) {
		if (number == null) {
			return "";
		}
		String value = number.trim();
		if (hasLetters(value)) {
			return value;
		}
		String digits = cleanNumber(value);
		return digits.length() > NUMBER_KEY_LENGTH ? digits.substring(digits.length() - NUMBER_KEY_LENGTH) : digits;
	}

	public static String normalize(String number) {
		return normalizeNumber(number);
	}

	public static String normalizeUser(String user) {
		return normalizeNumber(user);
	}

	public static String normalizeMsisdn(String msisdn) {
		return normalizeNumber(msisdn);
	}

	public static String normalizeAddress(String address) {
		return normalizeNumber(address);
	}

	public static String toContactKey(String number) {
		return normalizeNumber(number);
	}

	public static String toNumberKey(String number) {
		return normalizeNumber(number);
	}

	public static String toLookupKey(String number) {
		return normalizeNumber(number);
	}

	/** The digits of a partly typed number, uncut, for matching inside longer numbers. */
	public static String normalizeNumberQuery(String query) {
		return query == null ? "" : (hasLetters(query) ? query.trim() : cleanNumber(query));
	}

	/** The number without its leading '+'. */
	public static String removePrefix(String number) {
		if (number == null) {
			return "";
		}
		String value = number.trim();
		while (value.startsWith("+")) {
			value = value.substring(1);
		}
		return value;
	}

	/** The number without spaces. */
	public static String trimNumber(String number) {
		return number == null ? "" : number.replaceAll("\\s", "");
	}

	/** A number as it is dialled: its digits, with the '+' it started with. */
	public static String formatNumberToDial(String number) {
		if (number == null) {
			return "";
		}
		String value = number.trim();
		return (value.startsWith("+") ? "+" : "") + cleanNumber(value);
	}

	/** The number in the form the account stores its own: dialled form with a country '+'. */
	public static String toAccountNumber(String number) {
		return Constants.withPlusPrefix(formatNumberToDial(number));
	}

	/** A number from a SIP or tel URI: the part before the domain, without the scheme. */
	public static String toTelNumber(String uri) {
		if (uri == null) {
			return "";
		}
		String value = uri.trim();
		if (value.startsWith("sip:") || value.startsWith("tel:")) {
			value = value.substring(4);
		}
		int at = value.indexOf('@');
		return at >= 0 ? value.substring(0, at) : value;
	}

	public static String formatNumber(String number) {
		if (TextUtils.isEmpty(number) || hasLetters(number)) {
			return number == null ? "" : number;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	public static String formatMobileNumber(String number) {
		return formatNumberToDial(number);
	}

	/** Every address of a ";"-separated list, normalised, in the same order. */
	public static String formatAddresses(String addresses) {
		if (addresses == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String address : addresses.split(";")) {
			if (TextUtils.isEmpty(address.trim())) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(';');
			}
			builder.append(normalizeAddress(address));
		}
		return builder.toString();
	}

	public static boolean isPhoneNumber(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return value.trim().matches("\\+?[0-9\\s\\-().]*[0-9][0-9\\s\\-().]*") && cleanNumber(value).length() >= 3;
	}

	public static boolean isValidNumber(String value) {
		return isPhoneNumber(value);
	}

	/** The MD5 of the text, in lower-case hex. */
	public static String hash(String value) {
		if (value == null) {
			return "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				builder.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	// ---- SQL pieces (the callers pass no arguments, so values are quoted here) ----

	/** Matches the address however its number is formatted ("+63 917 000 0002", "+639170000002"). */
	public static String addressSelection(String address) {
		String number = address == null ? "" : address.replaceAll("[\\s()-]", "");
		return "replace(replace(replace(replace(address, ' ', ''), '-', ''), '(', ''), ')', '') = "
				+ DatabaseUtils.sqlEscapeString(number);
	}

	public static String addressWhereClause(String address, String groupId) {
		String clause = addressSelection(address);
		return TextUtils.isEmpty(groupId) ? clause : clause + " AND group_id = " + DatabaseUtils.sqlEscapeString(groupId);
	}

	public static String buildAddressCondition(String address) {
		return addressSelection(address);
	}

	public static String buildAddressSelection(String address) {
		return addressSelection(address);
	}

	public static String buildAddressSelection(String address, String body) {
		String selection = addressSelection(address);
		return TextUtils.isEmpty(body) ? selection : selection + " AND body = " + DatabaseUtils.sqlEscapeString(body);
	}

	public static String buildThreadSelection(String address, String groupId) {
		return TextUtils.isEmpty(groupId) ? addressSelection(address) + " AND group_id IS NULL"
				: "group_id = " + DatabaseUtils.sqlEscapeString(groupId);
	}

	/** A thread is known by its group id, or by its normalised address when it has none. */
	public static String buildThreadKey(String address, String groupId) {
		return TextUtils.isEmpty(groupId) ? normalizeAddress(address) : groupId;
	}

	// ---- message bodies and responses ----

	public static boolean isContactCard(String body) {
		return body != null && body.contains("BEGIN:VCARD");
	}

	public static boolean isStickerMessage(String body) {
		return body != null && body.toLowerCase(Locale.US).contains("sticker");
	}

	public static boolean isPinMessage(String body) {
		return body != null && body.matches("(?is).*\\bPIN\\b.*");
	}

	/** A media message whose file address has not arrived yet. */
	public static boolean isLoadingMedia(String json) {
		return json != null && json.trim().startsWith("{") && TextUtils.isEmpty(SmsMmsUtils.getJsonValue(json, "url"));
	}

	/** The JSON object inside a response, without what comes before its first brace or after its last. */
	public static String cleanResponse(String response) {
		if (response == null) {
			return "";
		}
		String value = response.trim();
		if (value.startsWith("\uFEFF")) {
			value = value.substring(1);
		}
		int start = value.indexOf('{');
		int end = value.lastIndexOf('}');
		return start >= 0 && end > start ? value.substring(start, end + 1) : value;
	}

	public static String decodeResponse(String response) {
		return cleanResponse(response);
	}

	// ---- names and display text ----

	public static String lookupName(String number) {
		return ContactCache.getName(number);
	}

	public static CharSequence findNameForNumber(String number) {
		return ContactCache.getName(number);
	}

	public static String formatName(CharSequence name) {
		return name == null ? "" : name.toString().trim();
	}

	public static String normalizeName(String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ");
	}

	public static String toDisplayText(CharSequence text) {
		return text == null ? "" : text.toString().trim().replaceAll("\\s+", " ");
	}

	public static String toPlainText(CharSequence text) {
		return text == null ? "" : text.toString();
	}

	/** Lower case without accents, for matching. */
	public static String normalizeText(String text) {
		if (text == null) {
			return "";
		}
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.getDefault());
	}

	public static String truncate(String text, int length) {
		if (text == null) {
			return "";
		}
		return text.length() > length ? text.substring(0, length) + "\u2026" : text;
	}

	public static String ellipsize(String text, int length) {
		return truncate(text, length);
	}

	public static String nonNull(String defaultValue, String value) {
		return value == null || "null".equals(value) ? defaultValue : value;
	}

	public static String defaultString(String defaultValue, String value) {
		return nonNull(defaultValue, value);
	}

	public static String valueOrDefault(String defaultValue, String value) {
		return nonNull(defaultValue, value);
	}

	/** The pattern with its format specifier filled with the value; a pattern without one gets the value appended. */
	public static String format(String pattern, String value) {
		if (pattern == null) {
			return value == null ? "" : value;
		}
		return pattern.contains("%") ? String.format(pattern, value) : pattern + " " + (value == null ? "" : value);
	}

	public static String removeAll(String text, String regex) {
		return text == null ? "" : text.replaceAll(regex, "");
	}

	// ---- highlighting ----

	private static int indexOfMatch(String text, String query, boolean number) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
			return -1;
		}
		if (number) {
			return text.indexOf(query);
		}
		return normalizeText(text).indexOf(normalizeText(query));
	}

	/** The text with the first match of the query in bold. */
	public static CharSequence highlight(String text, String query, boolean number) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		int start = indexOfMatch(text, query, number);
		if (start >= 0) {
			spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	public static SpannableStringBuilder highlightNumber(String number, String query, boolean bold) {
		SpannableStringBuilder builder = new SpannableStringBuilder(number == null ? "" : number);
		int start = indexOfMatch(number, query, true);
		if (start >= 0 && bold) {
			builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	public static SpannableStringBuilder highlightName(CharSequence name, String query) {
		String text = name == null ? "" : name.toString();
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int start = indexOfMatch(text, query, false);
		if (start >= 0) {
			builder.setSpan(new StyleSpan(Typeface.BOLD), start, Math.min(text.length(), start + query.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
