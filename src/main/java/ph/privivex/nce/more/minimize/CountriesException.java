/*
 * Tracks one selected country from a list and can record it as a country exception in the
 * database. onItemClick moves the selected flag and refreshes the adapter. addException then
 * inserts the selected country, unless a row with the same code already exists, and switches the
 * abroad screen to panel 2.
 */
package ph.privivex.nce.more.minimize;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;

public class CountriesException implements AdapterView.OnItemClickListener {
    private static final String TAG = CountriesException.class.getSimpleName();

    // Countries that are used for handling exceptions
    private ArrayList<CountryExceptionModel> countries;

    private CountriesExceptionAdapter adapter;

    /**
     * A value of -1 means nothing is selected. In that case addException only switches the panel.
     */
    private int selectedPosition = -1;

    private WhenImAbroadTemp whenImAbroad;

    public final void addException() {
        if (selectedPosition != -1) {
            // Add Country exception to the database
            CountryExceptionModel model = countries.get(selectedPosition);
            Cursor c = CountryExceptionsTable.findByCode(
                    model.code);
            try {

                // If a row with this code is found, a message is shown instead of inserting a
                // duplicate.
                if (c != null && c.moveToFirst()) {

                    SnackBarManager.showMessage(
                            HalfPriceAndroidClientActivity.getInstance().contentFrame,
                            R.string.msg_country_exception_added);

                } else {
                    CountryExceptionsTable.insert(model);
                }
            } finally {
                // The cursor is closed in finally, so it is released even if the lookup or insert
                // throws.
                if (c != null) {
                    c.close();
                }
            }
        }
        whenImAbroad.showPanel(2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        CountryExceptionModel model = countries.get(position);

        // The previous flag is cleared so that at most one model is marked. For example, picking 3
        // and then 5 leaves only 5 marked.
        if (selectedPosition != -1) {
            countries.get(selectedPosition).selected = false;
        }

        selectedPosition = position;

        model.selected = true;

        adapter.notifyDataSetChanged();
    }
}
