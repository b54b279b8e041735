package ph.privivex.nce.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through what a contact search can match: letters, digits, spaces and the characters of
 * names and phone numbers ('+', '-', '.', '\'', '(', ')').
 */
public class ContactsInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		boolean changed = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || "+-.'()".indexOf(c) >= 0) {
				kept.append(c);
			} else {
				changed = true;
			}
		}
		return changed ? kept.toString() : null;
	}
}
