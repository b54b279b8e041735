/*
 * Adapts a country cursor into checklist rows, each showing the country name next to a checkbox.
 * The checkbox only swaps between two drawables according to whether the row's _id, read as a
 * string, is in the public selectedCountries list. Rows are inflated from item_remove_country and
 * have their number and abroad views hidden.
 */
package ph.privivex.nce.more.minimize;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;

public class RemoveCountriesAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private Context context;
	private int countryColumn;
	private Drawable checkedDrawable;
	private Drawable uncheckedDrawable;
	/**
	 * Holds _id values as strings, and bindView compares against them, so entries must use that
	 * same text form.
	 */
	public ArrayList<String> selectedCountries;

	public RemoveCountriesAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The column index comes from the constructor's cursor only once, so any cursor swapped in
		// later needs the same column layout.
		countryColumn = cursor.getColumnIndex("country");
		checkedDrawable = Utils.getCheckedDrawable();
		uncheckedDrawable = context.getResources().getDrawable(
				R.drawable.checkbox_inactive);
		selectedCountries = new ArrayList<String>();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		TextView countryName = (TextView) view.findViewById(R.id.name_textView);
		TextView countryNumber = (TextView) view
				.findViewById(R.id.countryNumber_textView);
		ImageView abroadImageView = (ImageView) view
				.findViewById(R.id.abroad_imageView);
		String id = cursor.getString(cursor.getColumnIndex("_id"));

		// Visibility is set again on every bind because CursorAdapter reuses row views.
		countryNumber.setVisibility(View.GONE);
		checkBox.setVisibility(View.VISIBLE);
		abroadImageView.setVisibility(View.GONE);

		if (selectedCountries.contains(id))
			checkBox.setButtonDrawable(checkedDrawable);
		else
			checkBox.setButtonDrawable(uncheckedDrawable);

		countryName.setText(cursor.getString(countryColumn));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false applies the parent's layout params without attaching the row, since the
		// list view attaches it itself.
		return inflater.inflate(R.layout.item_remove_country, parent, false);

	}

}
