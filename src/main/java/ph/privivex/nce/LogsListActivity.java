/*
 * Lists log rows from a cursor, showing columns 1 and 3 of each row, and returns column 0 of a
 * tapped row to the caller in the "id" extra before finishing. The adapter owns the cursor from
 * then on. The delete menu item clears the logs, queries again and swaps the new cursor in with
 * changeCursor, which closes the previous one. onDestroy swaps in null so the last cursor is
 * closed too.
 */
package ph.privivex.nce;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ph.privivex.nce.database.BenggalTable;

public class LogsListActivity extends NCEBaseActivity {
    ListView listView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_stats);

        // Initialize toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = (ListView)findViewById(R.id.list_row_id);

        // This cursor stays open while the adapter shows it and is closed later by changeCursor,
        // either in the delete handler or in onDestroy.
        Cursor c = BenggalTable.getLogs();

        adapter = new LogsAdapter(this, c);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor is read from the adapter rather than from c, because after a delete
                // the adapter holds a newer cursor and c is already closed.
                Cursor cur = (Cursor) ((LogsAdapter) parent.getAdapter()).getCursor();
                // CursorAdapter moves the cursor to each row's position before binding it, so
                // moving the shared cursor here does not disturb the list.
                cur.moveToPosition(position);

                // When column 0 is null, String.valueOf turns it into the text "null" instead of
                // passing null on.
                String strIdPhone = String.valueOf(cur.getString(0));

                Intent returnIntent = new Intent();
                returnIntent.putExtra("id", strIdPhone);
                // The result code is RESULT_CANCELED, so a caller has to read the "id"
                // extra without checking for RESULT_OK.
                setResult(RESULT_CANCELED, returnIntent);

                finish();

            }
        });

        listView.setAdapter(adapter);
    }

    /**
     * This field is kept so the menu handler and onDestroy can swap the adapter's cursor.
     */
    LogsAdapter adapter;

    /**
     * Caches the two TextViews of a row view, so bindView can reuse a recycled view without
     * calling findViewById again.
     */
    static class ViewHolder {
        TextView title;
        TextView email;
    }

    static class LogsAdapter extends CursorAdapter {
        Cursor    cursor;

        public LogsAdapter(Context context, Cursor cursor) {
            // Passing false turns off auto-requery, so the list only changes when changeCursor is
            // called.
            super(context, cursor, false);
            this.cursor = cursor;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            // The row is inflated against the parent but not attached, so the ListView's layout
            // params apply and the ListView attaches the row itself.
            View v = li.inflate(R.layout.layout_row, parent, false);

            LogsListActivity.ViewHolder vh = new LogsListActivity.ViewHolder();
            vh.title = (TextView) v.findViewById(R.id.title);
            vh.email = (TextView) v.findViewById(R.id.email);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            LogsListActivity.ViewHolder vh = (LogsListActivity.ViewHolder) v.getTag();
            // The title shows column 1 and the email view shows column 3 of the current row;
            // column 2 is not displayed.
            vh.title.setText(cursor.getString(1));
            vh.email.setText(cursor.getString(3));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so it holds only the items from delete_menu, even if items
        // were already present.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.delete_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.delete_btn:

                // SIMPLE SQL DELETE TO CLEAR TABLE DATA
                BenggalTable.clearLogs();

                // REBUILT LOG VIEW LIST AFTER DELETION
                Cursor c = BenggalTable.getLogs();
                // changeCursor closes the old cursor and redraws the list from the fresh query
                // result.
                adapter.changeCursor(c);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // Swapping in null closes the cursor the adapter still holds when the screen is
            // destroyed.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
