/*
 * Shows one row per number as "source - number", pairing numbers and sources by index. When the
 * source matches the fixed label (ignoring case) and ContactManager's voopeeStatuses has an entry
 * for the normalized number, the text is lime green for value 1 and orange for any other value.
 * Every other row is black. getItem returns the position itself rather than row data.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class MultipleNumbersAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private LinkedList<String> numbers;
	private LinkedList<String> sources;
	
	public MultipleNumbersAdapter(Context c, LinkedList<String> nums, LinkedList<String> srcs)
	{
		context = c;
		this.numbers = nums;
		this.sources = srcs;
		inflater = LayoutInflater.from(context);
	
	}
	
	@Override
	public int getCount() {
		// sources is read at the same positions, so it must be at least as long as numbers.
		return numbers.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null)
		{
			rowView = inflater.inflate(R.layout.multiple_numbers_layout, parent, false);
			
			Common.getInstance();
			// The row selector background is set once at inflation, and recycled rows keep it.
			rowView.setBackgroundResource(Common.getRowSelector());
			
			holder = new ViewHolder();
			holder.numberText = (TextView) rowView.findViewById(R.id.textView1);
			
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Normalized number used for the status lookup
		final String number = StringUtils.normalizeNumber(numbers.get(position));
					
		// The label is compared ignoring case, and the map is read without a null check, so
		// voopeeStatuses must be set.
		if(sources.get(position).equalsIgnoreCase("Voopee") && ContactManager.getInstance().voopeeStatuses.get(number) != null)
		{
			if (ContactManager.getInstance().voopeeStatuses.get(number).intValue() == 1)
				holder.numberText.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.lime_green));
			else
				holder.numberText.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.orange));
		}
		else
		{
			// Black is set explicitly so a recycled row does not keep a status color.
			holder.numberText.setTextColor(Color.BLACK);
		}
		
		final String src = sources.get(position);
		// The raw number, not the normalized one, is shown, for example "Mobile - 0912 345".
		final String displayText = src + " - " + numbers.get(position);
		
		holder.numberText.setText(displayText);
		
		return rowView;
	}

	
	static class ViewHolder {
		TextView numberText;
	}
}
