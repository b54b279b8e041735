/*
 * Shows recent calls in a dialog with an all tab and a missed tab, calls the number of a tapped
 * row, and supports multi-select deletion. Rows come from RecentsDb cursors for the selected tab.
 * Taps call the number in cursor column 1, while the adapter keeps one selection list per tab
 * keyed by column 4. A long press enters selection mode, and the toolbar menu selects all or
 * starts deletion. Deletion runs on a background thread and posts RecentsEvent UPDATED, which
 * reloads the cursor and leaves selection mode.
 */
package ph.privivex.nce.call.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.call.adapters.RecentsDialogAdapter;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.events.RecentsEvent;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.ObservableListView;

public class RecentsDialog extends OptimizedDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = RecentsDialog.class.getSimpleName();
    public static boolean contactsChanged = false;
    /**
     * Raised on the first resume before a first sync. While it is true, every resume rechecks the
     * contacts permission and then either starts or clears the recents sync; being static, it
     * outlives a single dialog.
     */
    public static boolean needsPermissionRecheck = false;
    private static boolean sortAscending = true;
    private static boolean debugMode = false;
    /**
     * Set by newInstance and cleared in onDestroy; activeInstance is set separately in
     * onActivityCreated and is not cleared in the code here.
     */
    public static RecentsDialog instance;
    public static RecentsDialog activeInstance;
    ObservableListView listView;
    RecentsDialogAdapter adapter;
    RecentsDb recentsDb;
    Button allButton;
    Button missedButton;
    EventBus eventBus;
    LinearLayout emptyView;
    LinearLayout loadingView;
    LinearLayout editBar;
    LinearLayout mainLayout;
    LinearLayout footerLayout;
    Toolbar toolbar;
    /**
     * These stay null until onCreateOptionsMenu looks them up, which is why enterSelectionMode and
     * exitSelectionMode check editItem first.
     */
    private MenuItem editItem;
    private MenuItem selectAllItem;
    private MenuItem deleteItem;

    /**
     * Tracks the select-all toggle: the first press adds every row, and the next press toggles
     * every row.
     */
    private boolean allSelected = false;
    private TextView headerText;

    public static RecentsDialog getInstance() {
        return instance;
    }

    public static RecentsDialog newInstance() {
        instance = new RecentsDialog();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ---change the style and theme to make Dialog titleless---------------
        setStyle(STYLE_NO_TITLE, Common.getDialogTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Dialog d = getDialog();
        if (d != null) {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.recents_dialog, container, false);
        eventBus = EventBus.getDefault();
        // Guarded because EventBus throws on a second registration of the same subscriber, and the
        // view can be recreated while this fragment is still registered.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        listView = (ObservableListView) view.findViewById(R.id.listViewRecents);
        mainLayout = (LinearLayout) view.findViewById(R.id.recentsMain);
        allButton = (Button) view.findViewById(R.id.btn_all);
        missedButton = (Button) view.findViewById(R.id.btn_missed);

        emptyView = (LinearLayout) view.findViewById(R.id.recentsEmpty);
        headerText = (TextView) view.findViewById(2131298269);
        footerLayout = (LinearLayout) view.findViewById(R.id.footerView);
        allButton.setBackgroundResource(Common.getTabBackground());
        missedButton.setBackgroundResource(Common.getTabBackground());

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(StringUtils.getString(R.string.str_recents));
        toolbar.setNavigationIcon(R.drawable.md_close);

        loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
        editBar = (LinearLayout) view.findViewById(R.id.editBar);

        recentsDb = RecentsDb.getInstance();

        adapter = new RecentsDialogAdapter(HalfPriceAndroidClientActivity.getInstance());

        // The dialog opens on the all tab: it is marked selected with white text, while the missed
        // tab gets the theme text color.
        allButton.setSelected(true);
        allButton.setTextColor(Color.WHITE);
        allButton.setOnClickListener(tabClickListener);
        missedButton.setOnClickListener(tabClickListener);
        editBar.setVisibility(View.GONE);
        missedButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(Common.getThemeTextColor()));
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //update header text for the selected tab
                if (allButton.isSelected()) {
                    headerText.setText(StringUtils.getString(2131624860));
                } else {
                    headerText.setText(StringUtils.getString(R.string.str_missedcalls));
                }
            }
        });

        // Opening resets the badge count to zero and posts RecentsEvent OPENED; this dialog's own
        // RecentsEvent handler acts only on UPDATED.
        Common.getInstance().setBadgeCount(0);
        eventBus.post(new RecentsEvent(RecentsEvent.OPENED));
        listView.clearFocus();
        // The selection is moved after the header right away and again in a posted runnable that
        // runs once the list has been laid out.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionAfterHeaderView();
            }
        });
        listView.setSelectionAfterHeaderView();

        mainLayout.setVisibility(View.VISIBLE);
        // The first load matches the all tab: all recents with setShowMissed(true), the same pair
        // the all tab handler uses.
        Cursor cursor = recentsDb.getAllRecents();
        adapter.setShowMissed(true);
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Menu callbacks are enabled here so that onCreateOptionsMenu runs and wires up the
        // toolbar.
        activeInstance = this;
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Full width, height fitted to the content, and the keyboard pans the window instead
            // of resizing it.
            d.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            d.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallEvent event) {
        if (event.type == CallEvent.CLOSE_DIALOGS)
            dismiss();
    }


    /**
     * No thread mode is given, so EventBus calls this on the posting thread, which for
     * deleteSelected is a background thread. The view work is therefore run on the activity's UI
     * thread, and it is skipped when the activity singleton is null.
     */
    @Subscribe
    public void onEvent(final RecentsEvent event) {

        new StringBuilder("recents state :: ").append(event.type);
        if (event.type == RecentsEvent.UPDATED && HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    missedButton.setEnabled(true);
                    // The title is reset before exitSelectionMode, because that call sets
                    // selectionMode to false and the check could not pass afterwards.
                    if (adapter.selectionMode)
                        toolbar.setTitle(Utils.getString(VoopeeApplication.getAppContext(), R.string.str_recents));
                    // Leaving selection mode clears only the selected tab's selection list; the
                    // cursor is then reloaded for whichever tab is selected.
                    exitSelectionMode();
                    listView.setAdapter(adapter);
                    if (allButton.isSelected()) {
                        adapter.changeCursor(recentsDb.getAllRecents());
                    } else {
                        adapter.changeCursor(recentsDb.getMissedCalls());
                    }


                    mainLayout.setVisibility(View.VISIBLE);
                    editBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // before the first sync, reset the contacts setting and flag a recheck
        if (!VoopeeApplication.isRecentFirstSync()) {
            NceAppSettings.Contacts.setSyncEnabled(VoopeeApplication.getAppContext(), false);
            needsPermissionRecheck = true;
            VoopeeApplication.markRecentFirstSync();
            // the user is asked whether the phone's call log shows here; the answer rechecks
            new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setDialogType(1)
                    .setTitle(StringUtils.getString(ph.privivex.nce.R.string.call_log_permission))
                    .setMessage(StringUtils.getString(ph.privivex.nce.R.string.call_log_permission_description)).show();
        }
        else {
            // On other resumes, after 250 ms, an adapter still in selection mode is put back into
            // it, so choice mode, menu items and title match the selection that was kept.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter.selectionMode) {
                        enterSelectionMode();
                        adapter.notifyDataSetChanged();
                        updateSelectionTitle();
                    }
                }
            }, 250);
        }
        // check permission for contacts sync again if set earlier
        if (needsPermissionRecheck) {

            // From Jelly Bean on, the sync is started or cleared only when the contacts
            // permissions are held, and nothing happens otherwise. On older versions the sync
            // setting alone decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CONTACTS_PERMISSIONS)) {
                    if (NceAppSettings.Contacts.isSyncEnabled()) {
                        VoopeeApplication.startRecentsSync();
                    } else {
                        VoopeeApplication.clearVoopeeRecents();
                    }
                }
            }
            else if (NceAppSettings.Contacts.isSyncEnabled()) {
                VoopeeApplication.startRecentsSync();
            } else {
                VoopeeApplication.clearVoopeeRecents();
            }
        }
    }

    /**
     * Blocking descendant focus keeps focusable row children from taking taps, so item clicks
     * reach the list. Setting the adapter again rebuilds the rows, and the menu items are changed
     * only once they exist.
     */
    public final void enterSelectionMode() {
        adapter.selectionMode = true;
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        updateSelectionTitle();
        if (editItem != null) {
            editItem.setVisible(true);
            selectAllItem.setVisible(true);
            toolbar.setNavigationIcon(R.drawable.md_close);
        }
    }

    /**
     * Only the selected tab's selection list is cleared, so the other tab's list keeps its
     * entries. The choice mode and focus settings made in enterSelectionMode are left unchanged.
     */
    public final void exitSelectionMode() {
        adapter.selectionMode = false;
        adapter.notifyDataSetChanged();
        if (allButton.isSelected()) {
            adapter.deleteList.clear();
        } else {
            adapter.missedDeleteList.clear();
        }
        if (editItem != null) {
            editItem.setVisible(false);
            selectAllItem.setVisible(false);
            deleteItem.setVisible(false);
            toolbar.setNavigationIcon(R.drawable.md_close);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        eventBus.unregister(this);
        // The dial pad's dialog flag is cleared only when the activity singleton and its dial pad
        // both exist.
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().dialPadView != null) {
            DialPadView dialPadView = HalfPriceAndroidClientActivity.getInstance().dialPadView;
            DialPadView.clearDialogOpen();
        }
    }

    @Override
    public void onDestroy() {

        instance = null;
        if (adapter != null) {
            // Giving the adapter a null cursor makes it release the recents cursor when the
            // fragment is destroyed.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
// showing listview delete
        Cursor cursor = adapter.getCursor();
        // Only a long press outside selection mode on a non-empty list starts selection and marks
        // that row's column 4 key. Returning true consumes the press, so no item click follows it.
        cursor.moveToPosition(i);
        String dialnumber = cursor.getString(1);
        String number = cursor.getString(4);
        if (!adapter.selectionMode && adapter.getCount() > 0) {
            enterSelectionMode();
            if (allButton.isSelected()) {
                adapter.toggleDelete(number);
            } else {
                adapter.toggleMissedDelete(number);
            }
            adapter.notifyDataSetChanged();
            updateSelectionTitle();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The cursor is moved to the tapped row before reading column 1, the number dialed, and
        // column 4, the key used by the selection lists.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(i);

        String dialnumber = cursor.getString(1);
        String number = cursor.getString(4);

        // In selection mode a tap toggles the row in the selected tab's list and refreshes the
        // title instead of calling.
        if (adapter.selectionMode) {
            if (allButton.isSelected()) {
                adapter.toggleDelete(number);
            } else {
                adapter.toggleMissedDelete(number);
            }
            adapter.notifyDataSetInvalidated();
            updateSelectionTitle();

        } else {
            // Launch Dial call screen!
            dismiss();
            // The dialog is already dismissed at this point; the contact display name for the
            // number goes with both the permission request and the call.
            ContactCache cc = new ContactCache();
            // Without RECORD_AUDIO the number and name are passed to the permission request with
            // VIEW_CALL_SCREEN and request code 0. With the permission, an empty number shows a
            // snackbar instead of calling.
            if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO)) {
                PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO, StringUtils.getString(R.string.str_perm_record_audio),
                        0, PermissionUtils.VIEW_CALL_SCREEN, dialnumber,
                        cc.getDisplayName(dialnumber));
            } else {
                if (!TextUtils.isEmpty(dialnumber)) {
                    NCECallServiceImpl.getInstance().makeCall(dialnumber, cc.getDisplayName(dialnumber));
                } else {
                    // not calling! no number present!
                    SnackBarManager.show(listView, StringUtils.getString(R.string.str_nonumber));
                }
            }

        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are cleared before menu_recents is inflated, so repeated calls do not stack
        // duplicate items; the three items are then looked up for later visibility changes.
        menu.clear();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_recents);

        editItem = toolbar.getMenu().findItem(R.id.action_edit);
        deleteItem = toolbar.getMenu().findItem(R.id.action_delete);
        selectAllItem = toolbar.getMenu().findItem(R.id.action_selectAll);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode the navigation button leaves selection and resets the
                // select-all toggle. Otherwise it closes the dialog, printing an
                // IllegalStateException from dismissing after state has been saved.
                if (adapter.selectionMode) {
                    allSelected = false;
                    exitSelectionMode();
                    updateSelectionTitle();
                } else {
                    try {
                        dismiss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toolbar item clicks are forwarded so that they go through the same switch as
                // options menu items.
                return RecentsDialog.this.onOptionsItemSelected(menuItem);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_edit:
                // Edit hides the list and shows the edit bar, and deleteSelected runs only when
                // the activity's currentPage is 2.
                mainLayout.setVisibility(View.GONE);
                editBar.setVisibility(View.VISIBLE);
                if (HalfPriceAndroidClientActivity.getInstance().currentPage == 2) {
                    deleteSelected();
                }
                break;
            case R.id.action_selectAll:
                // Select-all does nothing outside selection mode.
                if (adapter.selectionMode) {
                    if (!allSelected) {
                        allSelected = true;
                        // Each row's column 4 key is added to the selected tab's list; starting
                        // from an empty list, 5 rows give a title count of 5.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(i);

                            String dialnumber = cursor.getString(1);
                            String number = cursor.getString(4);
                            if (allButton.isSelected()) {
                                adapter.addToDelete(number);
                            } else {
                                adapter.addToMissedDelete(number);
                            }
                            adapter.notifyDataSetInvalidated();
                        }
                        updateSelectionTitle();
                    } else {
                        allSelected = false;
                        // The second press toggles each row, so selected rows are removed and
                        // unselected ones are added; right after a first press with no other
                        // changes, this clears every row.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(i);

                            String dialnumber = cursor.getString(1);
                            String number = cursor.getString(4);
                            if (allButton.isSelected()) {
                                adapter.toggleDelete(number);
                            } else {
                                adapter.toggleMissedDelete(number);
                            }
                            adapter.notifyDataSetInvalidated();
                        }
                        updateSelectionTitle();
                    }
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each tab handler acts only when its tab is not already selected. It swaps selection state
     * and text colors, loads that tab's cursor and, in selection mode, rebuilds the title and
     * select-all icon from that tab's own selection list.
     */
    private View.OnClickListener tabClickListener = new ClickGuard.GuardedOnClickListener() {

        @Override
        public final boolean onGuardedClick(View v) {
            // Handler for the tab buttons
            switch (v.getId()) {

                case R.id.btn_all:
                    if (!allButton.isSelected()) {

                        allButton.setSelected(true);
                        allButton.setTextColor(Color.WHITE);
                        missedButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(Common.getThemeTextColor()));
                        missedButton.setSelected(false);
                        headerText.setText(StringUtils.getString(2131624860));

                        Cursor cursor = recentsDb.getAllRecents();
                        adapter.setShowMissed(true);
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter.selectionMode) {
                                    listView.setAdapter(adapter);
                                    if (adapter.deleteList.size() > 0) {
                                        toolbar.setTitle(StringUtils.getString(R.string.str_selected) + " (" + adapter.deleteList.size() + ")");
                                    } else {
                                        toolbar.setTitle(StringUtils.getString(R.string.str_select_items));
                                    }
                                    int img = (adapter.deleteList.size() == adapter.getCount()) ? R.drawable.md_checkbox_full : R.drawable.md_checkbox;
                                    selectAllItem.setIcon(img);
                                }
                            }
                        });

                    }

                    break;

                case R.id.btn_missed:

                    new StringBuilder().append("btn_missed :: ").append(missedButton.isSelected());
                    if (!missedButton.isSelected()) {
                        missedButton.setSelected(true);
                        missedButton.setTextColor(Color.WHITE);
                        allButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(Common.getThemeTextColor()));
                        allButton.setSelected(false);
                        Cursor cursor = recentsDb.getMissedCalls();
                        headerText.setText(StringUtils.getString(R.string.str_missedcalls));
                        // The missed tab loads with setShowMissed(false), while the all tab and
                        // the first load use true.
                        adapter.setShowMissed(false);
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter.selectionMode) {
                                    listView.setAdapter(adapter);
                                    if (adapter.missedDeleteList.size() > 0) {
                                        toolbar.setTitle(StringUtils.getString(R.string.str_selected) + " (" + adapter.missedDeleteList.size() + ")");
                                    } else {
                                        toolbar.setTitle(StringUtils.getString(R.string.str_select_items));
                                    }
                                    int img = (adapter.missedDeleteList.size() == adapter.getCount()) ? R.drawable.md_checkbox_full : R.drawable.md_checkbox;
                                    selectAllItem.setIcon(img);
                                }
                            }
                        });


                    }

                    break;
            }
            return false;

        }
    };

    /**
     * In selection mode the title shows the selected tab's count, so 2 chosen rows give the
     * selected label followed by (2). The select-all icon is full only when the count equals the
     * row count and is not zero: 3 of 3 is full, 0 of 0 is empty. Edit shows when at least one row
     * is chosen, and delete shows when none is. The menu items must already exist.
     */
    public final void updateSelectionTitle() {
        if (adapter.selectionMode) {

            new StringBuilder().append("recentsAdapter.getRecentAllListDelete().size() ").append(adapter.deleteList.size());
            new StringBuilder().append("recentsAdapter.getMissedListDelete().size() ").append(adapter.missedDeleteList.size());
            new StringBuilder().append("recentsAdapter.getCount() ").append(adapter.getCount());

            if (allButton.isSelected()) {
                toolbar.setTitle(StringUtils.getString(R.string.str_selected) + " (" + adapter.deleteList.size() + ")");
                int img = ((adapter.deleteList.size() != adapter.getCount()) || (adapter.deleteList.size() == 0)) ? R.drawable.md_checkbox : R.drawable.md_checkbox_full;
                selectAllItem.setIcon(img);

                if (adapter.deleteList.size() > 0) {
                    editItem.setVisible(true);
                    deleteItem.setVisible(false);
                } else {
                    editItem.setVisible(false);
                    deleteItem.setVisible(true);
                }
            } else {
                toolbar.setTitle(StringUtils.getString(R.string.str_selected) + " (" + adapter.missedDeleteList.size() + ")");
                int img = ((adapter.missedDeleteList.size() != adapter.getCount()) || (adapter.missedDeleteList.size() == 0)) ? R.drawable.md_checkbox : R.drawable.md_checkbox_full;
                selectAllItem.setIcon(img);
                if (adapter.missedDeleteList.size() > 0) {
                    editItem.setVisible(true);
                    deleteItem.setVisible(false);
                } else {
                    editItem.setVisible(false);
                    deleteItem.setVisible(true);
                }
            }

        } else {
            // Outside selection mode the title goes back to the recents label.
            toolbar.setTitle(StringUtils.getString(R.string.str_recents));
        }
    }


    /**
     * Deletion runs on a new thread. For each key in the selected tab's selection list the loop
     * deletes the entry from RecentsDb, then removes the key through iterator.remove, so the list
     * ends up empty.
     */
    public final void deleteSelected() {

        new Thread() {
            public void run() {
                if (allButton.isSelected()) {

                    if (adapter.deleteList != null && ! adapter.deleteList.isEmpty()) {
                        for (Iterator<String> itemToRemove =  adapter.deleteList.iterator();
                             itemToRemove.hasNext();
                             itemToRemove.remove()) {

                            RecentsDb.deleteRecent(itemToRemove.next());
                        }

                    }
                } else {

                    if (adapter.missedDeleteList != null && ! adapter.missedDeleteList.isEmpty()) {
                        for (Iterator<String> itemToRemove =  adapter.missedDeleteList.iterator();
                             itemToRemove.hasNext();
                             itemToRemove.remove()) {

                            RecentsDb.deleteRecent(itemToRemove.next());
                        }

                    }
                }

                // UPDATED is posted from this background thread, which is why the RecentsEvent
                // handler moves its work to the UI thread before reloading the tab and leaving
                // selection mode.
                eventBus.post(new RecentsEvent(RecentsEvent.UPDATED));
            }
        }.start();



    }
}
