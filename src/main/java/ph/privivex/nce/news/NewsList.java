/*
 * Turns four parallel string arrays, indexed by position, into news rows with an icon, a message
 * and a date line. getView inflates a row once, keeps its views in a ViewHolder tag and refills
 * them when the row is reused. queryCount reads a row count from NewsTable on its own, apart from
 * the adapter.
 */
package ph.privivex.nce.news;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ph.privivex.nce.R;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.utils.Common;

public class NewsList extends BaseAdapter {
	String[] titles;
	String[] subtitles;
	public String[] extras;
	String[] types;
	private final LayoutInflater inflater;

	public NewsList(Context context, String[] titles, String[] subtitles, String[] extras, String[] types) {
		this.inflater = LayoutInflater.from(context);
		this.titles = titles;
		this.subtitles = subtitles;
		this.extras = extras;
		this.types = types;
	}

	@Override
	public int getCount() {
		// The count comes from titles alone, so subtitles and types must be at least as long.
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the news text.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_news, parent, false);
			// Before Lollipop, a new row gets the shared row background; a recycled row keeps the
			// background set here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				convertView.setBackgroundResource(Common.getInstance().getRowBackground());
			}
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imageview_type);
			holder.title = (TextView) convertView.findViewById(R.id.txt_message);
			holder.subtitle = (TextView) convertView.findViewById(R.id.txt_datetime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		new StringBuilder("News is :: ").append(types[position]);

		// Type "0" gets the discount icon and "1" the backup/restore icon; any other value leaves
		// the icon as it is.
		if (types[position].equals("0")) {
			holder.icon.setImageResource(R.drawable.ic_discount_square_material);
		} else if (types[position].equals("1")) {
			holder.icon.setImageResource(R.drawable.ic_backup_restore_material);
		}

		holder.title.setText(titles[position]);
		holder.subtitle.setText(subtitles[position]);
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
	}

	/**
	 * Reads the first column of the first row. A null or empty cursor yields 0, and the cursor is
	 * closed whether or not a row was found.
	 */
	public static int queryCount() {
		int count = 0;
		Cursor cursor = NewsTable.getCountCursor();
		if (cursor != null && cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}
}
