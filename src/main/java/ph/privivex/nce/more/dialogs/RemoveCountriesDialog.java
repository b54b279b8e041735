/*
 * Shows a near-full-height dialog that lists country exceptions from CountryExceptionsTable so the
 * user can check several and confirm their removal. onCreateView builds the views,
 * onActivityCreated loads the cursor into RemoveCountriesAdapter, and onCreateOptionsMenu puts the
 * confirm action on the toolbar. Each row tap toggles that row's _id in the adapter's selection
 * and its ISO code in selectedCountryIsos. Confirm writes the ISO codes with
 * CountryExceptionsTable.updateCountries and hands them to a RemoveCountriesRunnable on a new
 * thread. The confirm and navigation paths dismiss the dialog and close both cursors.
 */
package ph.privivex.nce.more.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.minimize.RemoveCountriesAdapter;

public class RemoveCountriesDialog extends OptimizedDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView countryList;
    private RemoveCountriesAdapter adapter;
    private Toolbar toolbar;
    private MenuItem confirmMenuItem;
    /**
     * Taken from the activity singleton when the instance is created; the confirm path and
     * RemoveCountriesRunnable both reach minimizeManager through it.
     */
    MoreManager moreManager = HalfPriceAndroidClientActivity.getInstance().moreManager;
    /**
     * Package-private list that RemoveCountriesRunnable reads directly from its own thread;
     * recreated empty in onActivityCreated and toggled in onItemClick.
     */
    ArrayList<String> selectedCountryIsos;
    private HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
    private LinearLayout emptyLayout;
    /**
     * Backs the adapter for the dialog's lifetime and is closed by the confirm and navigation
     * paths.
     */
    Cursor countryCursor;
    /**
     * Cursor returned for the most recently tapped row, kept only so the dismissal paths can close
     * it; stays null if no row was tapped.
     */
    Cursor selectedRowCursor;


    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including after dismiss, so the activity's pendingResult is always
        // cleared when the dialog leaves the screen.
        HalfPriceAndroidClientActivity.getInstance().pendingResult = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The dialog height is the screen height minus 72 dp in pixels; for example, a 1920 px
            // screen where dpToPx(72) gives 216 yields a 1704 px tall dialog at full width.
            int deviceHeight = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
            int actionBarSize = Utils.dpToPx(72);
            int dialogHeight = deviceHeight - actionBarSize;
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dialog.getWindow().setDimAmount(0.3f);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs and confirmMenuItem, which onItemClick
        // uses, is never set.
        setHasOptionsMenu(true);
        selectedCountryIsos = new ArrayList<>();
        // onActivityCreated runs after onCreateView, so countryList already exists when the
        // adapter is attached.
        countryCursor = CountryExceptionsTable.getCountryExceptions();
        adapter = new RemoveCountriesAdapter(activity, countryCursor);
        countryList.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is shown, so it is
        // done as the view is created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.frame_remove_countries, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(VoopeeApplication.getAppContext().getString(R.string.selectCountries));

        // The navigation button routes to the dialog's own onClick, so it closes both cursors like
        // the other dismissal paths.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveCountriesDialog.this.onClick(v);
            }
        });

        countryList = (ListView) view.findViewById(R.id.list);
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);

        // emptyLayout is hidden unconditionally, so the list stays visible even when the cursor
        // has no rows.
        countryList.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        // Tapped rows are tracked by onItemClick through adapter.selectedCountries and
        // selectedCountryIsos.
        countryList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        countryList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host menu and the toolbar menu are both cleared first so that repeated calls do not
        // stack items; the actions live only on the toolbar.
        menu.clear();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_remove_countries);
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.search);
        // After this, only confirm remains visible, because cancel and clear are removed and
        // search is hidden.
        toolbar.getMenu().removeItem(R.id.cancel);
        toolbar.getMenu().removeItem(R.id.clear);
        searchMenuItem.setVisible(false);
        confirmMenuItem = toolbar.getMenu().findItem(R.id.confirm);
        // Stays disabled until onItemClick leaves at least one row selected.
        confirmMenuItem.setEnabled(false);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.confirm:{
                        // Any connection state other than 1 aborts. The connection-required
                        // snackbar is shown, the dialog closes, and both cursors are closed
                        // without writing anything.
                        if (NCEUpdateConnections.connectionState != 1) {
                            SnackBarManager.showSnackBar(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.voopeeConnectionRequired);
                            dismiss();
                            if (selectedRowCursor != null) {
                                selectedRowCursor.close();
                            }
                            if (countryCursor != null) {
                                countryCursor.close();
                            }
                            return true;
                        }

                        // A missing network aborts the same way, even when the connection state
                        // check passed.
                        if (!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                            SnackBarManager.showSnackBar(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.voopeeConnectionRequired);
                            dismiss();
                            if (selectedRowCursor != null) {
                                selectedRowCursor.close();
                            }
                            if (countryCursor != null) {
                                countryCursor.close();
                            }
                            return true;
                        }
                        // The table is updated on the UI thread first. The runnable then pushes
                        // the same ISO list to the service on a new thread while the next step is
                        // shown and the dialog closes.
                        CountryExceptionsTable.updateCountries(selectedCountryIsos);
                        new Thread(new RemoveCountriesRunnable(RemoveCountriesDialog.this)).start();
                        moreManager.minimizeManager.showAbroadStepTwo();
                        dismiss();
                        if (selectedRowCursor != null) {
                            selectedRowCursor.close();
                        }
                        if (countryCursor != null) {
                            countryCursor.close();
                        }
                        break;
                    }
                }
                // Reached after a successful confirm or for any other item id, reporting the click
                // as not consumed; only the early exits return true.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (selectedRowCursor != null) {
            selectedRowCursor.close();
        }
        if (countryCursor != null) {
            countryCursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is a Cursor positioned at the tapped row; the _id and country_iso
        // columns are read from it.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        selectedRowCursor = cursor;
        String itemID = cursor.getString(cursor.getColumnIndex("_id"));
        String iso = cursor.getString(cursor.getColumnIndex("country_iso"));
        // Two parallel toggles: the row _id in the adapter's set drives the count in the title,
        // and the ISO code goes to the table and service. Tapping the same row twice removes both
        // again.
        if (adapter.selectedCountries.contains(itemID)) {
            adapter.selectedCountries.remove(itemID);
        } else {
            adapter.selectedCountries.add(itemID);
        }

        if (selectedCountryIsos.contains(iso)) {
            selectedCountryIsos.remove(iso);
        } else {
            selectedCountryIsos.add(iso);
        }

        // For example, selecting two rows gives a size of 2, which enables confirm and formats
        // removeCountriesTitle with 2. Deselecting both restores the selectCountries title and
        // disables confirm.
        if (adapter.selectedCountries.size() > 0) {
            confirmMenuItem.setEnabled(true);
            toolbar.setTitle(String.format(VoopeeApplication.getAppContext().getString(R.string.removeCountriesTitle), adapter.selectedCountries.size()));
        } else {
            confirmMenuItem.setEnabled(false);
            toolbar.setTitle(VoopeeApplication.getAppContext().getString(R.string.selectCountries));
        }

        // Redraws the rows so that the adapter can reflect the changed selection.
        adapter.notifyDataSetChanged();
    }
}
