/*
 * Shows one row per entry of parallel lists that the caller builds and owns. The adapter keeps
 * references to those lists, not copies, so the caller must call notifyDataSetChanged after
 * changing them. The row count comes from names, so ids and numbers must be at least as long.
 * status and contactIds may be shorter; missing entries fall back to an empty status and to the
 * table id.
 */
package ph.privivex.nce.stopthisperson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;

/**
 * The blocked numbers: name, number and status ("On"/"Off") per row, from parallel lists. An item
 * reads "contactId--name--number--status", which the list's click handler splits.
 */
public class StopThisPersonAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> ids;
    private final ArrayList<CharSequence> names;
    private final ArrayList<String> numbers;
    private final ArrayList<String> status;
    private final ArrayList<String> imageIds;
    private final ArrayList<String> contactIds;

    public StopThisPersonAdapter(Context context, ArrayList<String> ids, ArrayList<CharSequence> names,
                                 ArrayList<String> numbers, ArrayList<String> status, ArrayList<String> imageIds,
                                 ArrayList<String> contactIds) {
        this.inflater = LayoutInflater.from(context);
        this.ids = ids;
        this.names = names;
        this.numbers = numbers;
        this.status = status;
        this.imageIds = imageIds;
        this.contactIds = contactIds;
    }

    @Override
    public int getCount() {
        // ids and numbers are indexed below without a bounds check, so both must be at least this
        // long.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // A missing or null contact id falls back to the table id; for example, contactIds empty,
        // ids [7], names [Ann], numbers [123] and status [On] give "7--Ann--123--On".
        String contactId = position < contactIds.size() && contactIds.get(position) != null
                ? contactIds.get(position) : ids.get(position);
        return contactId + "--" + names.get(position) + "--" + numbers.get(position) + "--"
                + (position < status.size() ? status.get(position) : "");
    }

    @Override
    public long getItemId(int position) {
        // A null or non-numeric id such as "x" makes parseLong throw, and the position is used
        // instead.
        try {
            return Long.parseLong(ids.get(position));
        } catch (NumberFormatException e) {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets all three texts overwritten, so no stale value survives.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.row_stop_this_person, parent, false);
        ((TextView) row.findViewById(R.id.stop_person_name)).setText(names.get(position));
        ((TextView) row.findViewById(R.id.stop_person_number)).setText(numbers.get(position));
        ((TextView) row.findViewById(R.id.stop_person_status)).setText(position < status.size() ? status.get(position) : "");
        return row;
    }
}
