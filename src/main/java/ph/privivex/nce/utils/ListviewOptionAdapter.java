/*
 * Shows a list of strings in a ListView, one platform single-line item per string, with each
 * position doubling as its item id.
 */
package ph.privivex.nce.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of an options list dialog: one line of text per option.
 */
public class ListviewOptionAdapter extends BaseAdapter {

	public final List<String> items;
	private final LayoutInflater inflater;

	public ListviewOptionAdapter(Context context, List<String> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is, so it must come from the same simple_list_item_1 layout
		// for text1 to be found.
		View view = convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(items.get(position));
		return view;
	}
}
