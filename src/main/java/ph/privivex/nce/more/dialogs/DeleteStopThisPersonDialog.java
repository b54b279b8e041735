/*
 * Shows a near-full-screen dialog listing the blocked entries stored in StopThisPersonTable, where
 * the user ticks rows and confirms with a toolbar action to remove them. A row click toggles the
 * record id in the adapter's selectedIds and the number in selectedNumbers, then updates the
 * toolbar title and the confirm item. Confirm requires connection state 1 and an available
 * network. It then deletes the selected rows by id, removes each number from contactsNotBlocked,
 * sends a BlockCallerModel with -1 and the joined numbers, refreshes the stop-this-person screen
 * and dismisses. onCreateView builds the views, onActivityCreated opens the cursor and adapter,
 * and onDestroyView closes the cursor.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.stopthisperson.adapters.DeleteStopThisPersonAdapter;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

public class DeleteStopThisPersonDialog extends OptimizedDialogFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private ListView listView;
    private LinearLayout emptyView;
    private DeleteStopThisPersonAdapter adapter;
    private ArrayList<String> selectedNumbers;
    private Cursor cursor;

    private MenuItem doneMenuItem;

    private HalfPriceAndroidClientActivity activity;
    private MoreManager moreManager;

    /**
     * Takes the activity and its moreManager from the static activity instance at construction, so
     * that instance must exist before this dialog is created.
     */
    public DeleteStopThisPersonDialog() {

        this.activity = HalfPriceAndroidClientActivity.getInstance();
        this.moreManager = HalfPriceAndroidClientActivity.getInstance().moreManager;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the activity's pendingResult whenever the dialog stops.
        HalfPriceAndroidClientActivity.getInstance().pendingResult = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {


            Context context = VoopeeApplication.getAppContext();
            int height = context.getResources().getDisplayMetrics().heightPixels;

            int width = WindowManager.LayoutParams.MATCH_PARENT;

            // The window fills the width, and its height is the screen height minus 72dp.
            height = height - Utils.dpToPx(72);
            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().setSoftInputMode
                    (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dialog.getWindow().setDimAmount(0.3f);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu to run, which is where the dialog's toolbar menu is
        // built.
        setHasOptionsMenu(true);

        this.selectedNumbers = new ArrayList<String>();
        // Runs after onCreateView, so listView already exists. The cursor is owned by this dialog
        // until onDestroyView closes it.
        this.cursor = StopThisPersonTable.getStopThisPersons();
        this.adapter = new DeleteStopThisPersonAdapter(this.activity, this.cursor);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Closed and set to null before the view is torn down, so a later call does not close it
        // twice.
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {

        // The host menu is emptied; the items live on the dialog's own toolbar.
        menu.clear();

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_custom_menu);

        // Help is hidden and the plus and more items are removed, while the confirm item is kept.
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.toolbar_custom_help);
        toolbar.getMenu().removeItem(R.id.toolbar_custom_plus);
        toolbar.getMenu().removeItem(R.id.toolbar_custom_more);
        menuItem.setVisible(false);

        doneMenuItem = toolbar.getMenu().findItem(R.id.toolbar_custom_confirm);
        // Disabled until onItemClick selects at least one row.
        doneMenuItem.setEnabled(false);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.toolbar_custom_confirm:

                        // Only proceed while registered to the server
                        if (NCEUpdateConnections.connectionState != 1) {
                            SnackBarManager.show(listView, R.string.not_connected_to_server);
                            dismiss();
                            return true;
                        }

                        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                            // Deletes by the adapter's selected record ids, not by number.
                            StopThisPersonTable.deleteStopThisPersonsById
                                    (DeleteStopThisPersonDialog.this.adapter.selectedIds);

                            // The LinkedHashSet drops repeated numbers and keeps first-seen order.
                            // Spaces and hyphens are stripped from the whole accumulated string on
                            // each pass; for example, "012-345 6789" and "0199" give
                            // "0123456789;0199;".
                            String numbers = "";
                            for (String number : new LinkedHashSet<String>(selectedNumbers)) {
                                numbers = ((numbers + number + ";").toString()
                                        .replace(" ", ""))
                                        .replace("-", "");

                                // The raw number is formatted with StringUtils.formatNumber before
                                // it is removed.
                                ContactManager.getInstance().contactsNotBlocked
                                        .remove(StringUtils.formatNumber(number));
                            }

                            // -1 is passed with the semicolon-separated numbers.
                            BlockCallerModel blockCallerModel =
                                    new BlockCallerModel(-1, numbers);
                            SipManager.getInstance().getHalfPriceService();
                            HalfPriceService.blockCaller(blockCallerModel);

                            // Refreshes the stop-this-person list and shows it before this dialog
                            // closes.
                            DeleteStopThisPersonDialog.this.moreManager.stopThisPersonFragment.refresh();
                            DeleteStopThisPersonDialog.this.moreManager.showStopThisPerson();
                            DeleteStopThisPersonDialog.this.dismiss();
                        } else {
                            SnackBarManager.show(listView, R.string.not_connected_to_server);
                            dismiss();
                            return true;
                        }

                        break;

                    default:
                        // Unhandled option
                        break;
                }
                // The success path breaks to here and returns false; the error paths return true.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The title has to be removed before the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout
                .delete_stop_this_person_dialog_fragment, container, false);

        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar_custom);
        toolbar.setTitle(VoopeeApplication.getAppContext().getString(R.string.stopThisPerson));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.listView = (ListView) view.findViewById(R.id.delete_stop_this_person_listview);
        this.emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        // The list is shown and the empty view hidden no matter how many rows the cursor holds.
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void
    onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is the adapter's cursor moved to the clicked row; the _id and number columns
        // are read from it.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        String recordId = cursor.getString(cursor.getColumnIndex("_id"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        // Captured before the toggle, so the numbers list flips in the same direction as the id
        // set.
        boolean wasSelected = this.adapter.selectedIds.contains(recordId);
        if (this.adapter.selectedIds.contains(recordId)) {
            this.adapter.selectedIds.remove(recordId);

        } else {
            this.adapter.selectedIds.add(recordId);

        }

        // Toggled per row, so each selected row holds one entry even when rows share a number.
        if (wasSelected) {
            this.selectedNumbers.remove(number);
        } else {
            this.selectedNumbers.add(number);
        }

        // With rows selected, the title shows the count through the selected format string; at
        // zero it returns to the plain title and confirm is disabled again.
        if (this.adapter.selectedIds.size() > 0) {
            doneMenuItem.setEnabled(true);
            toolbar.setTitle
                    (String.format(VoopeeApplication.getAppContext()
                                    .getString(R.string.selected),
                            this.adapter.selectedIds.size()));
        } else {
            doneMenuItem.setEnabled(false);
            toolbar.setTitle(VoopeeApplication.getAppContext()
                    .getString(R.string.stopThisPerson));

        }

        // Rows redraw using the updated selectedIds.
        this.adapter.notifyDataSetChanged();
    }
}
