/*
 * Shows a full-width dialog fragment with a searchable contact list under sticky section headers,
 * and runs one of two flows depending on the fragment tag. With the tag "stop-dialog", tapping a
 * contact adds its cleaned number to the stop-this-person list, both through the service and in
 * the local table, when the network and the SIP connection are up. With any other tag, tapping a
 * contact sets it as the recipient on TransferView, unless the number is already blocked or is the
 * user's own number. onCreateView attaches a SimpleSectionAdapter that wraps a
 * ContactSelectionCursorAdapter_. onCreateOptionsMenu connects the toolbar search to that
 * adapter's filter and turns the section headers off while a query is active. The most recently
 * created instance is kept in a static for getInstance, and isShowing follows the lifecycle
 * callbacks.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.contacts.adapters.ContactSelectionCursorAdapter_;
import ph.privivex.nce.contacts.adapters.SimpleSectionAdapter;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.StopThisPersonFragment;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TransferRecipientDialog extends
        OptimizedDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        it.sephiroth.android.library.widget.AdapterView.OnItemLongClickListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    /**
     * Set in onCreate and cleared in onDestroy; holds the most recently created instance.
     */
    private static TransferRecipientDialog instance;

    public static TransferRecipientDialog getInstance() {
        return instance;
    }

    /**
     * Set to true in onAttach, onCreateView and onResume, and to false in onPause, onDismiss and
     * onDestroy.
     */
    public boolean isShowing = false;

    /**
     * Static, so it outlives a single instance. If it is still null, it is filled from the
     * activity's static getInstance when the views or adapters are built.
     */
    protected static HalfPriceAndroidClientActivity activity;
    protected StickyListHeadersListView listView;

    private MenuItem searchMenuItem;
    public SearchView searchView;
    public ContactSelectionCursorAdapter_ contactAdapter;
    public SimpleSectionAdapter sectionAdapter;

    private TextView emptyText;
    private View progressView;

    private TextView statusText;
    private ImageButton clearButton;

    protected Button cancelButton, selectButton;
    protected LinearLayout emptyLayout;
    protected Toolbar toolbar;
    protected LinearLayout footerLayout;
    protected RelativeLayout hintLayout;
    protected LinearLayout headerLayout;

    private ImageView emptyIconFirst, emptyIconSecond, emptyIconThird;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate :: " + getTag());
        // setStyle must run before the dialog is created, so it is called here rather than in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, Common.getDialogFragmentTheme());
        instance = this;
    }

    @TargetApi(14)
    @Override
    public void onStart() {
        super.onStart();

        // getDialog can return null when the fragment is not shown as a dialog. The window exists
        // by onStart, so sizing it here makes the dialog full-width. ADJUST_PAN pans the window
        // instead of resizing it when the keyboard opens.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before any content is added to the window, so it comes
        // before the view is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_mms_recipient, container, false);

        isShowing = true;
        if (activity == null) {
            activity = HalfPriceAndroidClientActivity.getInstance();
        }

        clearButton = (ImageButton) view.findViewById(R.id.clearButton_IBTN);
        clearButton.setVisibility(View.GONE);

        // TOP NAVIGATION
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.amg_action_back_d);
        setHasOptionsMenu(true);

        // The "stop-dialog" tag chooses the title here, and later the click branch and the
        // empty-state text. An empty or different tag gives the transfer flow.
        if (!TextUtils.isEmpty(getTag()) && getTag().equals("stop-dialog")) {
            toolbar.setTitle(VoopeeApplication.getAppContext().getString(R.string.stop_select_recipients));
        } else {
            toolbar.setTitle(VoopeeApplication.getAppContext().getString(R.string.select_recipients));
        }

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back arrow closes the dialog without choosing anyone.
                        dismiss();
                    }
                }
        );

        // TOP NAVIGATION ends
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
        emptyText = (TextView) view.findViewById(R.id.emptyText);

        hintLayout = (RelativeLayout) view.findViewById(R.id.hintLayout);
        footerLayout = (LinearLayout) view.findViewById(R.id.footerLl);

        hintLayout.setBackgroundResource(2131231631);
        hintLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);

        // Buttons
        selectButton = (Button) view.findViewById(R.id.selectButton);

        cancelButton = (Button) view.findViewById(R.id.cancelButton_BTN);

        selectButton.setText(VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase());
        // Starts disabled. The select branch of onClick reads the first pending selection from
        // ContactSelectionCursorAdapter_.
        selectButton.setEnabled(false);
        cancelButton.setText(R.string.cancel);

        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Buttons ends

        listView = (StickyListHeadersListView) view.findViewById(R.id.listView_SLHLV);
        listView.setOnItemClickListener(this);
        // Stays hidden until updateEmptyState makes it visible.
        listView.setVisibility(View.GONE);
        // The list is in multiple-choice mode, yet onItemClick acts on a single tap and then
        // dismisses.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        listView.setOnStickyHeaderChangedListener(this);
        listView.setOnStickyHeaderOffsetChangedListener(this);
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(true);

        // If the search box is open but empty, a touch on the list collapses it and brings the
        // section headers back with a reload. Any touch clears the search focus. Returning false
        // lets the list handle the touch as usual.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView != null) {
                    if (!searchView.isIconified()) {
                        if (searchView.getQuery().toString().length() == 0) {
                            searchView.setIconified(true);
                            if (sectionAdapter != null) {
                                sectionAdapter.showSections = true;
                                sectionAdapter.reloadContacts();
                            }
                        }
                    }
                    searchView.clearFocus();
                }
                return false;
            }
        });

        progressView = view.findViewById(R.id.progress);
        emptyIconFirst = (ImageView) view.findViewById(R.id.emptyIconFirst);
        emptyIconSecond = (ImageView) view.findViewById(R.id.emptyIconSecond);
        emptyIconThird = (ImageView) view.findViewById(R.id.emptyIconThird);
        statusText = (TextView) view.findViewById(R.id.statusText);

        headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
        headerLayout.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.light_grey4));

        // An existing adapter is kept, for example one built by initAdapters, so its state
        // survives the view being rebuilt.
        if (contactAdapter == null)
            this.contactAdapter = new ContactSelectionCursorAdapter_(HalfPriceAndroidClientActivity.getInstance(), true, new ArrayList<String>());
        // Selection mode is set on every build, including on a reused adapter.
        contactAdapter.selectionMode = true;
        if (sectionAdapter == null)
            sectionAdapter = new SimpleSectionAdapter(HalfPriceAndroidClientActivity.getInstance(), contactAdapter);

        // Runs before setAdapter so the first load already uses the right header mode.
        updateAdapterFilter();

        listView.setAdapter(sectionAdapter);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
            }
        });

        NceAppSettings.execute(new Runnable() {
            public void run() {
                listView.setFastScrollEnabled(true);
            }
        });

        View shadowView = view.findViewById(R.id.headerShadowView);
        if (shadowView != null) shadowView.setVisibility(View.GONE);
        View dividerView = view.findViewById(R.id.headerDividerView);
        if (dividerView != null)
            dividerView.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.light_grey4));
        View hiddenView = view.findViewById(2131297684);
        if (hiddenView != null) hiddenView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Section headers show only when there is no search text, because filtered results form a flat
     * list; reloadContacts runs in both cases. Example: the query "an" sets showSections to false,
     * and an empty query sets it to true.
     */
    public final void updateAdapterFilter() {
        if (sectionAdapter != null) {
            if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
                sectionAdapter.showSections = false;
            } else {
                sectionAdapter.showSections = true;
            }
            sectionAdapter.reloadContacts();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Both the fragment menu and the toolbar menu are cleared before inflating, so repeated
        // calls do not add a second search item.
        menu.clear();

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.search_menu);

        searchMenuItem = toolbar.getMenu().findItem(R.id.menuSearch);

        if (searchMenuItem != null) searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setQueryHint(StringUtils.getString(R.string.search_hint_contact));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // An empty query goes through updateAdapterFilter, which turns the headers
                    // back on and reloads every contact. Any other text goes to the adapter's
                    // filter. Returning false leaves the default handling to the SearchView.
                    if (sectionAdapter != null && sectionAdapter.getFilter() != null) {
                        if (newText.length() == 0) {
                            updateAdapterFilter();
                        } else {
                            sectionAdapter.getFilter().filter(newText);
                        }
                    }
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Clears the pending selections kept through ContactSelectionCursorAdapter_'s static method,
     * so the next dialog starts with nothing chosen.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (contactAdapter != null) {
            ContactSelectionCursorAdapter_.clearPending();
        }
        isShowing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isShowing = false;
        instance = null;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
        // Each item is one string with NUL-separated fields. Field 0 is used as the photo, 1 as a
        // second number, 2 as the display name and 4 as the number to act on.
        String contact = (String) parent.getItemAtPosition(position);

        if (!TextUtils.isEmpty(getTag()) && getTag().equals("stop-dialog")) {

            // When the stop-this-person screen does not exist, the tap only dismisses.
            if (HalfPriceAndroidClientActivity.getInstance().moreManager.stopThisPersonFragment != null) {
                final StopThisPersonFragment mStopThisPersonFragment = HalfPriceAndroidClientActivity.getInstance().moreManager.stopThisPersonFragment;

                String contactNumber = contact.split("\0")[4];
                String profilePhoto = contact.split("\0")[0];
                String contactDisplayName = contact.split("\0")[2];
                String contactNumber2 = contact.split("\0")[1];

                SipManager mSipManager = SipManager.getInstance();
                mSipManager.getHalfPriceService();
                SipManagerState state = HalfPriceService.getSipState();

                boolean isBlocked = false;
                boolean isOnline = NetworkUtils.isConnected
                        (VoopeeApplication.getAppContext());
                // Blocking needs both a network connection and a connected SIP state; otherwise a
                // network message is shown and nothing is stored.
                if (isOnline && Utils.isSipConnected(state)) {
                    isBlocked = true;
                }
                if (isBlocked) {
                    // The number is cleaned as it is stored below, so formatted and unformatted
                    // forms of the same number match.
                    Cursor result = StopThisPersonTable.getStopThisPersonByNumber(StringUtils.cleanNumber(contactNumber));
                    try {

                        // A row that already exists for the cleaned number means it is blocked, so
                        // only a message is shown.
                        if (null != result && result.moveToFirst()) {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.contact_number_already_blocked);
                        } else { // add contact

                            // The service is told first. Then the local table stores the same
                            // cleaned number with status "On", and the blocked list is refreshed.
                            HalfPriceService.blockCaller(new BlockCallerModel(Constants.onStringToInt("On"), StringUtils.cleanNumber(contactNumber)));

                            StopThisPersonTable.addStopThisPerson(profilePhoto, StringUtils.cleanNumber(contactNumber), "On", contactDisplayName, contactNumber2);
                            mStopThisPersonFragment.moreManager.refreshBlockedList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after an exception: the lookup cursor is closed and the
                        // fragment reloads its list in every case.
                        if (result != null) {
                            result.close();
                        }
                        mStopThisPersonFragment.loadStopThisPersons();
                    }
                } else {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.network_unavailable_message_stop_this_person);
                }
            }
        } else {

            // Only entries with packed fields are handled; any other string just closes the
            // dialog.
            if (contact.contains("\0")) {
                String contactNumber = contact.split("\0")[4];

                contact.split("\0");
                Cursor cursor = StopThisPersonTable.getStopThisPersonByNumberAndStatus(StringUtils.cleanNumber(contactNumber), "On");

                boolean isBlocked = false;
                // A transfer is refused when the number is stored with status "On", or when its
                // normalised form equals the user's own number. Example: the user's own number
                // entered with formatting still matches after normalizeNumber.
                if (cursor.getCount() > 0) {
                    isBlocked = true;
                }
                cursor.close();
                if (!isBlocked && StringUtils.normalizeNumber(contactNumber).equals(Common.getInstance().getOwnNumber())) {
                    isBlocked = true;
                }

                if (!isBlocked) {
                    TransferView tView = TransferView.getInstance();
                    String formatted = StringUtils.formatNumber(contactNumber);
                    // The recipient is set only when ContactDetailsManager knows the formatted
                    // number; any other number closes the dialog without a change.
                    if (ContactDetailsManager.hasContact(formatted))
                        tView.setRecipient(ContactDetailsManager.getNumber2(formatted), ContactDetailsManager.getDisplayName2(formatted));
                }
            }
        }

        // Every tap dismisses, whichever branch ran.
        dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view == selectButton) {

            TransferView tView = TransferView.getInstance();
            // Uses only the first pending selection; the pending list must hold at least one item,
            // or get(0) throws.
            String formatted = StringUtils.formatNumber((String) ContactSelectionCursorAdapter_.getPending().get(0));
            if (ContactDetailsManager.hasContact(formatted))
                tView.setRecipient(ContactDetailsManager.getNumber2(formatted), ContactDetailsManager.getDisplayName2(formatted));

            dismiss();
        } else if (view == cancelButton) {
            // dismiss can throw IllegalStateException if it is called after the host has saved its
            // state; the exception is caught and printed.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public final StickyListHeadersListView getListView() {
        return listView;
    }

    /**
     * Hides the status text and the progress view; both may be null before the views exist.
     */
    private void hideEmptyViews() {
        if (statusText != null) statusText.setVisibility(View.GONE);
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    /**
     * Waits 500 ms before checking the row count. If the list is still empty, it shows the empty
     * message for the current flow and hides the three icons; otherwise it hides the empty layout.
     * The progress view is hidden in both cases.
     */
    private void showEmptyStateDelayed() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView.getCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(getTag()) && getTag().equals("stop-dialog")) {
                        emptyText.setText(R.string.empty_stopadd);
                    } else {
                        emptyText.setText(R.string.empty_suggestion);
                    }
                    emptyIconThird.setVisibility(View.GONE);
                    emptyIconSecond.setVisibility(View.GONE);
                    emptyIconFirst.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }

                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    /**
     * Makes the list visible and re-attaches sectionAdapter when the list has no adapter or a
     * different one. It then decides what to show when nothing matches.
     */
    public final void updateEmptyState() {
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
            if (listView.getAdapter() == null || (listView.getAdapter() != null && !listView.getAdapter().equals(sectionAdapter))) {
                listView.setAdapter(sectionAdapter);
            }

            if (sectionAdapter != null && sectionAdapter.getCount() == 0) {
                if (!TextUtils.isEmpty(getTag()) && getTag().equals("stop-dialog")) {
                    // In the stop flow, an empty list with the search collapsed gets the delayed
                    // empty message. With the search open, or with no searchView, statusText is
                    // shown instead of the empty layout.
                    if (searchView != null && searchView.isIconified()) {
                        hideEmptyViews();
                        showEmptyStateDelayed();
                    } else {

                        if (emptyLayout != null)
                            emptyLayout.setVisibility(View.GONE);

                        if (statusText != null)
                            statusText.setVisibility(View.VISIBLE);

                        if (progressView != null)
                            progressView.setVisibility(View.GONE);

                        if (emptyLayout != null)
                            emptyLayout.setVisibility(View.GONE);
                    }
                } else {

                    // In the transfer flow, an empty list always gets the delayed empty check,
                    // whatever the search state.
                    if (emptyLayout != null)
                        emptyLayout.setVisibility(View.GONE);

                    hideEmptyViews();
                    showEmptyStateDelayed();
                }
            } else {
                if (emptyLayout != null)
                    emptyLayout.setVisibility(View.GONE);

                hideEmptyViews();
            }
        }
    }

    /**
     * Replaces both adapters with new ones; onCreateView then reuses them instead of building its
     * own. If SimpleSectionAdapter throws IllegalArgumentException, the error is printed and
     * sectionAdapter keeps its previous value.
     */
    public final void initAdapters() {

        if (activity == null) {
            activity = HalfPriceAndroidClientActivity.getInstance();
        }

        contactAdapter = new ContactSelectionCursorAdapter_(HalfPriceAndroidClientActivity.getInstance(), true, new ArrayList<String>());
        try {
            sectionAdapter = new SimpleSectionAdapter(activity, contactAdapter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(11)
    @Override
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int alpha) {
        // Fades the header that is being pushed up. The alpha argument is the offset in pixels, so
        // opacity is 1 minus the offset divided by the header height. Example: an offset of 20 on
        // a 40 px header gives 0.5. setAlpha needs API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            header.setAlpha(1 - (float) alpha / header.getMeasuredHeight());
    }

    @TargetApi(11)
    @Override
    public final void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // A newly stuck header starts fully opaque, undoing any fade left over from the previous
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            header.setAlpha(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isShowing = true;
    }

    /**
     * No-op; calls to it have no effect.
     */
    private void log(String tag) {
        // logging is disabled
    }
}
