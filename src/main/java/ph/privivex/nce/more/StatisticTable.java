package ph.privivex.nce.more;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * The debug screen's statistics as a table: for each key chosen ("key"), the usage statistics
 * counted for it, summed ("method" COUNT) or averaged over their numeric details (AVG), followed
 * by the app statistics.
 */
public class StatisticTable extends NCEBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);

		String[] keys = getIntent().getStringArrayExtra("key");
		String method = getIntent().getStringExtra("method");
		List<String> rows = new ArrayList<String>();
		if (keys != null) {
			for (String key : keys) {
				rows.add(key + ": " + format(value(key, method)));
			}
		}
		rows.add(AppStatistics.getCountSummary());
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.ENGLISH, "%.2f", value);
	}

	/**
	 * COUNT gives how often the key was counted; AVG the mean of its numeric details.
	 */
	static double value(String key, String method) {
		Cursor cursor = NCEDatabase.getReadableDb().query("usage_statistics", new String[]{"details", "count"},
				"action=?", new String[]{String.valueOf(key)}, null, null, null);
		long count = 0;
		double sum = 0;
		long numeric = 0;
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int times = cursor.getInt(1);
					count += times;
					try {
						sum += Double.parseDouble(cursor.getString(0)) * times;
						numeric += times;
					} catch (RuntimeException e) {
						// details that are not a number count but have no value
					}
				}
			} finally {
				cursor.close();
			}
		}
		if ("AVG".equals(method)) {
			return numeric == 0 ? 0 : sum / numeric;
		}
		return count;
	}
}
