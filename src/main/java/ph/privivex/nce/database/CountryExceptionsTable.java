/*
 * Reads and writes per-country rules in country_exceptions, one row per country keyed in practice
 * by its ISO code. Each rule is stored as three integer columns, first, next and last, which
 * putOptions fills from int arrays in a fixed order. Lookups and deletes by ISO code ignore case,
 * while update and setForward match it exactly. Many methods here simply forward to query, update
 * or setForward under another name.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import java.util.List;

import ph.privivex.nce.more.minimize.CountryExceptionModel;

/**
 * Countries with their own abroad rules. Each rule is a first/next/last triple; the column order
 * (1 name, 2 ISO, 3 numeric code, 4 forward flag, 5-22 the six triples) is read by index.
 */
public class CountryExceptionsTable {

	private static final String TAG = CountryExceptionsTable.class.getSimpleName();

	/**
	 * The position in this array decides which argument fills which columns: the first array goes
	 * to out_call, the sixth to in_mms.
	 */
	private static final String[] TRIPLES = {"out_call", "out_sms", "in_call", "in_sms", "out_mms", "in_mms"};

	private static void putOptions(ContentValues values, int[]... options) {
		// Arrays beyond six are ignored, and a null array leaves its three columns unset, so an
		// update keeps the old values. Each array needs at least three entries, or indexing
		// throws; e.g. {2,1,0} as the second array sets out_sms_try_first 2, out_sms_try_next 1
		// and out_sms_try_last 0.
		for (int t = 0; t < TRIPLES.length && t < options.length; t++) {
			if (options[t] == null) {
				continue;
			}
			values.put(TRIPLES[t] + "_try_first", options[t][0]);
			values.put(TRIPLES[t] + "_try_next", options[t][1]);
			values.put(TRIPLES[t] + "_try_last", options[t][2]);
		}
	}

	public static long insert(String country, String countryIso, Integer countryCode, int[] outCall, int[] outSms,
							  int[] inCall, int[] inSms, int[] outMms, int[] inMms) {
		ContentValues values = new ContentValues();
		values.put("country", country);
		values.put("country_iso", countryIso);
		// A null code is stored as SQL NULL; otherwise it is stored as decimal text, e.g. 63
		// becomes "63".
		values.put("country_code", countryCode == null ? null : String.valueOf(countryCode));
		// Every new row starts with forwarding off.
		values.put("forward", 0);
		putOptions(values, outCall, outSms, inCall, inSms, outMms, inMms);
		return NCEDatabase.getWritableDb().insert("country_exceptions", null, values);
	}

	/**
	 * A newly picked country starts with every rule at first 1, next 0, last 0.
	 */
	public static long insert(CountryExceptionModel model) {
		// One array serves all six rules; putOptions copies its numbers into the values at once.
		int[] defaults = new int[]{1, 0, 0};
		ContentValues values = new ContentValues();
		values.put("country", model.name);
		// The model's countryCode goes into the ISO column, and country_code is left unset by this
		// insert.
		values.put("country_iso", model.countryCode);
		values.put("forward", 0);
		putOptions(values, defaults, defaults, defaults, defaults, defaults, defaults);
		return NCEDatabase.getWritableDb().insert("country_exceptions", null, values);
	}

	public static int update(String countryIso, boolean forward, int[] outCall, int[] outSms, int[] inCall,
							 int[] inSms, int[] outMms, int[] inMms) {
		ContentValues values = new ContentValues();
		values.put("forward", forward ? 1 : 0);
		putOptions(values, outCall, outSms, inCall, inSms, outMms, inMms);
		// Returns how many rows changed; 0 when no row has exactly this ISO code, since this match
		// is case sensitive.
		return NCEDatabase.getWritableDb().update("country_exceptions", values, "country_iso=?",
				new String[]{String.valueOf(countryIso)});
	}

	public static int updateOptions(String countryIso, boolean forward, int[] outCall, int[] outSms, int[] inCall,
									int[] inSms, int[] outMms, int[] inMms) {
		return update(countryIso, forward, outCall, outSms, inCall, inSms, outMms, inMms);
	}

	public static int setForward(String countryIso, boolean forward) {
		ContentValues values = new ContentValues();
		// Only the forward column is written; the rule columns stay as they were.
		values.put("forward", forward ? 1 : 0);
		return NCEDatabase.getWritableDb().update("country_exceptions", values, "country_iso=?",
				new String[]{String.valueOf(countryIso)});
	}

	public static int setCallForwarding(String countryIso, boolean forward) {
		return setForward(countryIso, forward);
	}

	public static Cursor getAll() {
		return NCEDatabase.getReadableDb().query("country_exceptions", null, null, null, null, null, "country ASC");
	}

	public static Cursor getCountryExceptions() {
		return getAll();
	}

	public static Cursor query(String countryIso) {
		// COLLATE NOCASE lets "ph" find a row stored as "PH".
		return NCEDatabase.getReadableDb().query("country_exceptions", null, "country_iso=? COLLATE NOCASE",
				new String[]{String.valueOf(countryIso)}, null, null, null);
	}

	/** The row of a country by its name, as column 1 holds it. */
	public static Cursor fetchByCountry(String country) {
		// The match on the name is exact and case sensitive.
		return NCEDatabase.getReadableDb().query("country_exceptions", null, "country=?",
				new String[]{String.valueOf(country)}, null, null, null);
	}

	public static Cursor fetchByCountryIso(String countryIso) {
		return query(countryIso);
	}

	public static Cursor getByCountryCode(String countryIso) {
		return query(countryIso);
	}

	public static Cursor findByCode(String countryIso) {
		return query(countryIso);
	}

	public static Cursor queryByCode(String countryIso) {
		return query(countryIso);
	}

	public static void delete(String countryIso) {
		try {
			// Ignores case, like query, so any casing of the code removes the row.
			NCEDatabase.getWritableDb().delete("country_exceptions", "country_iso=? COLLATE NOCASE",
					new String[]{String.valueOf(countryIso)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Removes the listed countries.
	 */
	public static void updateCountries(List<String> countryIsos) {
		// A null list does nothing; each code is then deleted on its own, with no transaction
		// around the loop.
		if (countryIsos == null) {
			return;
		}
		for (String countryIso : countryIsos) {
			delete(countryIso);
		}
	}

	public static void deleteAll() {
		try {
			// A null where clause removes every country row.
			NCEDatabase.getWritableDb().delete("country_exceptions", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}
}
