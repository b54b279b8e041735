/*
 * Shows a full-width contact-finding dialog built from a sticky-header contact list and a
 * horizontal people strip held in the list's header view. onCreateView wires every view, shows the
 * loading state, selects the frequents tab, and then either reloads the section adapter or shows
 * the permission panel when READ_CONTACTS is missing. updateVisibility chooses between the list,
 * the per-tab empty layouts and the search empty text. When the adapter has rows it calls
 * loadContacts, which builds the strip entries on a worker thread and hands the merge to the UI
 * thread. Tab mode, the current instance, the host activity, the scroll flag and the people
 * adapter are static, so every instance of the dialog shares them. Tapping a list row checks
 * RECORD_AUDIO, dismisses the dialog and places a call through the call service.
 */
package ph.privivex.nce.call.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.adapters.ContactSelectionCursorAdapter_;
import ph.privivex.nce.contacts.adapters.MyPeopleAdapter;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.Frequents;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The dialog is its own click listener for the close button and both tabs, its own item-click
 * listener for the list, and its own sticky-header listener, which it uses to fade headers as they
 * are pushed off the top.
 */
public class FindContactsDialog
        extends OptimizedDialogFragment
        implements View.OnClickListener,
                AdapterView.OnItemClickListener, it.sephiroth.android.library.widget.AdapterView.OnItemLongClickListener,
                StickyListHeadersListView.OnStickyHeaderChangedListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {
    /**
     * Holds 0 while the frequents tab is active and 1 for the all tab. onCreateView resets it to
     * 0, and updateVisibility reads it to choose the empty layout. Because it is static,
     * getTabMode reports the tab of whichever dialog set it last.
     */
    private static int tabMode = 0;
    /**
     * newInstance sets this reference and onDismiss clears it, so getInstance returns null once
     * the dialog has been dismissed.
     */
    private static FindContactsDialog instance;
    /**
     * Host activity cached across instances. It is filled from
     * HalfPriceAndroidClientActivity.getInstance() only while it is null, here and in
     * initAdapters, and nothing in this class replaces it afterwards.
     */
    protected static HalfPriceAndroidClientActivity activity;
    /**
     * Coarse flag kept by the list's onScroll. It becomes touch-scroll once the first visible item
     * is past position 0 and returns to idle at the top. The onScrollStateChanged parameter of the
     * same name shadows it, so that callback never changes the field.
     */
    static int scrollState = 0;
    /**
     * Static strip adapter that the UI-thread part of loadContacts creates once. Every later load
     * rewrites its items, pendingPosition and selectedPosition, whichever dialog instance runs the
     * load.
     */
    private static MyPeopleAdapter peopleAdapter;
    protected View headerView;
    protected RecyclerView recyclerView;
    protected LinearLayout emptyListLayout, noResultsLayout;
    protected TextView headerText;
    protected Button retryButton;
    protected StickyListHeadersListView listView;
    protected Toolbar toolbar;

    protected RelativeLayout tabBar;
    protected Button actionButtonOne, actionButtonTwo, closeButton;
    protected PeopleManager peopleManager;
    protected LinearLayout progressLayout;
    /**
     * Most recent worker started by loadContacts. Each new call interrupts it before replacing it,
     * so only the newest load is meant to run to the end.
     */
    Thread loadThread;
    public SearchView searchView;
    /**
     * onCreateView creates this adapter only when it is null, and initAdapters always replaces it.
     * sectionAdapter wraps it.
     */
    public ContactSelectionCursorAdapter_ cursorAdapter;
    /**
     * Adapter shown by the list and the source of the Filter that the search box and the tab
     * buttons use. Its row count drives updateVisibility.
     */
    public SimpleSectionAdapter sectionAdapter;
    private MenuItem searchMenuItem;
    private View loadingView;
    private TextView emptyText;
    private Button grantPermissionButton, allTab, frequentsTab;
    private LinearLayout emptyFrequentsLayout, emptyAllLayout;
    private LinearLayout searchResultLayout, hiddenLayout, permissionPanel;

    public static int getTabMode() {
        return tabMode;
    }

    /**
     * Records the new fragment as the current instance. A second call replaces the reference even
     * while an earlier dialog is still showing.
     */
    public static FindContactsDialog newInstance() {
        FindContactsDialog.instance = new FindContactsDialog();
        return FindContactsDialog.instance;
    }

    public static FindContactsDialog getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, because the dialog is built from it before
        // onCreateView runs.
        setStyle(STYLE_NO_TITLE, Common.getDialogStyle());
    }

    /**
     * The menu is inflated into the dialog's own toolbar, which is needed because the dialog has
     * no title bar. Both the passed menu and the toolbar menu are cleared first, so repeated calls
     * do not stack duplicate items. The search item is looked up in the passed menu first and in
     * the toolbar menu as the fallback.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.dialer2_menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null && (toolbar.getMenu() != null)) {
            searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        }

        if (searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        }

        if (searchView != null) {
            searchView.setQueryHint(StringUtils.getString(R.string.searchform_search_hint));
            // Submitting returns false, which leaves default handling in place. Every text change
            // re-checks READ_CONTACTS. Without that permission the permission panel is shown
            // instead of any filtering.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_CONTACTS)) {

                        if ((sectionAdapter != null) && (sectionAdapter.getFilter() != null)) {
                            // A non-empty query goes to the section adapter's Filter, which
                            // publishes its results asynchronously. Clearing the query brings the
                            // list back, shows the header when rows exist and reloads the full,
                            // unfiltered contacts.
                            if ((query.length() != 0) && (!query.equals(""))) {
                                sectionAdapter.getFilter().filter(query);
                            } else {
                                getListView().setVisibility(View.VISIBLE);
                                if (sectionAdapter.getCount() > 0) {
                                    showHeader();
                                }
                                refreshList();
                            }
                        }
                    } else {
                        showPermissionPrompt();
                    }
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists and can be resized only after super.onStart. Width fills the
            // screen and height wraps the content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // ADJUST_PAN pans the window when the keyboard opens rather than resizing the layout
            // under the list.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never delivered, and the toolbar would get no
        // search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, which is why it
        // comes first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_call_new, container,
                false);
        // Every newly created view starts on the frequents tab, which matches the resetTabs call
        // further down.
        tabMode = 0;

        if (activity == null) {
            activity = HalfPriceAndroidClientActivity.getInstance();
        }

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(StringUtils.getString(R.string.dial2_actionbar));
        toolbar.setNavigationIcon(R.drawable.icon_back);
        // The back arrow dismisses the dialog. An IllegalStateException from dismiss, such as one
        // raised after the host's state has been saved, is printed and ignored.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        View topBar = view.findViewById(R.id.custom_top_bar);
        // INVISIBLE rather than GONE keeps the space that the top bar occupies in the layout.
        topBar.setVisibility(View.INVISIBLE);

        // Both tab buttons send their clicks to onClick, which ignores a tap on the tab that is
        // already selected.
        frequentsTab = (Button) view.findViewById(R.id.tab1);
        frequentsTab.setOnClickListener(this);
        frequentsTab.setSelected(true);

        allTab = (Button) view.findViewById(R.id.tab2);
        allTab.setOnClickListener(this);

        frequentsTab.setBackgroundResource(Common.getTabBackground());
        allTab.setBackgroundResource(Common.getTabBackground());

        tabBar = (RelativeLayout) view.findViewById(R.id.action_button_bar);
        tabBar.setBackgroundResource(2131231631);

        // The whole action bar is removed from the layout. Its three buttons are hidden as well,
        // and only closeButton gets a listener.
        tabBar.setVisibility(View.GONE);



        actionButtonOne = (Button) view.findViewById(R.id.action_button_one);
        actionButtonTwo = (Button) view.findViewById(R.id.action_button_two);
        closeButton = (Button) view.findViewById(R.id.action_button_close);

        actionButtonOne.setVisibility(View.GONE);
        actionButtonTwo.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);

        permissionPanel = (LinearLayout) view.findViewById(R.id.permission_panel);
        // The grant button gets its listener in showPermissionPrompt, not here.
        grantPermissionButton = (Button) view.findViewById(R.id.grant_permission_button);

        emptyFrequentsLayout = (LinearLayout) view.findViewById(R.id.frequents_empty_layout);

        emptyAllLayout = (LinearLayout) view.findViewById(R.id.all_empty_layout);

        hiddenLayout = (LinearLayout) view.findViewById(R.id.hidden_layout);
        hiddenLayout.setVisibility(View.GONE);

        retryButton = (Button) view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.GONE);

        // The list stays hidden until updateVisibility runs or the search box is cleared. Row
        // clicks go to onItemClick.
        listView = (StickyListHeadersListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.GONE);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // These two callbacks set the alpha of the sticky header, in onStickyHeaderOffsetChanged
        // and onStickyHeaderChanged.
        listView.setOnStickyHeaderChangedListener(this);
        listView.setOnStickyHeaderOffsetChangedListener(this);
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(true);

        // Any touch on the list hides the soft keyboard opened by the search box. Returning false
        // lets the list still scroll and handle clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (searchView != null) {
                    // Hide soft keyboard, if visible
                    InputMethodManager inputMethodManager = (InputMethodManager) VoopeeApplication.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                return false;
            }
        });

        // showLoading shows this progress view and updateVisibility hides it. The UI-thread part
        // of loadContacts only adjusts the strip while this view is GONE.
        loadingView = view.findViewById(R.id.progress_layout);
        emptyText = (TextView) view.findViewById(R.id.main_empty_text);

        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout_inner_layout);
        progressLayout.setBackgroundResource(R.drawable.bg_card);

        searchResultLayout = (LinearLayout) view.findViewById(R.id.searchResultLayout);

        ((LinearLayout) view.findViewById(2131297355)).setBackgroundResource(R.drawable.bg_card);

        // These null checks let a recreated view keep the existing adapters and their rows.
        // initAdapters is the path that builds fresh ones.
        if (cursorAdapter == null) {
            cursorAdapter = new ContactSelectionCursorAdapter_(HalfPriceAndroidClientActivity.getInstance(), false, new ArrayList<>());
        }

        if (sectionAdapter == null) {

            sectionAdapter = new SimpleSectionAdapter(
                    HalfPriceAndroidClientActivity.getInstance(), cursorAdapter);
        }

        // peopleManager stays null if the activity instance was still unavailable above.
        if ((peopleManager == null) && (activity != null)) {
            peopleManager = activity.peopleManager;
        }

        // The header holds the people strip, its loading label and the empty and no-results
        // layouts. It is added to the list before the adapter is set, so showHeader normally never
        // has to add it again.
        headerView = LayoutInflater.from(activity).inflate(R.layout.contacts_people_panel, null);
        TextView headerTextView = (TextView) headerView.findViewById(R.id.people_header_textview);

        ImageView headerImageView = (ImageView) headerView.findViewById(R.id.people_header_iconView);
        headerImageView.setImageDrawable(ContextCompat.getDrawable(VoopeeApplication.getAppContext(), Common.getIconRes()));
        headerTextView.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), Common.getTextColor()));

        listView.addHeaderView(headerView);

        listView.setAdapter(sectionAdapter);
        listView.setDivider(null);
        listView.setFastScrollEnabled(true);
        // Covers the main list's scroll callbacks.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (firstVisibleItem == 0) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                    }
                } else {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling clears the image cache and pauses avatar fetching. Every other scroll
                // state resumes fetching, so avatars load once the list slows down.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    Common.getPreferences();
                    Common.clearImageCache(HalfPriceAndroidClientActivity.getInstance());
                    VoopeeApplication.avatarFetcher.setPaused(true);
                } else {
                    VoopeeApplication.avatarFetcher.setPaused(false);
                }
            }
        });

        View fDividerView = view.findViewById(R.id.fDividerView);
        // Both divider views are looked up with null checks, and only the one that is found is
        // changed.
        if (fDividerView != null) {
            fDividerView.setVisibility(View.GONE);
        }
        View pDividerView = view.findViewById(R.id.pDividerView);
        if (pDividerView != null) {
            pDividerView.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.ContentDividerColor));
        }


        // These views sit inside the header, so they are looked up in headerView rather than in
        // the dialog's root view.
        noResultsLayout = (LinearLayout) headerView.findViewById(R.id.noResultsLayout_header);
        emptyListLayout = (LinearLayout) headerView.findViewById(R.id.emptyListLayout_header);
        recyclerView = (RecyclerView) headerView.findViewById(R.id.contacts_recycler_view);

        headerText = (TextView) headerView.findViewById(R.id.messages_list_loading_label);
        headerText.setText(StringUtils.getString(R.string.recent_zero_state));
        // The strip's scroll handling mirrors the list's: settling pauses avatar fetching and any
        // other state resumes it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Common.getPreferences();
                    Common.clearImageCache(HalfPriceAndroidClientActivity.getInstance());
                    VoopeeApplication.avatarFetcher.setPaused(true);
                } else {
                    VoopeeApplication.avatarFetcher.setPaused(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Initial state: loading shown, list hidden and frequents tab selected. The list appears
        // once updateVisibility is called after the adapter has reloaded.
        showLoading();
        resetTabs();
        if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_CONTACTS)) {
            refreshList();
        } else {
            showPermissionPrompt();
        }

        return view;
    }

    /**
     * Hides the headers, the empty text and the list, then shows the panel. The grant button opens
     * this app's details page in system settings. The request code is passed to
     * startActivityForResult on the host activity, so any result is delivered there and not to
     * this fragment. The listener is set again on every call.
     */
    public final void showPermissionPrompt() {
        hideHeaders();
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        permissionPanel.setVisibility(View.VISIBLE);
        grantPermissionButton.setBackgroundResource(Common.getTextColor());
        grantPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        HalfPriceAndroidClientActivity.getInstance().getPackageName(), null);
                intent.setData(uri);
                HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 802);
            }
        });
    }

    /**
     * Only the panel is hidden. Showing the list is left to updateVisibility.
     */
    public final void hidePermissionPrompt() {
        permissionPanel.setVisibility(View.GONE);
    }

    /**
     * Turns section headers back on before reloading, because a search may have been showing the
     * rows without them. When the adapter has not been created yet, the call does nothing.
     */
    public final void refreshList() {
        if (sectionAdapter != null) {
            sectionAdapter.showSections = true;
            sectionAdapter.reloadContacts();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After this line getInstance returns null. The dial pad is told the dialog has closed
        // only when the activity currently has one.
        instance = null;
        if (HalfPriceAndroidClientActivity.getInstance().dialPadView != null) {
            DialPadView.clearDialogOpen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * List items are strings whose fields are separated by NUL characters, and field index 4 is
     * used as the user id to call. A row such as "A, B, C, D, 7" with NUL separators therefore
     * calls 7. Items without a NUL are ignored, and any item containing one must carry at least
     * five fields.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long rowId) {
        String s = ((String) adapterView.getItemAtPosition(position));
        // Without RECORD_AUDIO no call is placed. Permission is requested with an explanation
        // message, and the user id and VIEW_CALL_SCREEN are passed along with the request.
        if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO)) {
            if (s != null) {
                if (s.contains("\0")) {
                    String[] parts = s.split("\0");
                    String userId = parts[4];

                    PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO, HalfPriceAndroidClientActivity.getInstance().getResources().getString(R.string.dialog_audio_permission),
                            0, PermissionUtils.VIEW_CALL_SCREEN, userId, "");
                }
            }
        } else {

            if (s != null) {
                if (s.contains("\0")) {
                    String[] parts = s.split("\0");
                    String userId = parts[4];
                    try {
                        // The dialog is dismissed before the call is placed. An empty id shows an
                        // invalid-number snackbar anchored on the strip view.
                        dismiss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(userId)) {
                        SnackBarManager.showMessage(recyclerView, StringUtils.getString(R.string.number_invalid));
                    } else {
                        NCECallServiceImpl.getInstance().makeCall(userId, "");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Close dismisses the dialog, ignoring an IllegalStateException in the same way as the
        // back arrow.
        if (view == closeButton) {
            try {
                dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (view == frequentsTab) {
            if (!frequentsTab.isSelected()) {
                // Posting delays the jump to the first row below the header until the list has
                // processed the current frame.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionAfterHeaderView();
                    }
                });
                tabMode = 0;
                // Only the frequents branch saves the tab position in preferences. The all-tab
                // branch leaves it as it was.
                Common.getPreferences().setTabPosition(0);
                showLoading();
                resetTabs();
                // An open query is filtered again for the new tab. Otherwise the full list is
                // reloaded. In both cases the loading view stays up until updateVisibility runs.
                if ((searchView != null) && (!TextUtils.isEmpty(searchView.getQuery()))) {
                    if ((searchView != null) && (sectionAdapter != null) && (sectionAdapter.getFilter() != null)) {
                        sectionAdapter.getFilter().filter(searchView.getQuery());
                    }
                } else {
                    refreshList();
                }
            }

        } else if (view == allTab) {
            if (!allTab.isSelected()) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionAfterHeaderView();
                    }
                });
                // Sets the same tab styling as resetTabs, with the two buttons' roles swapped.
                tabMode = 1;
                showLoading();
                frequentsTab.setSelected(false);
                frequentsTab.setTextColor(getActivity().getResources().getColor(Common.getSelectedColor()));
                allTab.setTextColor(Color.WHITE);
                allTab.setSelected(true);
                if ((searchView != null) && (!TextUtils.isEmpty(searchView.getQuery()))) {
                    if ((searchView != null) && (sectionAdapter != null) && (sectionAdapter.getFilter() != null)) {
                        sectionAdapter.getFilter().filter(searchView.getQuery());
                    }
                } else {
                    refreshList();
                }
            }
        }
    }

    public final StickyListHeadersListView getListView() {
        return listView;
    }

    private void hideEmptyText() {
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Both views are null-checked, so this is harmless before onCreateView has assigned them.
     */
    public final void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the loading view, shows the list and puts sectionAdapter back on the list if the list
     * holds a different adapter. With zero rows and the search closed, the current tab's empty
     * layout is shown. For example, tabMode 1 shows emptyAllLayout and hides emptyFrequentsLayout
     * and the list. A tabMode other than 0 or 1 changes neither layout. With zero rows while a
     * search is open, the no-match text is shown instead. With rows, the header is shown only when
     * the query is empty, and the strip is rebuilt.
     */
    public final void updateVisibility() {

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
            // The adapter is set again only when it differs, which avoids resetting the list on
            // every call.
            if ((listView.getAdapter() == null)
                    || ((listView.getAdapter() != null) && (!listView.getAdapter()
                    .equals(sectionAdapter)))) {
                listView.setAdapter(sectionAdapter);
            }

        }

        new StringBuilder("sectionAdapter null? ").append(sectionAdapter == null);

        new StringBuilder("sectionAdapter !=NULL, count 0 ? ").append(((sectionAdapter != null) && (sectionAdapter.getCount() == 0)));
        if ((sectionAdapter != null) && (sectionAdapter.getCount() == 0)) {

            hideHeaders();

            if ((searchView == null) || ((searchView != null) && (searchView.isIconified()))) {
                hideEmptyText();
                hidePermissionPrompt();
                if (tabMode == 0) {
                    if (emptyFrequentsLayout != null) {
                        emptyFrequentsLayout.setVisibility(View.VISIBLE);
                    }
                    if (emptyAllLayout != null) {
                        emptyAllLayout.setVisibility(View.GONE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                } else if (tabMode == 1) {
                    if (emptyAllLayout != null) {
                        emptyAllLayout.setVisibility(View.VISIBLE);
                    }
                    if (emptyFrequentsLayout != null) {
                        emptyFrequentsLayout.setVisibility(View.GONE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (emptyText != null) {
                    emptyText.setVisibility(View.VISIBLE);
                }
                hidePermissionPrompt();
                if (emptyFrequentsLayout != null) {
                    emptyFrequentsLayout.setVisibility(View.GONE);
                }
                if (emptyAllLayout != null) {
                    emptyAllLayout.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            }
        } else {
            if (searchView != null) {

                if (searchView.getQuery().length() > 0) {
                    hideHeaders();
                } else {
                    showHeader();
                }
            }
            hideEmptyText();
            if (emptyFrequentsLayout != null) {
                emptyFrequentsLayout.setVisibility(View.GONE);
            }
            if (emptyAllLayout != null) {
                emptyAllLayout.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }

            // The strip is rebuilt each time the list turns out to have rows, and each rebuild
            // interrupts the one before it.
            loadContacts();
        }
    }

    /**
     * Unlike onCreateView, this always builds new adapters, and it does not attach them to the
     * list; updateVisibility does that later. If the section adapter constructor throws,
     * cursorAdapter is already new while sectionAdapter keeps its previous value.
     */
    public final void initAdapters() {

        if (activity == null) {
            activity = HalfPriceAndroidClientActivity.getInstance();
        }

        cursorAdapter = new ContactSelectionCursorAdapter_(HalfPriceAndroidClientActivity.getInstance(), false, new ArrayList<>());

        try {
            sectionAdapter = new SimpleSectionAdapter(activity, cursorAdapter);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Alpha falls as the header is pushed: offset 10 with a measured height of 40 gives 1
            // - 0.25 = 0.75, and offset 0 gives fully opaque. The SDK check keeps setAlpha, which
            // exists from Honeycomb on, away from older devices.
            header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Each newly stuck header starts fully opaque, so the fade of the previous header does
            // not carry over.
            header.setAlpha(1);
        }

    }

    /**
     * Builds the people strip on a background thread from two sources. "FR" entries come from the
     * frequents table, at most 12. "FA" entries come from favoritesById and are sorted. The UI
     * thread then merges them, FA first. Each call interrupts the previous worker. Interruption is
     * cooperative: the worker checks it before starting, on each frequents row and on each
     * contact.
     */
    private synchronized void loadContacts() {
        // The method is synchronized on the dialog, so two callers cannot both read and replace
        // loadThread at the same time.
        if (loadThread != null) {
            loadThread.interrupt();
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted also clears the flag, so each check consumes one
                // interruption.
                if (Thread.interrupted()) {
                    return;
                }

                // Holds the FR entries. The runnable posted to the UI thread reads this list
                // later.
                List<String> list = Collections.synchronizedList(new ArrayList<String>());
                // Column 0 is the number and column 1 is the contact id. Each pass of the loop
                // advances the cursor itself with moveToNext.
                Cursor c = Frequents.queryFrequents("number,contact_id");

                if ((c != null)) {
                    if (c.moveToFirst()) {
                        new StringBuilder("frequents count:: ").append(c.getCount());
                        List<String> hashlist = Collections.synchronizedList(new ArrayList<String>());
                        for (int i = 0; i < c.getCount(); i++) {
                            // An interrupted worker closes its cursor and returns without posting
                            // anything to the UI, so the strip keeps its previous contents.
                            if (Thread.interrupted()) {
                                c.close();
                                return;
                            }
                            String number = c.getString(0);
                            String id = c.getString(1);
                            // The contact is looked up by number first and by the stored id
                            // second. A frequent that matches neither is deleted from the
                            // frequents table and skipped.
                            ContactInfo contactInfo = ContactDetailsManager.getContactInfo(number);
                            if (contactInfo == null) {
                                contactInfo = ContactManager.getInstance().contactsById.get(id);
                                if (contactInfo == null) {
                                    Frequents.removeFrequent(id);
                                    c.moveToNext();
                                    continue;
                                }
                            }
                            if (contactInfo != null) {
                                // From here on the resolved contact's own id is used in place of
                                // the stored column, so the checks below and the entry text use
                                // the current id.
                                id = contactInfo.getContactId();
                            }
                            CharSequence displayName = contactInfo.getDisplayName();

                            // The id falls back to -1 when it is null, empty or contains "null".
                            // Any other id has to be numeric, or Long.valueOf throws.
                            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    Long.valueOf(((id != null) && (!id.contains("null")) && (!id.equals("")))
                                    ? id : "-1"));
                            String entryValue = "FR" + "\0"

                                    + (((displayName != null)

                                    && ((displayName != null) && (!displayName.equals("null")))) ? displayName : contactInfo.getNumber()) + "\0"
                                    + ((id != null) && ((id != null) && (!id.equals("null")))
                                    ? id : "-1") + "\0" + uri.toString() + "\0" + number;
                            if (!list.contains(entryValue)) {
                                // hashlist keeps one entry per contact id, so a contact that has
                                // several frequent numbers appears only once.
                                if ((!hashlist.contains(id)) && (id != null) && (!id.equals(("null")))) {
                                    // favoritesById is keyed by contact id, as the second pass
                                    // shows. Contacts present there are skipped, so the frequents
                                    // list does not repeat anyone who appears in the FA list.
                                    if (ContactManager.getInstance().favoritesById
                                            .get(id) == null) {
                                        // When currentPage is 1 with filter type 1 or 3, or
                                        // currentPage is 3 with selection mode 1, only contacts
                                        // found in favoriteIds go on to the recipient-type checks.
                                        // In every other case each contact that reaches this point
                                        // is added.
                                        if (((HalfPriceAndroidClientActivity.getInstance().currentPage == 1)
                                                && ((MultiContactView_.getFilterType() == 1) || (MultiContactView_
                                                .getFilterType() == 3)))
                                                || ((HalfPriceAndroidClientActivity.getInstance().currentPage == 3)
                                                && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection
                                                .getSelectionMode() == 1))) {
                                            if (ContactManager.getInstance().favoriteIds
                                                    .get(id) != null) {
                                                // Type 7 passes the first test only when the id is
                                                // in contactIds and the number is in groupMembers. A
                                                // type 7 that fails it reaches the next branch and
                                                // is not added there, because that branch adds only
                                                // for type 6. Every other type is added.
                                                if (((HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.messageRecipientType == 7)
                                                        && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds != null)
                                                        && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds.contains(id))
                                                        && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.groupMembers != null) && (HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.groupMembers
                                                        .contains(number)))) {
                                                    hashlist.add(id);
                                                    list.add(entryValue);
                                                } else if ((HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.messageRecipientType == 6)
                                                        || (HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.messageRecipientType == 7)) {
                                                    if ((HalfPriceAndroidClientActivity
                                                            .getInstance().messagesManager.recipientSelection.messageRecipientType == 6)
                                                            || (HalfPriceAndroidClientActivity
                                                            .getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {
                                                        hashlist.add(id);
                                                        if (!list.contains(entryValue)) {
                                                            list.add(entryValue);
                                                        }
                                                    }

                                                } else {
                                                    hashlist.add(id);
                                                    if (!list.contains(entryValue)) {
                                                        list.add(entryValue);
                                                    }
                                                }
                                            }

                                        } else {
                                            hashlist.add(id);
                                            if (!list.contains(entryValue)) {
                                                list.add(entryValue);
                                            }
                                        }
                                    }
                                }
                            }
                            // At most 12 FR entries are collected. The check runs after each row
                            // that is not skipped, so the loop ends as soon as the twelfth entry
                            // is added.
                            if (list.size() == 12) {
                                break;
                            }
                            c.moveToNext();
                        }
                    }
                }
                // This close covers both the end of the loop and the break at 12 entries. The
                // interrupted path closes the cursor itself before returning.
                if (c != null) {
                    c.close();
                }

                // Holds the FA entries. Unlike the frequents pass there is no cap and no per-id
                // set, so duplicates are caught only by comparing the full entry text.
                List<String> numberslist = Collections.synchronizedList(new ArrayList<String>());
                if (ContactManager.getInstance().favoritesById
                        .size() > 0) {
                    for (Map.Entry<String, ContactInfo> entry : ContactManager.getInstance().favoritesById
                            .entrySet()) {
                        String id = entry.getKey();
                        // A favorite whose id is no longer in contactsById is removed from
                        // favoritesById. It is then looked up again by its normalized number, and
                        // if found it is stored under the newly found contact's id.
                        ContactInfo contactInfo = ContactManager.getInstance().contactsById.get(id);
                        String number = entry.getValue().getNumber();
                        number = StringUtils.normalizeNumber(number);

                        if (contactInfo == null) {
                            ContactManager.getInstance().favoritesById
                                    .remove(id);
                            if (number != null) {

                                contactInfo = ContactDetailsManager
                                        .getContactInfo(number);
                                if (contactInfo != null) {
                                    ContactManager.getInstance().favoritesById
                                            .put(contactInfo.getContactId(),
                                                    contactInfo);
                                }
                            }
                        }
                        if (contactInfo != null) {
                            // Interruption is checked only for favorites that resolved to a
                            // contact.
                            if (Thread.interrupted()) {

                                return;
                            }

                            CharSequence displayName = contactInfo.getDisplayName();
                            id = contactInfo.getContactId();
                            // Here the id is passed to Long.valueOf with no -1 fallback, so a
                            // favorite's contact id has to be numeric.
                            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));

                            // Four NUL-separated fields: FA, the display name or number, the id or
                            // -1, and the contact URI. There is no raw-number field, unlike FR
                            // entries.
                            String entryValue = "FA" + "\0"
                                    + (((displayName != null) && ((displayName == null) || (!displayName.equals("null"))))
                                    ? displayName : contactInfo.getNumber()) + "\0"
                                    + ((id != null) && ((id != null) && (!id.equals("null")))
                                    ? id : "-1") + "\0" + uri.toString();

                            if (!numberslist.contains(entryValue)) {
                                if ((id != null) && (!(id == null || id.equals("null")))) {
                                    // The same page and recipient-type rules as the frequents pass
                                    // apply. The difference is that favorites are not excluded
                                    // here, since this pass lists the favorites themselves.
                                    if (((HalfPriceAndroidClientActivity.getInstance().currentPage == 1)
                                            && ((MultiContactView_.getFilterType() == 1) || (MultiContactView_
                                            .getFilterType() == 3)))
                                            || ((HalfPriceAndroidClientActivity.getInstance().currentPage == 3)
                                            && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection
                                            .getSelectionMode() == 1))) {
                                        if (ContactManager.getInstance().favoriteIds
                                                .get(id) != null) {
                                            if ((HalfPriceAndroidClientActivity
                                                    .getInstance().messagesManager.recipientSelection.messageRecipientType == 7)
                                                    && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds != null)
                                                    && (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.contactIds.contains(id))
                                                    && (HalfPriceAndroidClientActivity
                                                    .getInstance().messagesManager.recipientSelection.groupMembers != null)
                                                    && (HalfPriceAndroidClientActivity
                                                    .getInstance().messagesManager.recipientSelection.groupMembers
                                                    .contains(number))) {
                                                numberslist.add(entryValue);

                                            } else if (((HalfPriceAndroidClientActivity
                                                    .getInstance().messagesManager.recipientSelection.messageRecipientType == 6)
                                                    || (HalfPriceAndroidClientActivity
                                                    .getInstance().messagesManager.recipientSelection.messageRecipientType == 7))) {
                                                if ((HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.messageRecipientType == 6)
                                                        || (HalfPriceAndroidClientActivity
                                                        .getInstance().messagesManager.recipientSelection.messageRecipientType == 8)) {

                                                    if (!numberslist.contains(entryValue)) {
                                                        numberslist.add(entryValue);
                                                    }
                                                }

                                            } else {
                                                if (!numberslist.contains(entryValue)) {
                                                    numberslist.add(entryValue);
                                                }
                                            }
                                        }
                                    } else {
                                        if (!numberslist.contains(entryValue)) {
                                            numberslist.add(entryValue);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    try {
                        // Every entry starts with "FA" and a NUL, so the case-insensitive order
                        // follows the display name and then the id: "Beta" sorts after "alpha". If
                        // sorting throws, the unsorted list is kept.
                        Collections.sort(numberslist, String.CASE_INSENSITIVE_ORDER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The merge and every view change run on the UI thread, because views may only be
                // touched from there.
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (Thread.interrupted()) {

                            return;
                        }
                        // listFinal starts empty, so the result is all FA entries followed by all
                        // FR entries. For example, 2 favorites and 3 frequents give 5 items, with
                        // FA at positions 0 to 1 and FR at positions 2 to 4.
                        List<String> listFinal;
                        listFinal = Collections.synchronizedList(new ArrayList<String>());

                        if (!listFinal.containsAll(numberslist)) {
                            listFinal.addAll(numberslist);
                        }

                        if (!listFinal.containsAll(list)) {
                            listFinal.addAll(list);
                        }

                        // The adapter is created once and attached only to a strip that has no
                        // adapter yet.
                        if (peopleAdapter == null) {
                            peopleAdapter = new MyPeopleAdapter(HalfPriceAndroidClientActivity.getInstance());
                        }

                        if (recyclerView != null) {

                            if (recyclerView.getAdapter() == null) {
                                recyclerView.setAdapter(peopleAdapter);

                            }

                        }

                        // pendingPosition is 0 when favorites exist and numberslist holds no
                        // "add_faves" item, otherwise -1. selectedPosition is the index of the
                        // first FR entry, which equals the FA count, or -1 when there are no
                        // frequents. With 2 FA and 3 FR entries the values are 0 and 2.
                        if ((numberslist.size() > 0) && (!numberslist.contains("add_faves"))) {
                            peopleAdapter.pendingPosition = 0;
                        } else {
                            peopleAdapter.pendingPosition = -1;
                        }

                        if (list.size() > 0) {
                            peopleAdapter.selectedPosition = numberslist.size();
                        } else {
                            peopleAdapter.selectedPosition = -1;
                        }

                        // Items are replaced only when the content differs. notifyDataSetChanged
                        // runs in every case, so the strip redraws even when the items are
                        // unchanged.
                        if ((peopleAdapter.items == null)
                                || ((peopleAdapter.items != null) && (!listFinal.equals(peopleAdapter.items)))) {
                            peopleAdapter.items = listFinal;
                        }

                        peopleAdapter.notifyDataSetChanged();

                        new StringBuilder("listFinal:: ")
                                .append(listFinal);

                        if (recyclerView != null) {
                            // The strip's layouts are adjusted only when no query is typed and
                            // updateVisibility has already hidden the loading view.
                            if (((searchView == null) || (TextUtils.isEmpty(searchView.getQuery())))
                                    && (loadingView.getVisibility() == View.GONE)) {
                                // Each toggle fires only when the no-results layout is in the
                                // opposite state. A strip that hideHeaders left GONE, along with
                                // the no-results layout, therefore stays hidden until showHeader
                                // reveals it.
                                if (listFinal.size() > 0) {
                                    if (emptyListLayout != null) {
                                        emptyListLayout.setVisibility(View.VISIBLE);
                                    }
                                    if ((noResultsLayout != null) && (recyclerView != null)) {
                                        if (noResultsLayout.getVisibility() == View.VISIBLE) {
                                            noResultsLayout.setVisibility(View.GONE);
                                            recyclerView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    if (emptyListLayout != null) {
                                        emptyListLayout.setVisibility(View.VISIBLE);
                                    }
                                    if ((noResultsLayout != null) && (recyclerView != null)) {
                                        if (noResultsLayout.getVisibility() == View.GONE) {
                                            noResultsLayout.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }

                    }
                });

            }
        });
        // The worker is started only after it has been stored in loadThread, so the next call can
        // interrupt it.
        loadThread.start();
    }

    /**
     * Puts the tabs back to frequents selected with white text and the all tab in the selected
     * color. getActivity is used, so the fragment must be attached when this runs.
     */
    private void resetTabs() {
        frequentsTab.setSelected(true);
        frequentsTab.setTextColor(Color.WHITE);
        allTab.setTextColor(getActivity().getResources().getColor(Common.getSelectedColor()));
        allTab.setSelected(false);
    }

    /**
     * The strip is made visible only when the people adapter has items. The header is added again
     * only when the list has neither an adapter nor any header views.
     */
    public final void showHeader() {
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
        if (peopleAdapter != null) {
            if (peopleAdapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        if (listView != null) {
            if ((listView.getAdapter() == null) && (listView.getHeaderViewsCount() == 0)) {
                listView.addHeaderView(headerView);
            }
        }

    }

    /**
     * Hides the header, the strip and the no-results layout. emptyListLayout is not touched here.
     */
    private void hideHeaders() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);

        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (noResultsLayout != null) {
            noResultsLayout.setVisibility(View.GONE);
        }

    }
}
