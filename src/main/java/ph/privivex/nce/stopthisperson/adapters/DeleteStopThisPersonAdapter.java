package ph.privivex.nce.stopthisperson.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;

/**
 * The blocked numbers with a check box each, for choosing which to remove. selectedIds holds the
 * table ids (_id) of the rows checked; the dialog toggles it and redraws.
 */
public class DeleteStopThisPersonAdapter extends CursorAdapter {

    public ArrayList<String> selectedIds = new ArrayList<String>();

    public DeleteStopThisPersonAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_delete_stop_this_person, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.stop_person_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        ((TextView) view.findViewById(R.id.stop_person_number)).setText(cursor.getString(cursor.getColumnIndex("number")));
        CheckBox check = (CheckBox) view.findViewById(R.id.stop_person_check);
        check.setChecked(selectedIds.contains(cursor.getString(cursor.getColumnIndex("_id"))));
    }
}
