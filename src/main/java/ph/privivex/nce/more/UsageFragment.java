package ph.privivex.nce.more;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.more.dialogs.SelectMonthDialog;
import ph.privivex.nce.utils.Common;

/**
 * The usage page: what was counted in one month of this year (the usage statistics kept per
 * "M-yyyy"), and the app statistics. purpose is the month picked (0 January ... 11 December) or
 * empty for the current one; tapping the month row opens the month picker.
 */
public class UsageFragment extends OptimizedFragment {

	public String purpose;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_usage, container, false);

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());
		int month = now.get(Calendar.MONTH);
		if (!TextUtils.isEmpty(purpose)) {
			try {
				month = Math.max(0, Math.min(11, Integer.parseInt(purpose)));
			} catch (NumberFormatException e) {
				// not a month: the current one is shown
			}
		}
		String yearMonth = (month + 1) + "-" + now.get(Calendar.YEAR);

		((TextView) view.findViewById(R.id.usage_month))
				.setText(new DateFormatSymbols(Locale.ENGLISH).getMonths()[month] + " " + now.get(Calendar.YEAR));
		RelativeLayout monthLayout = (RelativeLayout) view.findViewById(R.id.usage_month_layout);
		monthLayout.setOnClickListener(new SelectMonthDialog(HalfPriceAndroidClientActivity.getInstance().moreManager, month));

		List<String> rows = usage(yearMonth);
		ListView list = (ListView) view.findViewById(R.id.usage_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
		view.findViewById(R.id.usage_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

		((TextView) view.findViewById(R.id.usage_app_statistics))
				.setText(getString(R.string.usage_app_statistics) + "\n" + AppStatistics.getCountSummary());
		return view;
	}

	/** "action details: count" for each entry of the month. */
	private static List<String> usage(String yearMonth) {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = NCEDatabase.getReadableDb().query("usage_statistics",
				new String[]{"action", "details", "count"}, "year_month=?", new String[]{yearMonth},
				null, null, "action ASC");
		if (cursor == null) {
			return rows;
		}
		try {
			while (cursor.moveToNext()) {
				String details = cursor.getString(1);
				rows.add(cursor.getString(0) + (TextUtils.isEmpty(details) ? "" : " " + details) + ": " + cursor.getInt(2));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}
}
