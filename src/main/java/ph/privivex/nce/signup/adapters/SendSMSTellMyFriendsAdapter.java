/*
 * Binds rows of a contacts cursor to list items that show a display name and a phone number, with
 * the checkbox visible and the photo hidden. Column indexes and the row count are read once in the
 * constructor. newView inflates each row and caches its child views in a ViewHolder tag, and
 * bindView reads that tag back whenever a row is reused.
 */
package ph.privivex.nce.signup.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ph.privivex.nce.R;
import ph.privivex.nce.utils.FontUtils;

public class SendSMSTellMyFriendsAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Both column indexes are -1 when the constructor gets a null cursor. They are not recomputed
	 * if a different cursor is supplied later.
	 */
	private int nameColumnIndex;
	private int numberColumnIndex;
	private int count;
	/**
	 * Public so the owning dialog can toggle entries. Keys are list positions, not contact ids,
	 * and the initial capacity is the starting row count.
	 */
	public SparseBooleanArray checkedItems;
	
	/**
	 * Caches the row's child views so bindView does not repeat findViewById lookups on recycled
	 * rows.
	 */
	static class ViewHolder{
		CheckBox checkBox;
		ImageView photoView;
		TextView nameView;
		TextView numberView;
	}
	
	public SendSMSTellMyFriendsAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.nameColumnIndex = c == null ? -1 : c.getColumnIndex(Data.DISPLAY_NAME);
		this.numberColumnIndex = c == null ? -1 : c.getColumnIndex(Phone.NUMBER);
		this.count = c == null ? 0 : c.getCount();
		checkedItems = new SparseBooleanArray(count);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Every view reaching here came from newView, which set this tag, so the cast holds.
		final ViewHolder holder = (ViewHolder) view.getTag();
		final String name = cursor.getString(this.nameColumnIndex);
		final String number = cursor.getString(this.numberColumnIndex);
					
		// Rows in this list never show a photo, and the checkbox is always made visible.
		holder.photoView.setVisibility(View.GONE);
		holder.nameView.setText(name);
		holder.numberView.setText(number);
		holder.checkBox.setVisibility(View.VISIBLE);
		
		holder.nameView.setTypeface(FontUtils.getDefaultTypeface());
		holder.numberView.setTypeface(FontUtils.getDefaultTypeface());
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = this.inflater.inflate(R.layout.contact_list_item, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.checkBox = view.findViewById(R.id.send_sms_checkbox);
		holder.nameView = view.findViewById(R.id.name_listview);
		holder.numberView = view.findViewById(R.id.number_listview);
		holder.photoView = view.findViewById(R.id.iv_contacts_item_photo);
		view.setTag(holder);
		return (view);
	}

}
