package ph.privivex.nce.utils;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

import ph.privivex.nce.VoopeeApplication;

/**
 * Phone number display and the labels of phone number types (mobile, home, work...).
 */
public class PhoneUtils {

	/** The types whose labels can be read back by getTypeForLabel. */
	private static final int[] TYPES = {Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK,
			Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CALLBACK, Phone.TYPE_CAR,
			Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX, Phone.TYPE_RADIO,
			Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER,
			Phone.TYPE_ASSISTANT, Phone.TYPE_MMS};

	private static Resources resources() {
		return VoopeeApplication.getAppContext().getResources();
	}

	/** The number grouped as the user's country writes it; text that is no number is returned as is. */
	public static String formatPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		if (number.matches(".*[A-Za-z].*")) {
			return number;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	public static String formatNumber(String number) {
		return formatPhoneNumber(number);
	}

	public static String getTypeLabel(int type) {
		return Phone.getTypeLabel(resources(), type, "").toString();
	}

	public static String getLabelForType(int type) {
		return getTypeLabel(type);
	}

	public static String getLabelForType(Integer type) {
		return type == null ? getTypeLabel(Phone.TYPE_OTHER) : getTypeLabel(type.intValue());
	}

	public static String getNumberTypeLabel(int type) {
		return getTypeLabel(type);
	}

	/** The type whose label this is; TYPE_CUSTOM for any other text. */
	public static int getTypeForLabel(String label) {
		if (label != null) {
			for (int type : TYPES) {
				if (label.equalsIgnoreCase(getTypeLabel(type))) {
					return type;
				}
			}
		}
		return Phone.TYPE_CUSTOM;
	}
}
