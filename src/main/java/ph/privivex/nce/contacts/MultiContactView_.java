/*
 * Shows the phone's contacts in a RecyclerView with sticky section headers, a fast scroller and
 * two tabs (all contacts and a second list), and switches between the list, a no-results message,
 * per-tab empty panels and a no-permission panel. onCreateView binds the views and wires the
 * adapter, layout manager and listeners; onActivityCreated then picks the filter and tab and
 * either loads contacts through the adapter or shows the permission panel. Tab taps and
 * setSearchText move filterType between its four states and reload or filter the adapter. Much
 * state is static (filterType, the remembered row per tab, the layout manager, isScrolling), so it
 * outlives one fragment instance and is read by the static helpers. onActivityCreated also pushes
 * the summed unread counts to the launcher badge.
 */
package ph.privivex.nce.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import me.leolin.shortcutbadger.ShortcutBadger;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.contacts.adapters.ContactSelectionRecyclerAdapter;
import ph.privivex.nce.contacts.adapters.MyPeopleAdapter;
import ph.privivex.nce.contacts.adapters.NceContactImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RecyclerViewFastScroller;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.tellmyfriends.adapters.SocialMediaManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MultiContactView_ extends OptimizedFragment implements
        View.OnClickListener, StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    /**
     * Static so getListPosition can read it without an instance; set in onCreateView and cleared
     * in onDestroy, so static readers check it for null.
     */
    public static LinearLayoutManager layoutManager;
    private static final String TAG = MultiContactView_.class.getSimpleName();
    protected static HalfPriceAndroidClientActivity activity;
    protected static ContentResolver contentResolver;
    /**
     * True while the list's scroll state is not idle (see scrollListener); while it is set,
     * refreshContactList leaves selectionMode and list focus alone.
     */
    public static boolean isScrolling = false;
    /** Set while the list is being changed elsewhere; reloads then leave the rows as they are. */
    public static boolean isUpdating = false;
    public static boolean ready = true;
    /**
     * Set by refreshContactList: 0 when the current tab's remembered row is 0, otherwise 1.
     */
    static int selectionMode = 0;
    // 0 = all contacts, 1 = Voopee contacts, 2 and 3 = the same lists while searching
    private static int filterType = 0;
    /**
     * Row the first tab scrolls back to when the view is rebuilt; zeroed when the user switches to
     * the second tab.
     */
    private static int lastAllPosition = 0;
    /**
     * Row the second tab scrolls back to when the view is rebuilt; zeroed when the user switches
     * to the first tab.
     */
    private static int lastVoopeePosition = 0;
    private static MyPeopleAdapter peopleAdapter;
    private UserInteractionObserver interactionObserver;
    /**
     * Loading view owned by the activity, looked up by id; onActivityCreated hides it.
     */
    private View loadingView;
    /**
     * Progress overlay inside this fragment's layout: showContactList shows it and hideLoading
     * hides it, and both look it up again when it is null.
     */
    private View progressContainer;
    /**
     * Holds the ButterKnife binding so onDestroyView can release the bound views.
     */
    private Unbinder unbinder;
    @BindView(R.id.blocked_allcontacts_btn)
    Button allContactsBtn;
    @BindView(R.id.go_settings)
    Button goSettingsBtn;
    @BindView(R.id.blocked_voopee_contacts_btn)
    Button voopeeContactsBtn;
    @BindView(R.id.contactsListView)
    public RecyclerView contactsListView;
    @BindView(R.id.iv_option)
    ImageView btn_fb;
    @BindView(R.id.iv_option02)
    ImageView btn_twitter;

    @BindView(R.id.btnAddContacts)
    Button btnAddContact;
    @BindView(R.id.btnAddContact)
    ImageView btnAddVoopeeContact;

    /**
     * Rebuilt in onCreateView and in each loadContacts; refreshContactList attaches it to the
     * list's scrolling and onPause detaches it.
     */
    public FabButtonManager fabManager;

    @BindView(R.id.noContactsPermission)
    LinearLayout noContactPermission;
    @BindView(R.id.fast_scroller)
    RecyclerViewFastScroller fastScroller;
    @BindView(R.id.favDivider)
    View fav_divider;
    @BindView(R.id.noSearchResults)
    TextView noResults;
    @BindView(R.id.noContacts)
    LinearLayout noContacts;
    @BindView(R.id.noVoopeeContacts)
    LinearLayout noVoopeeContacts;
    @BindView(R.id.recyclerContainer)
    RelativeLayout recyclerContainer;
    @BindView(R.id.selectortabs)
    LinearLayout selectortabs;
    /**
     * Interrupted and dropped in onDestroy.
     */
    Thread loaderThread;
    /**
     * Built together with the adapter because the decoration draws headers from that adapter, so
     * the two have to be replaced as a pair.
     */
    StickyHeaderDecoration headerDecoration;

    /**
     * Survives view recreation: onCreateView and loadContacts only build one when it is null, and
     * onDestroy drops it.
     */
    public ContactSelectionRecyclerAdapter adapter;
    private NCEContactListener contactListener;
    private SocialMediaManager socialMediaManager;
    private int scrollCount = 0;
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(getResources().getString(R.string.menu_contacts));
        // Restores the state written by onSaveInstanceState; onActivityCreated can still replace
        // it with the fragment's "filter" argument.
        if (savedInstanceState != null)
            filterType = savedInstanceState.getInt("filter");


        View v = inflater.inflate(R.layout.fragment_imcontacts, container, false);
        unbinder = ButterKnife.bind(this, v);
        activity = HalfPriceAndroidClientActivity.getInstance();
        socialMediaManager = new SocialMediaManager();

        Prefs.save("FastScrollRecyclerView", "MultiContactView_");

        if (activity == null)
            activity = HalfPriceAndroidClientActivity.getInstance();

        // Reusing an existing adapter keeps its loaded rows across view recreation, so a new one
        // is made only on the first creation or after onDestroy.
        if (adapter == null) {
            adapter = new ContactSelectionRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), this);
            headerDecoration = new StickyHeaderDecoration(adapter);
        }

        fabManager = new FabButtonManager();


        allContactsBtn.setSelected(true);
        allContactsBtn.setBackgroundResource(Common.getTabBackground());
        allContactsBtn.setOnClickListener(this);

        voopeeContactsBtn.setSelected(false);
        voopeeContactsBtn.setBackgroundResource(Common.getTabBackground());
        voopeeContactsBtn.setOnClickListener(this);

        loadingView = activity.findViewById(R.id.loadingView);
        progressContainer = v.findViewById(R.id.progressContainer);

        contactsListView.setHasFixedSize(true);
        contactsListView.addItemDecoration(headerDecoration);

        // A fresh layout manager per view, with predictive item animations switched off; it is
        // also published statically for getListPosition and setSelectedPosition's callers.
        layoutManager = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        contactsListView.setLayoutManager(layoutManager);
        contactsListView.setAdapter(adapter);

        // The fast scroller is wired to the list only from Gingerbread on; older devices get it
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            fastScroller.setRecyclerView(contactsListView);
            fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_bubble,
                    R.id.fastscroller_handle);
        } else {
            fastScroller.setVisibility(View.GONE);
        }

        // Main activity views are hidden and the progress overlay shown until refreshContactList
        // or showEmptyState hides it.
        activity.showMainViews(false);
        showContactList();


        // Without a people manager on the activity the view is returned here, before the contact
        // listener, scroll listener, touch listener, tab restore and add-contact buttons are set
        // up.
        if (peopleManager == null) {
            if (activity == null || activity.peopleManager == null)
                return v;
            peopleManager = activity.peopleManager;
        }

        contactListener = new NCEContactListener(activity, peopleManager);
        contactsListView.setOnTouchListener(interactionObserver);

        contactsListView.addOnScrollListener(scrollListener);
        // Records that the user has touched the list; returning false lets the RecyclerView still
        // handle the event, so scrolling keeps working.
        contactsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    touched = true;
                }
                return false;
            }
        });

        // Posted so the tab restore and scroll run after the list has been attached and laid out;
        // only states 0 and 1 are restored here, the search states 2 and 3 keep the tab chosen in
        // onActivityCreated.
        contactsListView.post(new Runnable() {
            @Override
            public void run() {
                if (filterType == 0) {
                    selectAllTab();
                    contactsListView.scrollToPosition(lastAllPosition);

                } else if (filterType == 1) {
                    selectVoopeeTab();
                    contactsListView.scrollToPosition(lastVoopeePosition);
                }
            }
        });


        btnAddContact.setOnClickListener(contactListener);
        btnAddVoopeeContact.setOnClickListener(contactListener);


        return v;
    }

    private final MemorySafeHandler handler = new MemorySafeHandler(this);

    /**
     * Receives the message posted 800 ms after scrolling goes idle and hides the fast scroller
     * unless its bubble is still showing, so the scroller fades out only when the user is not
     * dragging it. It keeps a direct reference to the fragment.
     */
    static class MemorySafeHandler extends Handler {

        private MultiContactView_ owner;

        public MemorySafeHandler(MultiContactView_ handlerOwner) {
            this.owner = handlerOwner;
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MultiContactView_ fragment = owner;
            // The bound views are cleared by onDestroyView, so the scroller and its bubble are
            // checked before use.
            if (fragment.fastScroller != null && fragment.fastScroller.getBubble() != null) {
                if (fragment.fastScroller.getBubble().getVisibility() != View.VISIBLE)
                    fragment.fastScroller.setVisibility(View.GONE);
            }
        }
    }


    protected LayoutInflater inflater;
    protected NceContactImpl nceContact = null;
    protected int state = 0;
    /**
     * Reset to -1 and 0 in onActivityCreated and onDestroy.
     */
    int lastPosition = -1;
    int savedPosition = 0;
    /**
     * Last text passed to setSearchText, empty when no search is active.
     */
    public String searchText = "";

    @Override
    public void onActivityCreated(Bundle savedinstance) {
        super.onActivityCreated(savedinstance);

        // The set-up below runs only once the activity exposes a people manager; until then the
        // fragment keeps the state onCreateView gave it.
        activity = HalfPriceAndroidClientActivity.getInstance();
        if (activity != null) {
            if (activity == null || (activity != null && activity.peopleManager != null)) {

                if (loadingView == null)
                    loadingView = activity.findViewById(R.id.loadingView);

                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                touched = false;
                lastPosition = -1;
                savedPosition = 0;
                peopleManager = activity.peopleManager;
                inflater = LayoutInflater.from(activity);
                contentResolver = activity.getContentResolver();

                // A "filter" argument takes priority over the value restored from saved state, and
                // the chosen value is shared with Common.
                if (getArguments() != null)
                    filterType = getArguments().getInt("filter");
                Common.getInstance().setContactFilter(filterType);

                // States 0 and 2 select the first tab; 1, 3 and any other value select the second.
                if (filterType == 0 || filterType == 2) {
                    selectAllTab();
                } else {
                    selectVoopeeTab();
                }


                // Contacts are loaded only with READ_CONTACTS granted; otherwise progress and
                // empty views are hidden and the permission panel with its settings button is
                // shown.
                if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), android.Manifest.permission.READ_CONTACTS)) {
                    loadContacts();
                    hideNoPermission();
                } else {
                    hideLoading();
                    hideEmptyViews();
                    showNoPermission();
                }

                // The badge is the sum of five counters; for example 2 unread messages, 1 missed
                // call, no SMS, no requests and 3 sign-up notices give 6, which ShortcutBadger
                // puts on the launcher icon.
                int unread = (Common.getInstance().getUnreadMessageCount() + Common.getInstance().getMissedCallCount()
                        + Common.getInstance().getUnreadSmsCount() + Common.getInstance().getPendingRequestCount()
                        + Common.getInstance().getSignUpNotificationCount());
                Common.getInstance().setBadgeCount(unread);
                ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getBadgeCount());


                PeopleManager.updateSignUpNotification(Common.getInstance().getSignUpNotificationCount(), false);
            }
        }
    }

    public static void resetLastAllPosition() {
        lastAllPosition = 0;
    }

    public static void resetLastVoopeePosition() {
        lastVoopeePosition = 0;
    }

    protected PeopleManager peopleManager;

    /**
     * Same effect as resetLastAllPosition; resetVoopeePosition likewise wraps
     * resetLastVoopeePosition.
     */
    public static void resetAllPosition() {
        resetLastAllPosition();
    }

    public static void resetVoopeePosition() {
        resetLastVoopeePosition();
    }

    /** The first row shown of the list, to come back to it. */
    public static int getListPosition() {
        // Falls back to 0, the top row, after onDestroy has cleared the layout manager.
        return layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
    }

    /** The row the tab of the current filter shows first the next time the list is built. */
    public static void setSelectedPosition(int position) {
        // States 1 and 3 share the second tab's slot and every other value writes the first tab's;
        // for example filterType 3 with position 40 sets lastVoopeePosition to 40, read back by
        // onCreateView's posted scroll.
        if (filterType == 1 || filterType == 3) {
            lastVoopeePosition = position;
        } else {
            lastAllPosition = position;
        }
    }

    /**
     * Leaves the no-permission state (the read permission was granted); the reload or filter that
     * follows shows the list or its empty state.
     */
    public void resume() {
        hideNoPermission();
    }

    public void refresh() {
        refreshContactList();
    }

    /**
     * reload and reloadContacts both only call loadContacts.
     */
    public void reload() {
        loadContacts();
    }

    public void reloadContacts() {
        loadContacts();
    }

    /** Narrows the list to the contacts matching the text. */
    public void filter(String text) {
        // Null becomes empty text, which setSearchText treats as the end of a search: it reloads
        // the whole list instead of filtering.
        setSearchText(text == null ? "" : text);
    }

    /** Hides the list and its empty states. */
    public void hideResults() {
        // The no-results message is hidden here as well, since hideEmptyViews leaves it untouched.
        if (noResults != null) noResults.setVisibility(View.GONE);
        hideEmptyViews();
    }

    public static void clearPeopleAdapter() {
        peopleAdapter = null;
    }

    public static int getFilterType() {
        return filterType;
    }

    public static void setFilterType(int filter) {
        filterType = filter;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under "filter" so onCreateView can read the same key back.
        savedInstanceState.putInt("filter", filterType);
    }

    @Override
    public void onPause() {
        // Detaches the FAB scroll handling; refreshContactList attaches it again.
        super.onPause();

        if (fabManager != null) {
            if (contactsListView != null) {
                fabManager.detachScrollListener(contactsListView);
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Only acts while the activity's currentPage is 1: shows the FAB and main views, records
        // this fragment under the fast-scroll key and clears the contacts search text held by
        // Common.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 1) {
            fabManager.showFabButton(TAG, true);

            HalfPriceAndroidClientActivity.getInstance().showMainViews(true);

            HalfPriceAndroidClientActivity.getInstance();
            Prefs.save("FastScrollRecyclerView", "MultiContactView_");


            Common.getInstance().prefs.getString("contacts_search_text", "");
            Common.getInstance().setContactsSearchText("");

            HalfPriceAndroidClientActivity.getInstance().hasBanner = false;

        }
    }

    @Override
    public void onDestroy() {
        // Interrupts the loader thread, resets the per-instance flags and drops the adapter and
        // static layout manager, so the next onCreateView builds new ones and getListPosition
        // returns 0 until then.
        super.onDestroy();
        if (loaderThread != null)
            loaderThread.interrupt();
        loaderThread = null;
        touched = false;
        lastPosition = -1;
        savedPosition = 0;
        loaded = false;
        adapter = null;
        layoutManager = null;
    }

    @Override
    public void onDestroyView() {
        // isScrolling is static, so it is cleared here so that a later view starts in the
        // not-scrolling state.
        isScrolling = false;
        super.onDestroyView();
        // Unbinding clears the ButterKnife fields, which is why many methods below test the bound
        // views for null.
        if (unbinder != null)
            unbinder.unbind();
    }

    boolean loaded = false;


    /**
     * Makes sure the activity, adapter and header decoration exist, replaces the FAB manager,
     * turns off the activity's home-up mode and asks the adapter to reload.
     */
    public void loadContacts() {
        if (activity == null)
            activity = HalfPriceAndroidClientActivity.getInstance();

        if (adapter == null) {
            adapter = new ContactSelectionRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), this);
            headerDecoration = new StickyHeaderDecoration(adapter);
        }

        fabManager = new FabButtonManager();

        HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(false);


        if (adapter != null) {
            refreshAdapter();
        }

    }

    public void refreshAdapter() {
        // runOnUiThread runs the reload at once on the UI thread or queues it from another thread;
        // the adapter field is read when the runnable runs.
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.reloadContacts();
            }
        });
    }


    /**
     * Does nothing while the activity is anchored; otherwise shows the progress overlay and hides
     * the empty panels and list container, leaving the no-results message as it is.
     */
    public void showContactList() {
        if (!activity.isAnchored) {
            if (getView() != null && progressContainer == null)
                progressContainer = getView().findViewById(R.id.progressContainer);

            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            hideEmptyViews();
        }
    }

    private void hideLoading() {
        if (getView() != null && progressContainer == null)
            progressContainer = getView().findViewById(R.id.progressContainer);

        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Only runs while the fragment has a view: hides progress, reattaches the adapter when the
     * list has none or another one, attaches the FAB manager, then shows either the empty state or
     * the list.
     */
    public void refreshContactList() {
        if (getView() != null) {

            hideLoading();
            if (fabManager != null) fabManager.showFabButton(TAG, false);
            if (activity != null) activity.showMainViews(false);

            if (contactsListView != null && (contactsListView.getAdapter() == null ||
                    (adapter != null && contactsListView.getAdapter() != null && !contactsListView.getAdapter().equals(adapter)))) {
                contactsListView.setAdapter(adapter);
            }
            if (contactsListView != null) fabManager.attachScrollListener(contactsListView);

            // Example: filterType 2 with lastAllPosition 0 gives selectionMode 0 and clears list
            // focus now and once more on the next frame via post; a saved row of 15 gives
            // selectionMode 1 and leaves focus alone.
            if (!isScrolling) {
                if ((filterType == 0 || filterType == 2)) {
                    if (lastAllPosition == 0) {
                        selectionMode = 0;
                        if (contactsListView != null) {
                            contactsListView.clearFocus();
                            contactsListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (contactsListView != null) {
                                        contactsListView.clearFocus();
                                    }
                                }
                            });
                        }
                    } else selectionMode = 1;
                } else if (lastVoopeePosition == 0) {
                    selectionMode = 0;
                    if (contactsListView != null) {
                        contactsListView.clearFocus();
                        contactsListView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contactsListView != null) {
                                    contactsListView.clearFocus();
                                }
                            }
                        });
                    }
                } else
                    selectionMode = 1;
            }


            // Zero rows shows the empty state; otherwise the list container is shown and the
            // adapter is asked to load its contact list.
            if (adapter != null && adapter.getItemCount() == 0) {
                showEmptyState();
            } else {

                showRecycler();
                adapter.loadContactList();
            }
        }
    }

    int pendingOp = 0;

    public void hideNoPermission() {
        if (noContactPermission != null) {
            noContactPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every content view and the fast scroller and shows the permission panel; its button
     * opens this app's system settings page.
     */
    public void showNoPermission() {
        noResults.setVisibility(View.GONE);
        noContacts.setVisibility(View.GONE);
        noVoopeeContacts.setVisibility(View.GONE);
        recyclerContainer.setVisibility(View.GONE);
        noContactPermission.setVisibility(View.VISIBLE);
        fastScroller.setVisibility(View.GONE);
        goSettingsBtn.setBackgroundResource(Common.getThemeColorRes());

        goSettingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", HalfPriceAndroidClientActivity.getInstance().getPackageName(), null);
                intent.setData(uri);
                // Started from the activity with request code 777, so the result arrives in the
                // activity's onActivityResult.
                HalfPriceAndroidClientActivity.getInstance().startActivityForResult(intent, 777);
            }
        });

    }

    /**
     * Hides both empty panels and the list container; noResults is handled by the callers.
     */
    private void hideEmptyViews() {
        if (noContacts != null) noContacts.setVisibility(View.GONE);
        if (noVoopeeContacts != null) noVoopeeContacts.setVisibility(View.GONE);
        if (recyclerContainer != null) recyclerContainer.setVisibility(View.GONE);
    }

    /**
     * A non-empty query in the toolbar search view shows the no-results message; otherwise states
     * 0 and 2 show the first tab's empty panel and 1 and 3 the second's, other values leaving the
     * panels as they are. The fast scroller and progress are hidden in every case.
     */
    public void showEmptyState() {
        if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery().toString())) {
            if (noResults != null) noResults.setVisibility(View.VISIBLE);
            if (noContacts != null) noContacts.setVisibility(View.GONE);
            if (noVoopeeContacts != null) noVoopeeContacts.setVisibility(View.GONE);
            if (recyclerContainer != null) recyclerContainer.setVisibility(View.GONE);
        } else {
            if (noResults != null) noResults.setVisibility(View.GONE);
            if (filterType == 0 || filterType == 2) {
                noContacts.setVisibility(View.VISIBLE);
                noVoopeeContacts.setVisibility(View.GONE);
                recyclerContainer.setVisibility(View.GONE);
            } else if (filterType == 1 || filterType == 3) {
                noVoopeeContacts.setVisibility(View.VISIBLE);
                noContacts.setVisibility(View.GONE);
                recyclerContainer.setVisibility(View.GONE);
            }
        }
        if (fastScroller != null) fastScroller.setVisibility(View.GONE);
        hideLoading();
    }

    public void showRecycler() {
        if (noResults != null) noResults.setVisibility(View.GONE);
        if (noContacts != null) noContacts.setVisibility(View.GONE);
        if (noVoopeeContacts != null) noVoopeeContacts.setVisibility(View.GONE);
        if (recyclerContainer != null) recyclerContainer.setVisibility(View.VISIBLE);
        // The fast scroller is made visible only when the first visible row is past 0; at the top
        // it keeps its current visibility.
        if (fastScroller != null && layoutManager != null) {
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            if (firstPosition > 0)
                fastScroller.setVisibility(View.VISIBLE);
        }
        hideLoading();
    }

    /**
     * Set on the first touch of the list; reset in onActivityCreated and onDestroy.
     */
    boolean touched = false;


    /**
     * The selected tab gets white text and the other the theme colour; getContext() needs the
     * fragment attached, so these run only while it is.
     */
    private void selectAllTab() {

        voopeeContactsBtn.setSelected(false);
        allContactsBtn.setSelected(true);
        allContactsBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhiteText));
        voopeeContactsBtn.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));

    }

    private void selectVoopeeTab() {

        allContactsBtn.setSelected(false);
        voopeeContactsBtn.setSelected(true);
        voopeeContactsBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhiteText));
        allContactsBtn.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));

    }

    /**
     * Drives the fast scroller, divider, avatar loading and keyboard from the list's scroll state.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Once scrolling stops, avatar fetching resumes and a message is posted to hide the
            // fast scroller 800 ms later.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Message msg = new Message();
                msg.arg1 = 0;
                handler.sendMessageDelayed(msg, 800);
                isScrolling = false;
                VoopeeApplication.avatarFetcher.setPauseWork(false);
            } else {
                isScrolling = true;
                VoopeeApplication.avatarFetcher.setPauseWork(true);

                // Exactly at the top (row 0 visible with its top at 0) the scroller is hidden and
                // the favourites divider shown; after even one pixel of scrolling row 0's top is
                // negative and the scroller shows instead.
                if (layoutManager != null && layoutManager.findViewByPosition(0) != null && layoutManager.findFirstVisibleItemPosition() == 0 && layoutManager.findViewByPosition(0).getTop() == 0) {
                    fastScroller.setVisibility(View.GONE);
                    fav_divider.setVisibility(View.VISIBLE);
                } else {
                    fastScroller.setVisibility(View.VISIBLE);
                    fav_divider.setVisibility(View.GONE);
                }


                // Hides the soft keyboard while the list is being scrolled.
                Common.getInstance();
                Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // only forward events with vertical movement
            if (dy > 0 || dy < 0) {
                super.onScrolled(recyclerView, dx, dy);
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onStickyHeaderOffsetChanged(StickyListHeadersListView l, final View header, final int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Fades the header as it is pushed up; for example a 48 px header with offset 12 gets
            // alpha 1 - 12/48 = 0.75 and reaches 0 at offset 48.
            float alpha = 1 - (float) offset / header.getMeasuredHeight();
            header.setAlpha(alpha);

        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onStickyHeaderChanged(StickyListHeadersListView l, final View header, int itemPosition, long headerId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A header that has just become sticky is shown fully opaque again.
            header.setAlpha(1);
        }
    }

    /**
     * Stores the text, then either ends or runs a search; without an adapter or Filter nothing
     * more happens.
     */
    public void setSearchText(final String searchText) {
        this.searchText = searchText;
        if (adapter == null) return;
        Filter filter = adapter.getFilter();
        if (filter == null) return;
        // Empty text maps the search states back to tab states (3 to 1, 2 to 0) and reloads the
        // full list; when the list view is gone even empty text goes to the filtering branch.
        if (searchText.length() == 0 && contactsListView != null) {
            if (filterType == 1 || filterType == 3)
                filterType = 1;
            else
                filterType = 0;

            adapter.getItemCount();
            loadContacts();


        } else {
            // Non-empty text maps tab states to search states, for example 1 becomes 3 and 0
            // becomes 2, then hands the text to the adapter's Filter, which filters
            // asynchronously.
            if (filterType == 1 || filterType == 3)
                filterType = 3;
            else
                filterType = 2;
            adapter.getFilter().filter(searchText);

        }

    }

    /**
     * Tab taps need READ_CONTACTS or show the permission panel, and the tapped tab is styled as
     * selected either way; the social buttons need a network connection or show a connection-error
     * snackbar.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(allContactsBtn)) {


            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                    android.Manifest.permission.READ_CONTACTS)) {
                // Acts only when the tab was not already selected: zeroes the other tab's
                // remembered row, then with an empty toolbar query sets state 0 and reloads, or
                // with a query sets state 2 and filters by it; without a search view the state
                // stays unchanged.
                if (!allContactsBtn.isSelected()) {
                    lastVoopeePosition = 0;

                    if (contactsListView != null) contactsListView.clearFocus();
                    Common.getInstance().setContactFilter(0);
                    if (noResults == null || noContacts == null)
                        showContactList();
                    if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null) {
                        if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery().toString())) {
                            filterType = 0;

                            loadContacts();

                        } else if (adapter != null && adapter.getFilter() != null) {
                            filterType = 2;
                            adapter.getFilter().filter(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery());

                        }
                    }
                }
            } else {
                showNoPermission();
            }

            selectAllTab();
        } else if (v.equals(voopeeContactsBtn)) {
            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                    android.Manifest.permission.READ_CONTACTS)) {
                // Second tab, same scheme: zeroes the first tab's remembered row, then state 1 and
                // a reload for an empty query, or state 3 and filtering by the query.
                if (!voopeeContactsBtn.isSelected()) {
                    lastAllPosition = 0;

                    if (contactsListView != null) contactsListView.clearFocus();

                    if (noResults == null || noContacts == null)
                        showContactList();
                    if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null) {
                        if (TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery())) {
                            filterType = 1;
                            loadContacts();
                        } else if (adapter != null && adapter.getFilter() != null) {
                            filterType = 3;
                            adapter.getFilter().filter(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery());

                        }
                    }
                }
            } else {
                showNoPermission();
            }
            selectVoopeeTab();
        } else if (v.equals(btn_fb)) {
            if (NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance()))
                socialMediaManager.shareLink(this);
            else
                SnackBarManager.show(contactsListView, VoopeeApplication.getAppContext().getString(R.string.message_connection_error));
        } else if (v.equals(btn_twitter)) {
            if (NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance()))
                socialMediaManager.authorizeTwitter();
            else
                SnackBarManager.show(contactsListView, VoopeeApplication.getAppContext().getString(R.string.message_connection_error));
        }
    }

    /**
     * Opens the profile for the query through the fragment's people manager when run; that manager
     * has to be set by onCreateView or onActivityCreated before this runs.
     */
    public static class ShowContactProfileRunnable implements Runnable {

        final MultiContactView_ fragment;

        final String query;

        public ShowContactProfileRunnable(MultiContactView_ fragment, final String query) {
            this.fragment = fragment;
            this.query = query;
        }

        @Override
        public void run() {
            fragment.peopleManager.showContactProfile(query);
        }

    }
}
