/*
 * Feeds an auto-complete field from the phone's contacts provider. Android runs the Filter's
 * performFiltering on a worker thread, where find runs a LIKE query and packs each matching phone
 * row into one NUL-separated string. publishResults then swaps the new list in on the UI thread
 * and redraws. getView splits each string back apart for display, and convertResultToString puts
 * only the name into the field when a suggestion is picked. When withNumbers is set, rows with no
 * number are dropped.
 */
package ph.privivex.nce.stopthisperson.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.more.dialogs.StopThisPersonDialog;

/**
 * Completes a name or number field from the phone's contacts. Each entry is the string
 * name\0contactId\0photo\0label\0number; the row shows the name and the number.
 */
public class ContactsFilterAdapter_ extends BaseAdapter implements Filterable {

    private final Context context;
    private final boolean withNumbers;
    /**
     * Replaced whole by publishResults, never changed in place; it starts empty, so nothing shows
     * before the first query.
     */
    private List<String> entries = new ArrayList<String>();

    public ContactsFilterAdapter_(Context context, boolean withNumbers) {
        this.context = context;
        this.withNumbers = withNumbers;
    }

    public ContactsFilterAdapter_(StopThisPersonDialog dialog, boolean withNumbers) {
        // Uses the dialog's context both for inflating rows and for querying contacts.
        this(dialog.getContext(), withNumbers);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // The -1 limit keeps trailing empty fields, so fields[4] exists even when the number is
        // empty; without it "a\0b\0\0\0" would split to two fields and index 4 would throw.
        String[] fields = entries.get(position).split("\0", -1);
        ((TextView) row.findViewById(android.R.id.text1)).setText(fields[0]);
        ((TextView) row.findViewById(android.R.id.text2)).setText(fields[4]);
        return row;
    }

    /** The contacts whose name or number contains the text typed. */
    private List<String> find(CharSequence constraint) {
        List<String> found = new ArrayList<String>();
        // Null or empty text gives no matches instead of listing every contact.
        if (constraint == null || constraint.length() == 0) {
            return found;
        }
        // Typing " ann " searches %ann% on both name and number; the text is passed as a bound
        // argument, not spliced into the SQL.
        String like = "%" + constraint.toString().trim() + "%";
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
        // The projection's order fixes the indices 0 to 4 read below and the field order of every
        // entry; results come sorted by name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                selection, new String[]{like, like},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null cursor gives no matches.
        if (cursor == null) {
            return found;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(4);
                if (withNumbers && (number == null || number.length() == 0)) {
                    continue;
                }
                // Nulls become empty strings so every entry has exactly five fields; a contact
                // with two numbers is two phone rows and so yields two entries.
                found.add(text(cursor.getString(0)) + "\0" + text(cursor.getString(1)) + "\0"
                        + text(cursor.getString(2)) + "\0" + text(cursor.getString(3)) + "\0" + text(number));
            }
        } finally {
            // Closed even if reading throws, since the cursor holds provider resources.
            cursor.close();
        }
        return found;
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> found = find(constraint);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result shows an empty list rather than keeping the old one.
                entries = results.values != null ? (List<String>) results.values : new ArrayList<String>();
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((String) resultValue).split("\0")[0];
            }
        };
    }
}
