/*
 * Fragment that shows the conversation list while the host activity is on page 3, switching its
 * RecyclerView between a cursor-backed thread adapter and a filterable search adapter. onResume
 * attaches the right adapter, then either redraws the cached cursor through reloadThreadList or
 * queries again through loadThreads. The loadThreads callback stores the cursor in a static field,
 * rebuilds the search list when a search is open, and calls reloadThreadList to pick the
 * permission, empty or content view. Search text goes through filterListWith, which waits while
 * the search list is rebuilt and resumes from onConversationsLoaded. Selection state lives in the
 * thread adapter's selection map until exitSelectionMode, which deletion also reaches, clears it.
 * Static flags, the cursor and the saved first visible row outlive each instance, so a recreated
 * fragment sees the same queued reloads and filters.
 */
package ph.privivex.nce.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.MaterialAlertDialogManager;
import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.adapters.MessageThreadListRecyclerAdapter;
import ph.privivex.nce.messages.adapters.MessageThreadRecyclerAdapter;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class MessagesThreadView extends OptimizedFragment implements View.OnClickListener, NCEDeleteProcedure.NCEDeleteProcedureListener,
                                    NCEConversationsImpl.ConversationLoaderListener
{

    private static final String logTag = MessagesThreadView.class.getSimpleName();

    /**
     * Set only in onActivityCreated, and only on page 3; nothing in this class clears it, so it
     * can still refer to a fragment that has been destroyed.
     */
    public static MessagesThreadView instance;

    /**
     * onDestroy resets it to false; this class never sets it to true.
     */
    public static boolean isActive = false;

    /**
     * Set by loadThreads when a sync is running while the progress dialog shows; the next page-3
     * resume then runs a forced query and clears it.
     */
    public static boolean pendingReload = false;

    /**
     * When true, onResume takes the query path instead of the plain redraw, and clears it just
     * before calling loadThreads.
     */
    public static boolean isSettingsChanged = false;

    /**
     * Cleared by loadThreads outside selection mode and by its callback inside it; this class only
     * ever clears it.
     */
    public static boolean pendingDelete = false;

    /**
     * Stays true until the first loadThreads result is handled in state 1; while true, onResume
     * always queries and also shows the messages manager's container.
     */
    public static boolean isFirstRun = true;

    /**
     * Asks the next onResume for a fresh query; refreshList and the pendingReload path set it, and
     * onResume clears it once the host is initialized and the manager is in state 1.
     */
    public static boolean shouldQueryThreadList = true;

    /**
     * True from the moment a search-time cursor differs from the conversation loader's cursor
     * until onConversationsLoaded delivers the rebuilt list; filterListWith defers non-empty
     * queries while it is set.
     */
    private static boolean isCursorOutdated = false;
    /**
     * Marks a non-empty query typed while the cursor was outdated; onConversationsLoaded re-runs
     * the filter with the search view's current text and clears it.
     */
    private static boolean pendingFilterQuery = false;

    /**
     * reloadThreadList dismisses a showing progress dialog only while this is set;
     * dismissProgressDialog clears it on the UI thread.
     */
    private static boolean hasPendingDialogCancel = false;

    /**
     * Show-all setting as of the last page-3 resume, stored as value > 0; it is compared with the
     * current value only in log output.
     */
    private static boolean prevSettingsShowAll = false;

    /**
     * Set by onDestroy so the first filterListWith call afterwards returns without filtering,
     * consuming the flag.
     */
    private static boolean skipNextFilter = false;

    /**
     * Latest cursor handed back by loadConversationThreads; being static, adapters built by a
     * later instance start from it, and it is null before any load.
     */
    private static Cursor conversationCursor;

    private FrameLayout contentFrame;

    private LinearLayout permissionLayout;

    private LinearLayout noMessagesLayout;

    private Button settingsButton;

    private Button actionButton;

    private LinearLayout loadingLayout;

    /**
     * Package-private so HideListViewsRunnable can hide it; null until onCreateView runs on page
     * 3.
     */
    TextView statusText;

    /**
     * Shared by the scroll listener and the empty-list checks; onDestroy nulls it so the next
     * onCreateView attaches a new one.
     */
    private LinearLayoutManager layoutManager;

    /**
     * onPause dismisses it if showing when the fragment is being removed outside an incoming call.
     */
    private Dialog pauseDialog;

    /**
     * Timeout for a group mute request; the response handler or onFinish, whichever runs first,
     * cancels and nulls it, so the other one sees null.
     */
    private CountDownTimer muteTimer;

    private FabButtonManager fabButtonManager;

    private ToolbarManager toolbarManager;

    private AvatarManager avatarManager;

    protected TextView emptyTextView;

    protected LinearLayout emptyLayout;

    protected ImageView emptyImage;

    /**
     * Holds either threadListAdapter or searchResultsAdapter; every swap first checks equals so an
     * adapter already attached is not set again and rebound.
     */
    protected RecyclerView recyclerView;

    /**
     * Cursor-backed list that also holds the selection state (selectionMap, selectedAddresses,
     * unreadCounts); onDestroy drops it and several methods rebuild it from conversationCursor.
     */
    protected MessageThreadListRecyclerAdapter threadListAdapter;
    /**
     * Filters the static threadList; attached while the search view is expanded.
     */
    protected MessageThreadRecyclerAdapter searchResultsAdapter;

    /**
     * Adapter position of the first visible row, saved by openThread before it leaves the list and
     * zeroed by resetSelection.
     */
    private static int firstVisiblePosition;

    /**
     * Pixel top of that row when saved, or 0 when its view could not be found.
     */
    private static int firstVisibleOffset;

    /**
     * Taken when loadThreads starts a query; onConversationsLoaded logs the time elapsed since.
     */
    long loadStartTime;

    /**
     * The scroll listener clears it the first time a downward scroll hides the FAB outright; only
     * resetToolbarShown sets it back.
     */
    private static boolean isToolbarShown = true;

    /**
     * Created by startRoomRequest; loadThreads and reloadThreadList check whether it is showing,
     * and dismissProgressDialog closes it.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
    }

    /**
     * Holds the toggled thread when exactly one thread is selected after a toggle, and null
     * otherwise.
     */
    public MessageThread selectedThread;

    /**
     * Set after each loadThreads result; lets reloadThreadList treat an empty adapter as truly
     * empty once, instead of querying again in a loop.
     */
    public boolean isHardReloadDone = false;

    public boolean isSelecting = false;

    /**
     * Raised by selection, delete and exit actions and lowered by loadThreads; no code in this
     * class branches on it.
     */
    private boolean needsReload = false;

    /**
     * Item count of threadListAdapter after the last reloadThreadList; it only appears in log
     * output.
     */
    private int prevCount = 0;

    /**
     * Row count of the last loaded cursor, 0 for a null cursor; it only appears in log output.
     */
    private int lastCount = 0;

    public String query = "";

    /**
     * Conversation list delivered by onConversationsLoaded and filtered by searchResultsAdapter;
     * created empty on the first onCreateView and reused by later instances.
     */
    private static List<MessageThread> threadList;

    private long lastTimestamp = 0L;

    private boolean pendingLoad = false;

    /**
     * Raised around view setup, pending-search replay, removal and selection exit, and lowered by
     * filterListWith and reloadThreadList; in this class it is only read for logging.
     */
    public boolean isFilterSuppressed = false;

    /**
     * Sends every text change straight to filterListWith, so each keystroke filters; the before
     * and after callbacks do nothing.
     */
    TextWatcher searchTextWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            Log.v(logTag, "onTextChanged:: " + s);
            filterListWith(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Last visible adapter position seen by the scroll listener; it is compared with the layout's
     * last visible and last fully visible rows to decide when the FAB hides.
     */
    private int lastVisblePos = 0;

    protected ContentResolver contentResolver = VoopeeApplication.getAppContext().getContentResolver();

    /**
     * Returns null before the first onCreateView, or after onConversationsLoaded has delivered
     * null.
     */
    public static List<MessageThread> getThreadList()
    {
        return threadList;
    }

    /** Drops the search query queued for the page. */
    public static void clearSearch()
    {
        Common.getInstance().setPendingSearchQuery("");
    }

    /** The page opens at its top again. */
    public static void resetSelection()
    {
        resetFirstVisiblePosition();
        resetFirstVisibleOffset();
    }

    /** The next resume queries the conversations again. */
    public static void refreshList()
    {
        shouldQueryThreadList = true;
    }

    public static void resetToolbarShown()
    {
        isToolbarShown = true;
    }

    public static void resetFirstVisiblePosition()
    {
        firstVisiblePosition = 0;
    }

    public static void resetFirstVisibleOffset()
    {
        firstVisibleOffset = 0;
    }

    /**
     * Builds the list only when the host's currentPage is 3; on any other page it returns null and
     * leaves every view field and manager unset, so later code reads them after null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
            rootView = inflater.inflate(R.layout.message_thread_view, container, false);
            // Raised during setup and lowered again once both adapters exist.
            isFilterSuppressed = true;
            contentFrame = rootView.findViewById(R.id.content_layout);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            noMessagesLayout = rootView.findViewById(R.id.no_messages_layout);
            actionButton = rootView.findViewById(R.id.button_action);
            permissionLayout = rootView.findViewById(R.id.permission_layout);
            settingsButton = rootView.findViewById(R.id.button_settings);
            emptyLayout = rootView.findViewById(R.id.empty_layout);
            emptyTextView = rootView.findViewById(R.id.empty_message);
            emptyImage = rootView.findViewById(R.id.empty_image);
            loadingLayout = rootView.findViewById(R.id.loading_layout);
            statusText = rootView.findViewById(R.id.settings_version_text);
            // The RecyclerView's own size does not depend on its items, so adapter updates skip
            // measuring it again.
            recyclerView.setHasFixedSize(true);

            // A layout manager is created and attached whenever the new view has none. onDestroy
            // nulls it, so the next view gets a fresh one.
            if(layoutManager == null || recyclerView.getLayoutManager() == null) {
                layoutManager = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
                recyclerView.setLayoutManager(layoutManager);
            }



            // Starts from the static cursor of the last load, which can come from an earlier
            // instance or be null before any load.
            threadListAdapter = new MessageThreadListRecyclerAdapter(getActivity(), conversationCursor, this);

            threadListAdapter.setSelectionMode(false);

            // Created only once; later instances share the same static list, so the search adapter
            // starts from the last delivered conversations.
            if(threadList == null)
                threadList = new ArrayList<>();

            searchResultsAdapter  = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(), threadList, this);
            searchResultsAdapter.setSelectMode(false);

            isFilterSuppressed = false;

            // Each scroll first moves the FAB by the banner height while a banner is shown and not
            // clicked, or by 0 otherwise; it then hides the toolbar on downward scrolls and shows
            // it on upward ones.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // Without braces, the first else belongs to the banner test and the second to
                    // dy > 0, so positive dy moves the FAB up, zero or negative dy moves it down,
                    // and a null bannerView skips both.
                    if(HalfPriceAndroidClientActivity.getInstance().bannerView != null)
                        if(dy > 0)
                            if(HalfPriceAndroidClientActivity.getInstance().bannerView.isShown() && !HalfPriceAndroidClientActivity.getInstance().getMyRunnable().getIsBannerClicked())
                                MessagesThreadView.this.fabButtonManager.setMoveFabUpAnimator(HalfPriceAndroidClientActivity.getInstance().bannerView.getHeight());
                            else
                                MessagesThreadView.this.fabButtonManager.setMoveFabUpAnimator(0);
                        else
                        if(HalfPriceAndroidClientActivity.getInstance().bannerView.isShown() && !HalfPriceAndroidClientActivity.getInstance().getMyRunnable().getIsBannerClicked())
                            MessagesThreadView.this.fabButtonManager.setMoveFabDownAnimator(HalfPriceAndroidClientActivity.getInstance().bannerView.getHeight());
                        else
                            MessagesThreadView.this.fabButtonManager.setMoveFabDownAnimator(0);

                    if (dy > 0) {

                        if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
                            HalfPriceAndroidClientActivity.getInstance().hideToolbar(0);

                            final boolean hasBanner = HalfPriceAndroidClientActivity.getInstance().bannerView != null &&
                                    HalfPriceAndroidClientActivity.getInstance().bannerView.isShown() && !HalfPriceAndroidClientActivity.getInstance().getMyRunnable().getIsBannerClicked();

                            if (!MessagesThreadView.this.isSelecting)
                            {
                                // Example: saved position 5 with rows 0 to 5 visible but only 0 to
                                // 4 fully visible scales the FAB out and keeps 5; saved 3 with row
                                // 7 the last visible hides the FAB at once and marks the toolbar
                                // hidden, but only while isToolbarShown is still true.
                                if (lastVisblePos != layoutManager.findLastCompletelyVisibleItemPosition())
                                {
                                    if (lastVisblePos == layoutManager.findLastVisibleItemPosition())
                                    {
                                        lastVisblePos = layoutManager.findLastVisibleItemPosition();
                                        fabButtonManager.setScalingAnimation(FabButtonManager.SCALE_HIDE, true, hasBanner);
                                    } else
                                    if (lastVisblePos > 0 && isToolbarShown)
                                    {
                                        isToolbarShown = false;
                                        MessagesThreadView.this.fabButtonManager.hideFabNow();
                                    }
                                }

                                // Refreshes the saved position whenever the last row is not fully
                                // shown, so the next scroll compares against the current rows.
                                if (lastVisblePos != layoutManager.findLastCompletelyVisibleItemPosition())
                                {
                                    lastVisblePos = layoutManager.findLastVisibleItemPosition();

                                }
                            }

                        }
                    }
                    else
                    {
                        // A dy of 0, as reported after a layout pass with no movement, does not
                        // bring the toolbar back.
                        if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && dy != 0)
                        {
                            HalfPriceAndroidClientActivity.getInstance().showToolbar(0);
                        }
                    }

                }
            });
            if(HalfPriceAndroidClientActivity.getInstance() != null) {
                // The host treats the list as not ready until reloadThreadList finishes outside
                // selection mode.
                HalfPriceAndroidClientActivity.getInstance().setListReady(false);
            }
            isSelecting = false;
            fabButtonManager = new FabButtonManager();
            toolbarManager = new ToolbarManager();
            avatarManager = new AvatarManager();

            // Added here and removed in onDestroyView, so each view created on page 3 registers
            // once.
            RecipientCache.getInstance().listeners.add(this);
            // Plain assignment, so this fragment replaces any earlier one as the conversation
            // loader's only listener.
            NCEConversationsImpl.getInstance().listener = this;
            InputMethodManager imm = (InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Closes any open soft keyboard, using the new root view's window token.
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {
            // Published only on page 3, the same condition under which onCreateView built the
            // views.
            instance = this;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();




        // onCreateView creates the FAB manager only on page 3, so it can still be null here.
        if (fabButtonManager == null)
        {
            fabButtonManager = new FabButtonManager();
        }

        // Every load and redraw in this class requires state 1; openThread moves it to 2, and each
        // resume sets it back.
        HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 1;

        if(HalfPriceAndroidClientActivity.getInstance().currentPage == 3) {

            if (!isSelecting)
            {
                HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.menu_messages));

                // While the host is finishing, the FAB is shown again and the options menu is
                // rebuilt.
                if (HalfPriceAndroidClientActivity.getInstance().finishing)
                {
                    fabButtonManager.showFabButton(logTag, true);

                    HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                }

                HalfPriceAndroidClientActivity.getInstance().resetToolbar();

            }
            else
            {
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
            }

            // State was just set to 1 above, so this test holds whenever the page is 3.
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3 &&
                    (HalfPriceAndroidClientActivity.getInstance().currentPage != 3 || HalfPriceAndroidClientActivity.getInstance().messagesManager == null ||
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1))
            {
                HalfPriceAndroidClientActivity.getInstance().onMessagesPageShown();
                // the compose button opens the composer from the list, however the page was reached
                fabButtonManager.setupMessagesFab();

                // A search queued through Common is written into the search view and submitted,
                // then cleared; if the search view does not exist yet, it stays queued for a later
                // resume.
                if (!TextUtils.isEmpty(Common.getInstance().getPendingSearchQuery()))
                {
                    isFilterSuppressed = true;

                    if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null)
                    {
                        Log.v(logTag, "onResume " + Common.getInstance().getPendingSearchQuery());

                        HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.setQuery(Common.getInstance().getPendingSearchQuery(), true);

                        Common.getInstance().setPendingSearchQuery("");
                    }
                }

                // Attaches whichever adapter matches the search view's expanded state before any
                // load, so results land in the list that is visible.
                if (isSearchActive())
                {
                    if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(searchResultsAdapter)))
                    {
                        recyclerView.setAdapter(searchResultsAdapter);
                    }
                }
                else
                {
                    if (recyclerView != null && (recyclerView.getAdapter() == null ||
                            !recyclerView.getAdapter().equals(threadListAdapter)))
                    {
                        recyclerView.setAdapter(threadListAdapter);
                    }
                }

                if (recyclerView != null)
                {
                    // Paired with the detach in onPause, so the listener is attached only while
                    // resumed.
                    fabButtonManager.attachScrollListener(recyclerView);
                }
                Log.v(logTag, "isFirstRun:: " + isFirstRun);
                Log.v(logTag, "isSettingsChanged:: " + isSettingsChanged);
                Log.v(logTag, "shouldQueryThreadList:: " + shouldQueryThreadList);
                // With no first run, no query request and no settings change, only the cached
                // cursor is redrawn; any of the three starts a new query.
                if (!isFirstRun && !shouldQueryThreadList && !isSettingsChanged)
                {
                    reloadThreadList();
                }
                else
                {
                    if (HalfPriceAndroidClientActivity.isInitialized && HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 && HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1)
                    {
                        // Only on the first run does the messages manager's container come up, and
                        // showThreadListView hides it again once a result arrives.
                        if(isFirstRun)
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.showContainer();

                        // Cleared only when the host is initialized and the manager is in state 1;
                        // otherwise the request stays for the next resume.
                        shouldQueryThreadList = false;
                    }
                    hideEmptyViews();
                    Log.v(logTag, "prevSettingsShowAll:: " + prevSettingsShowAll);
                    Log.v(logTag, "NceAppSettings.Messaging.getShowAllValue(VoopeeApplication.getContext()):: " + NceAppSettings.Messaging.getShowAllValue());
                    Log.v(logTag, "NceAppSettings.Messaging.getShowAllValue(VoopeeApplication.getContext()) > 0:: " + (NceAppSettings.Messaging.getShowAllValue() > 0));
                    Log.v(logTag, "prev != current:: " + (prevSettingsShowAll != (NceAppSettings.Messaging.getShowAllValue() > 0)));
                    isSettingsChanged = false;
                    loadThreads();
                }

                // A reload that loadThreads postponed during a sync runs here as a second query,
                // after any query started above.
                if (pendingReload)
                {
                    shouldQueryThreadList = true;
                    hideEmptyViews();
                    MessagesThreadView.this.loadThreads();
                    pendingReload = false;
                }

                // Stored as a boolean so the next resume can log whether the show-all setting
                // flipped.
                prevSettingsShowAll = (NceAppSettings.Messaging.getShowAllValue() > 0)?true:false;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Drops the search view's click listener while the page is paused.
        if (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null)
        {
            HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.setOnSearchClickListener(null);
        }

        if(fabButtonManager != null  && recyclerView != null)
        {
            fabButtonManager.detachScrollListener(recyclerView);
        }

        // Runs only when the fragment is being removed and the SIP service exists in a state other
        // than INCOMING; during an incoming call the pause dialog is left as it is.
        if (isRemoving() &&
                SipManager.getInstance().getHalfPriceService() != null
                && !SipManager.getInstance().getHalfPriceService().getSipState().equals(SipManagerState.INCOMING))
        {
            isFilterSuppressed = true;
            if (pauseDialog != null && pauseDialog.isShowing())
            {
                pauseDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Dismissal is posted to the UI thread, so it runs after this method returns.
        dismissProgressDialog();

        MessagesThreadView.isActive = false;

        // Empties the selection collections before the adapter reference is dropped, so anything
        // still holding that adapter sees no selection.
        if(threadListAdapter != null && threadListAdapter.selectionMap != null) {
            threadListAdapter.selectedAddresses.clear();
            threadListAdapter.selectionMap.clear();
        }


        if(threadListAdapter != null)
            threadListAdapter = null;

        // The first filterListWith call after this point is swallowed without filtering.
        skipNextFilter = true;

        // Nulling it makes the next onCreateView create and attach a new layout manager.
        if(layoutManager != null)
            layoutManager = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Undoes the registration made in onCreateView.
        RecipientCache.getInstance().listeners.remove(this);
    }

    @Override
    public void onClick(View v)
    {

    }

    /**
     * On page 3 only: the first call enters selection mode, and every call toggles the thread,
     * retitles the toolbar with the selection count and leaves the FAB hidden.
     */
    public final void toggleThreadSelection(MessageThread thread)
    {
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 3)
        {
            if (!isSelecting)
            {
                // Entering selection mode rebuilds the menu, retitles the toolbar, clears the
                // selected addresses and tells the host selection has started.
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                isSelecting = true;
                HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.select_items));

                threadListAdapter.selectedAddresses.clear();

                HalfPriceAndroidClientActivity.getInstance().onSelectionStarted();


                if (threadListAdapter == null)
                {
                    threadListAdapter = new MessageThreadListRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                            conversationCursor, MessagesThreadView.this);
                }

                if (searchResultsAdapter == null)
                {
                    searchResultsAdapter = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                            threadList, MessagesThreadView.this);
                }

                // Both adapters switch to selection mode, so whichever one is attached draws
                // checkable rows.
                searchResultsAdapter.setSelectMode(true);
                threadListAdapter.setSelectionMode(true);

                needsReload = true;

                if (isSearchActive())
                {
                    if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(searchResultsAdapter)))
                    {
                        recyclerView.setAdapter(searchResultsAdapter);
                    }
                }
                else
                {
                    if (recyclerView != null && (recyclerView.getAdapter() == null ||
                            !recyclerView.getAdapter().equals(threadListAdapter)))
                    {
                        recyclerView.setAdapter(threadListAdapter);
                    }
                }

                if(recyclerView != null)
                    recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                if (NceAppSettings.Notifications.isBannerEnabled() && HalfPriceAndroidClientActivity.getInstance().bannerView != null)
                    HalfPriceAndroidClientActivity.getInstance().bannerView.setEnabled(false);

                Common.getInstance().clearActiveConvo(HalfPriceAndroidClientActivity.getInstance());
            }

            if (threadListAdapter != null)
            {
                needsReload = true;
                // Groups are keyed by groupId and one-to-one threads by address, the same keys
                // selectAllThreads checks.
                threadListAdapter.toggleSelection(thread.isGroup,
                        thread.isGroup ? thread.groupId : thread.address);

                // With exactly one selected, that thread is kept in selectedThread; with any other
                // count, selectedThread is null.
                if (getThreadCount() == 1)
                {
                    selectedThread = thread;
                    fabButtonManager.hideFabNow();
                }
                else
                {
                    fabButtonManager.showFabButton(logTag, false);

                    selectedThread = null;
                }
            }

            HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

            // Example: three selected formats conversations_selected with 3; zero falls back to
            // select_items.
            int selected = threadListAdapter.selectionMap.size();
            String title;

            if (selected == 0)
            {
                title = StringUtils.getString(R.string.select_items);
            }
            else
            {
                title = String.format(StringUtils.getString(R.string.conversations_selected), selected);
            }

            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(title);

            // Runs after either branch above, so the FAB ends hidden whatever the count.
            fabButtonManager.hideFabNow();
            if(recyclerView != null)
                fabButtonManager.detachScrollListener(recyclerView);

            threadListAdapter.notifyDataSetChanged();
        }
    }

    public final MessageThread getSelectedThread() {
        return selectedThread;}



    public final MessageThreadListRecyclerAdapter getThreadListAdapter() {
        return threadListAdapter;
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public final void openThread(final MessageThread thread)
    {

        // The FAB hides right away; everything else runs 150 ms later on the RecyclerView's
        // handler.
        if(recyclerView != null) fabButtonManager.hideFabNow();

        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // In selection mode a tap toggles the thread rather than opening it.
                if (isSelecting)
                {
                    int selected = getThreadCount();

                    // The menu is rebuilt before the toggle when two or fewer were selected, and
                    // again after it.
                    if(selected <= 2){
                        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
                    }

                    String title;

                    if (threadListAdapter != null)
                    {
                        needsReload = true;
                        threadListAdapter.toggleSelection(thread.isGroup,
                                thread.isGroup ? thread.groupId : thread.address);

                        selected = threadListAdapter.selectionMap.size();

                        if (selected == 0)
                        {
                            title = StringUtils.getString(R.string.select_items);
                        } else
                        {
                            title = String.format(StringUtils.getString(R.string.conversations_selected), selected);
                        }

                        HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(title);

                        // Example: 5 selected out of 5 adapter items sets allSelected to true; 4
                        // out of 5 sets it to false.
                        toolbarManager.allSelected = (selected == threadListAdapter.getItemCount());

                        Log.v(logTag, "deleteall: " + toolbarManager.allSelected);

                        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

                        threadListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    SMSDetailsView.goToGroupDetails = true;

                    try{
                        final MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;

                        Log.v(logTag, "isToolbarShown::" + isToolbarShown);

                        // Saves the first visible row and its top offset into the static fields
                        // shared with resetSelection before the list is replaced by the thread
                        // details.
                        final LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                        if (manager != null)
                        {
                            firstVisiblePosition = manager.findFirstVisibleItemPosition();
                            View firstVisibleView = manager.findViewByPosition(firstVisiblePosition);
                            firstVisibleOffset = (firstVisibleView != null) ? firstVisibleView.getTop() : 0;
                        }
                        final String addr = thread.address;
                        final boolean isGroup = thread.isGroup;
                        Common.getInstance().setGroupConversation(isGroup);
                        // Leaving state 1 stops loadThreads, reloadThreadList and
                        // onConversationsLoaded from acting until a resume sets the state back.
                        messagesManager.state = 2;
                        messagesManager.showSmsDetails();
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(thread, false);
                        Common.getInstance().clearActiveConvo(HalfPriceAndroidClientActivity.getInstance());
                        // Only one-to-one threads reset the draft flag; groups keep it as it was.
                        if (!isGroup)
                            SMSDetailsView.hasCreatedDraft = false;



                    }catch (Exception e){

                    }





                }
            }
        }, 150);
    }

    @Override
    public final void onConversationsLoaded(List<MessageThread> threadList)
    {
        // Stored even when nothing below runs, so a later search filters the newest list.
        MessagesThreadView.threadList = threadList;

        isCursorOutdated = false;

        // The list is applied only while a search is open on page 3 with the manager in state 1.
        if(isSearchActive() && HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 &&
                HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1)
        {
            Log.v(logTag, "time for loading threadlist:: " + (System.currentTimeMillis() - loadStartTime));

            showThreadListView();

            if (searchResultsAdapter != null)
            {
                searchResultsAdapter.threads = threadList;

                if(!isSearchActive())
                {
                    searchResultsAdapter.threads = threadList;


                }
                else
                {
                    // A filter postponed while the cursor was outdated now runs on the new list,
                    // using the search view's current text.
                    if(pendingFilterQuery)
                    {
                        if(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null && HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery() != null)
                            filterListWith(HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.getQuery().toString());

                        pendingFilterQuery = false;
                    }
                    else{
                        // With the search still open, reloadThreadList only reveals the content
                        // frame and hides the manager's container.
                        reloadThreadList();
                    }
                }
            }
        }


    }

    /**
     * Called by the delete procedure when it finishes; focus returns to the list and selection
     * mode ends, which also starts a new query.
     */
    @Override
    public final void onDeleteCompleted()
    {
        recyclerView.requestFocus();

        exitSelectionMode();
    }

    /**
     * Swaps the loading layout for the list, and does nothing until both views exist; it touches
     * views directly, so it belongs on the UI thread.
     */
    private void showThreadListView()
    {
        if (loadingLayout != null && recyclerView != null)
        {
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);

            HalfPriceAndroidClientActivity.getInstance().messagesManager.hideContainer();
        }
    }

    /**
     * Posted through runOnUiThread so callers on any thread can use it; the list becomes visible
     * only when statusText exists.
     */
    public final void hideStatusText()
    {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (statusText != null)
                {
                    statusText.setVisibility(View.GONE);

                    recyclerView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * A search counts as active only while the search view exists and is expanded, that is, not
     * iconified.
     */
    public static boolean isSearchActive()
    {
        return (HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView != null &&
                !HalfPriceAndroidClientActivity.getInstance().toolbarManager.searchView.isIconified());
    }

    /**
     * Replaces the list with the permission layout and wires its button to this app's system
     * details screen.
     */
    private void showPermissionDenied()
    {

        HalfPriceAndroidClientActivity.getInstance().messagesManager.hideContainer();



        contentFrame.setVisibility(View.VISIBLE);

        emptyLayout.setVisibility(View.GONE);
        noMessagesLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);


        settingsButton.setBackgroundResource(Common.getButtonBackground());
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package scheme with this app's package name opens the details screen of this
                // app.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                getActivity().startActivityForResult(intent, 777);
            }
        });
    }

    /**
     * Counts selected threads, not loaded ones: the size of the adapter's selection map, or 0
     * without an adapter or map.
     */
    public final int getThreadCount()
    {
        if(threadListAdapter != null && threadListAdapter.selectionMap != null)
            return threadListAdapter.selectionMap.size();

        return 0;
    }

    /**
     * Does nothing when nothing is selected; otherwise it runs the delete procedure over the
     * selection map with this fragment as listener, so onDeleteCompleted ends selection mode.
     */
    public final void deleteSelectedThreads()
    {
        if(threadListAdapter != null && threadListAdapter.selectionMap.size() > 0){
            needsReload = true;
            hideEmptyViews();
            NCEDeleteProcedure delProc = new NCEDeleteProcedure(HalfPriceAndroidClientActivity.getInstance(), threadListAdapter.selectionMap.size(),
                    threadListAdapter.selectionMap);
            delProc.listener = this;
            delProc.execute(threadListAdapter.selectionMap);


        }


    }

    /**
     * Leaves selection mode: updates the unread badge, clears all selection state, restores title,
     * FAB and banner, and queries the threads again.
     */
    public final void exitSelectionMode()
    {
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        if(threadListAdapter != null){
            isSelecting = false;
            isFilterSuppressed = true;

            Log.v(logTag, "unread messages total count :: " + Common.getInstance().getUnreadCount());
            Log.v(logTag, "unread messages deleted count :: " + threadListAdapter.getUnreadTotal());

            // Example: 10 unread in total with an adapter unread total of 4 sets the badge to 6.
            MessagesManager.updateBadge(Common.getInstance().getUnreadCount() - threadListAdapter.getUnreadTotal());

            // The unread counts are cleared only after the badge above has read the adapter's
            // unread total.
            threadListAdapter.unreadCounts.clear();

            threadListAdapter.selectedAddresses.clear();
            threadListAdapter.selectionMap.clear();

            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.menu_messages));

            fabButtonManager.setupMessagesFab();

            // Marks the list not ready; reloadThreadList sets it ready again once the new query
            // has been drawn.
            HalfPriceAndroidClientActivity.getInstance().setListReady(false);

            HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

            if (NceAppSettings.Notifications.isBannerEnabled() && HalfPriceAndroidClientActivity.getInstance().bannerView != null)
                HalfPriceAndroidClientActivity.getInstance().bannerView.setEnabled(true);

            if (threadListAdapter == null)
            {
                threadListAdapter = new MessageThreadListRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                        conversationCursor, MessagesThreadView.this);
            }

            if (searchResultsAdapter == null)
            {
                searchResultsAdapter = new MessageThreadRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                        threadList, MessagesThreadView.this);
            }

            threadListAdapter.setSelectionMode(false);

            searchResultsAdapter.setSelectMode(false);


            needsReload = true;
            hideEmptyViews();
            loadThreads();
            // Reattaches the listener detached by the selection methods.
            fabButtonManager.attachScrollListener(recyclerView);
        }
    }

    /**
     * Closes the progress dialog on the UI thread, skipping dismiss while the activity that owns
     * its window is finishing or, from API 17, destroyed.
     */
    private void dismissProgressDialog()
    {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hasPendingDialogCancel = false;

                if (progressDialog != null && progressDialog.isShowing())
                {

                    // A dialog's context wraps the context it was shown with, so the base context
                    // tells which activity owns its window.
                    Context baseContext = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
                    if (!(baseContext instanceof Activity)) {
                        progressDialog.dismiss();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if(!((Activity) baseContext).isFinishing() && !((Activity) baseContext).isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        if(!((Activity) baseContext).isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a mute or unmute choice for a thread: threads with an empty groupId go through the
     * message service and the dialog closes after 500 ms; group threads send a room settings
     * update and wait up to 30 seconds for the reply.
     */
    public final void startRoomRequest(MessageThread thread, String action)
    {
        // Without an active network only the no-connection dialog shows; an exception thrown while
        // showing it is printed.
        if (NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext()) == null)
        {
            try
            {
                MaterialAlertDialogManager.showNoConnectionDialog(HalfPriceAndroidClientActivity.getInstance());
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return;
        }

        // On mobile data the SIP state must also be registered, otherwise a not-ready dialog shows
        // and nothing is sent.
        if (NetworkUtils.isMobileData(VoopeeApplication.getAppContext()))
        {
            if (!Utils.isRegistered(SipManager.getInstance().getHalfPriceService().getSipState()))
            {
                MaterialAlertDialogManager.showSipNotReadyDialog(HalfPriceAndroidClientActivity.getInstance());

                return;
            }
        }


        final String groupId = thread.groupId;
        String addr = thread.address;
        int msgType = thread.roomType;

        final MessageThread finalThread = thread;

            // Indeterminate and not cancelable, so only the delayed dismiss, the timeout or the
            // response below closes it.
            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                    StringUtils.getString(R.string.loading), true, false);
        if(TextUtils.isEmpty(groupId)) {
            // Example: action "0" passes false (unmute); "1" or any other value passes true
            // (mute).
            if(action.equals("0")) {
                NCEMessageServiceImpl.getInstance().setConversationMuted(StringUtils.normalizeNumber(addr), null, false);
            } else {
                NCEMessageServiceImpl.getInstance().setConversationMuted(StringUtils.normalizeNumber(addr), null, true);
            }
            // new Handler() binds to the calling thread's Looper, so this method has to be called
            // on a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 500);
            return;
        }
        // 30000 ms in total with 1000 ms ticks; each tick only logs whole seconds left, so 12500
        // ms left logs 12.
        muteTimer = new CountDownTimer((30 * 1000), 1000)
        {
            @Override
            public final void onTick(long millisUntilFinished)
            {
                Log.v("halfp_mute_room", "mute onTick   --->  " + (millisUntilFinished / (1000)));
            }

            @Override
            public final void onFinish()
            {
                // Timeout path: clears the timer, closes the dialog, removes this group's pending
                // room transaction and shows the backend error.
                if (muteTimer != null)
                {
                    muteTimer.cancel();
                    muteTimer = null;
                }

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                if (SipManager.getInstance() != null && HalfPriceService.localProfile != null)
                {
                    HalfPriceService.localProfile.getRoomTransactionMap().remove(groupId);
                }

                SnackBarManager.show(recyclerView, StringUtils.getString(R.string.backend_error));
            }
        };

        muteTimer.start();
        // The room type goes out as its decimal string, and the reply arrives through the
        // listener.
        NCESpeedChatServiceImpl.getInstance().updateRoomSettings(null, null, null, null, String.valueOf(msgType), groupId, action, new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(final Room roomResponse)
            {
                // A null response leaves the timer running, so the timeout path later closes the
                // dialog and shows the error.
                if (roomResponse != null)
                {
                    // An empty response code becomes 0, which takes the default branch.
                    int resA = TextUtils.isEmpty(roomResponse.responseCode) ?
                            0 : Integer.valueOf(roomResponse.responseCode);

                    if (muteTimer != null)
                    {
                        muteTimer.cancel();
                        muteTimer = null;
                    }

                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }

                    if (SipManager.getInstance() != null && HalfPriceService.localProfile != null)
                    {
                        HalfPriceService.localProfile.getRoomTransactionMap().remove(groupId);
                    }

                    // Only 200 is silent; 400 has no break, so it stores the returned roomType on
                    // the thread and then also shows the backend error, like every other code.
                    switch (resA)
                    {
                        case 200:
                            break;
                        case 400:
                            finalThread.roomType = Integer.valueOf(roomResponse.roomType);

                        default:

                            SnackBarManager.show(recyclerView, StringUtils.getString(R.string.backend_error));
                            break;
                    }
                }
            }
        });

    }

    /**
     * Routes search text: empty text restores the cursor list with its empty or permission state;
     * text typed while the cursor is outdated shows the loading layout and waits; other text runs
     * the search adapter's filter.
     */
    public final void filterListWith(final CharSequence charSequence)
    {

        // Consumes the flag set by onDestroy; this call filters nothing and leaves
        // isFilterSuppressed as it was.
        if (skipNextFilter)
        {
            skipNextFilter = false;
        }
        else
        {
            Log.v(logTag, "filterListWith::" + charSequence);
            Log.v(logTag, "isFilterCalledOnPauseOrShowSearch:: " + isFilterSuppressed);
            Log.v(logTag, "mThreadListAdapter:: " + String.valueOf(threadListAdapter == null));
            if (threadListAdapter != null)
                Log.v(logTag, "mThreadListAdapter size:: " + String.valueOf(threadListAdapter.getItemCount()));

            if (TextUtils.isEmpty(charSequence))
            {
                showThreadListView();

                // Without an adapter, a new one is built from the static cursor, attached and
                // loaded; an unattached adapter is attached and loaded; an attached one is only
                // refreshed.
                if (threadListAdapter == null)
                {
                    threadListAdapter = new MessageThreadListRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                            conversationCursor, MessagesThreadView.this);

                    if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(threadListAdapter)))
                    {
                        recyclerView.setAdapter(threadListAdapter);
                        loadThreads();
                    }
                } else if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(threadListAdapter)))
                {
                    recyclerView.setAdapter(threadListAdapter);

                    loadThreads();
                }
                else
                {
                    threadListAdapter.notifyDataSetChanged();
                }

                // An empty adapter while the layout still reports a last visible row above 0
                // triggers another query.
                if (layoutManager != null && layoutManager.findLastVisibleItemPosition()>0 &&
                        recyclerView.getAdapter() != null  && recyclerView.getAdapter().getItemCount() == 0 ){
                    loadThreads();
                }
                else if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().equals(threadListAdapter))
                {

                    // A missing READ_CONTACTS permission shows the permission layout before any
                    // count check; with it granted, 0 items shows the empty state and more shows
                    // the list.
                    if (!PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), "android.permission.READ_CONTACTS"))
                    {
                        showPermissionDenied();
                    }
                    else if (threadListAdapter.getItemCount() == 0 && PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                            "android.permission.READ_CONTACTS"))
                    {
                        showEmptyState();
                    }
                    else if(threadListAdapter.getItemCount() > 0 && PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                                "android.permission.READ_CONTACTS"))
                    {
                        showThreadListWithContent();
                    }
                }

                hideStatusText();
            }
            else if(isCursorOutdated)
            {
                // onConversationsLoaded sees this flag and re-runs the filter once the rebuilt
                // list arrives.
                pendingFilterQuery = true;


                if(loadingLayout != null && recyclerView != null)
                {

                    loadingLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (recyclerView != null && (recyclerView.getAdapter() == null ||
                        !recyclerView.getAdapter().equals(searchResultsAdapter)))
                {
                    recyclerView.setAdapter(searchResultsAdapter);
                }

                // Filter.filter works off the UI thread and publishes its results back on it, so
                // the list updates after this call returns.
                if (searchResultsAdapter != null)
                    searchResultsAdapter.getFilter().filter(charSequence);
            }

            isFilterSuppressed = false;
        }
    }

    /**
     * Queries the conversation threads on page 3 in state 1; while a sync runs with the progress
     * dialog showing, it only sets pendingReload for the next resume.
     */
    public final void loadThreads()
    {
        if (Utils.isSyncing() && (progressDialog != null && progressDialog.isShowing()))
        {
            MessagesThreadView.pendingReload = true;
        }
        else
        {
            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 &&
                    HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1)
            {
                if(!isSelecting)
                    pendingDelete = false;

                needsReload = false;

                loadStartTime = System.currentTimeMillis();

                NCEMessageServiceImpl.getInstance().loadConversationThreads(new Callback()
                {
                    @Override
                    public final void onResult(Object result)
                    {
                        // The result can be null; it is stored before the state check, so even a
                        // late result becomes the cursor later adapters start from.
                        Cursor cursor = (Cursor) result;

                        conversationCursor = cursor;

                        // Without braces, the whole try block is the body of this if, so only the
                        // stored cursor changes unless the manager is still in state 1.
                        if (HalfPriceAndroidClientActivity.getInstance() != null &&  HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1)
                        try
                        {
                            if (isSelecting && pendingDelete)
                            {
                                pendingDelete = false;
                            }

                            lastCount = cursor != null ? cursor.getCount() : 0;

                            // while searching, a changed cursor is handed on so the search list gets rebuilt
                            if(isSearchActive())
                            {
                                // The same cursor the loader already holds, or a null result while
                                // it holds one, leaves the search list as it is; any other cursor
                                // marks the list outdated and rebuilds it, and
                                // onConversationsLoaded clears the flag.
                                if(NCEConversationsImpl.getInstance().cursor != null && (cursor == null || cursor.equals(NCEConversationsImpl.getInstance().cursor))) {
                                    isCursorOutdated = false;
                                }
                                else
                                {
                                    isCursorOutdated = true;

                                    NCEConversationsImpl.getInstance().loadConversations(cursor);
                                }
                            }

                            if (threadListAdapter != null)
                                threadListAdapter.setCursor(cursor);

                            isFirstRun = false;

                            // Set just before the redraw, so an empty result is shown as the empty
                            // state rather than queried again.
                            isHardReloadDone = true;
                            reloadThreadList();

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized on the fragment, so concurrent callers run one at a time. Redraws without
     * querying: outside search it attaches or refreshes threadListAdapter, closes the progress
     * dialog when a cancel is pending and picks the permission, empty or content view; with search
     * open it only reveals the content frame.
     */
    public synchronized final void reloadThreadList()
    {
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().currentPage == 3 &&
                HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 1)
        {
            if (!isSearchActive())
            {
                Log.v(logTag, "softreload mThreadListAdapter:: " + String.valueOf(threadListAdapter == null));

                // Rebuilt from the static cursor when onDestroy or another path has dropped it.
                if (threadListAdapter == null)
                {
                    threadListAdapter = new MessageThreadListRecyclerAdapter(HalfPriceAndroidClientActivity.getInstance(),
                            conversationCursor, MessagesThreadView.this);

                    if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(threadListAdapter)))
                    {
                        recyclerView.setAdapter(threadListAdapter);
                    }

                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        Log.v(logTag, "prevCount:: " + prevCount);
                        Log.v(logTag, "mThreadListAdapter.getItemCount():: " + threadListAdapter.getItemCount());
                        Log.v(logTag, "lastCount:: " + lastCount);
                        Log.v(logTag, "isConversationsLoaded:: " + NCESmsSyncServiceImpl.isConversationsLoaded);

                        if (hasPendingDialogCancel)
                        {
                            Log.v(logTag, "hasPendingPDialogCancel:: " + prevCount + " - " + threadListAdapter.getItemCount());

                            dismissProgressDialog();
                        }
                    }
                } else
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        Log.v(logTag, "prevCount:: " + prevCount);
                        Log.v(logTag, "mThreadListAdapter.getItemCount():: " + threadListAdapter.getItemCount());
                        Log.v(logTag, "lastCount:: " + lastCount);
                        Log.v(logTag, "isConversationsLoaded:: " + NCESmsSyncServiceImpl.isConversationsLoaded);

                        if (hasPendingDialogCancel)
                        {
                            Log.v(logTag, "hasPendingPDialogCancel:: " + prevCount + " - " + threadListAdapter.getItemCount());

                            dismissProgressDialog();
                        }
                    }

                    // Setting a new adapter binds it from scratch, so notifyDataSetChanged is
                    // needed only when it was already attached.
                    if (recyclerView != null && (recyclerView.getAdapter() == null || !recyclerView.getAdapter().equals(threadListAdapter)))
                    {
                        recyclerView.setAdapter(threadListAdapter);
                    }
                    else
                    {
                        threadListAdapter.notifyDataSetChanged();
                    }

                }
                Log.v(logTag, "query :: " + lastCount + " : " + threadListAdapter.getItemCount());
                prevCount = threadListAdapter.getItemCount();

                // Example: an empty adapter with a last visible row of 3 first triggers a new
                // query; when a query has just finished, the empty state shows and the flag
                // resets, so the next empty redraw queries again.
                if(layoutManager != null && layoutManager.findLastVisibleItemPosition() > 0 &&
                        recyclerView.getAdapter() != null  && recyclerView.getAdapter().getItemCount() == 0 ){
                    Log.v(logTag, "isHardReloadDone :: " + isHardReloadDone);
                    if(!isHardReloadDone){
                        loadThreads();
                    }else{

                        showEmptyState();
                        isHardReloadDone = false;
                    }

                } else if (recyclerView != null && ((recyclerView.getAdapter()) != null && recyclerView.getAdapter().equals(threadListAdapter)))
                {
                    if (!PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), "android.permission.READ_CONTACTS"))
                    {
                        showPermissionDenied();
                    }
                    else if (threadListAdapter.getItemCount() == 0 && PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                            "android.permission.READ_CONTACTS"))
                    {
                        showEmptyState();
                    }
                    else if(threadListAdapter.getItemCount() > 0 && PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(),
                            "android.permission.READ_CONTACTS"))
                    {
                        showThreadListWithContent();
                    }
                }


                Log.v(logTag, "findLastCompletelyVisibleItemPosition:: " + (layoutManager != null ? layoutManager.findLastVisibleItemPosition() : "0"));
                Log.v(logTag, "getItemCount:: " + ((recyclerView != null && recyclerView.getAdapter() != null) ? recyclerView.getAdapter().getItemCount() : 0));

                Log.v(logTag, "isFilterCalledOnPauseOrShowSearch :: " + isFilterSuppressed);
                Log.v(logTag, "initThreadList :: " + threadListAdapter.getItemCount());


                isFilterSuppressed = false;


                // The host is told the list is ready only outside selection mode;
                // exitSelectionMode marks it not ready again.
                if (!isSelecting)
                    HalfPriceAndroidClientActivity.getInstance().setListReady(true);

            }
            else
            {
                contentFrame.setVisibility(View.VISIBLE);
                HalfPriceAndroidClientActivity.getInstance().messagesManager.hideContainer();
            }
        }
    }

    /** Keeps the flag ("1" or "0") on the thread; refresh shows it. */
    public final void updateThreadFlag(MessageThread thread, String flag)
    {
        thread.status = flag;
    }

    /** Queries the conversations again and shows them. */
    public final void refresh()
    {
        // The query waits for the next onResume, which sees shouldQueryThreadList;
        // reloadThreadList only redraws the current cursor.
        refreshList();
        reloadThreadList();
    }

    //Select all Threads
    public final void selectAllThreads()
    {
        // Walks every cursor row from the first and toggles only rows whose key is not yet
        // selected, so rows already selected stay selected; example: with 2 of 5 selected, 3
        // toggles bring the map to 5.
        toolbarManager.allSelected = true;

        MessageThreadListRecyclerAdapter adapter = threadListAdapter;
        if (adapter.cursor.moveToFirst())
        {
            do
            {
                MessageThread thread = adapter.threadFromCursor(adapter.cursor);
                String key = thread.isGroup ? thread.groupId : thread.address;
                if (!adapter.selectionMap.containsKey(key))
                {
                    adapter.toggleSelection(thread.isGroup, key);
                }
            } while (adapter.cursor.moveToNext());
        }

        int selected = getThreadCount();
        String title;

        fabButtonManager.hideFabNow();

        if (selected == 0)
        {
            title = StringUtils.getString(R.string.select_items);
        } else
        {
            title = String.format(StringUtils.getString(R.string.conversations_selected), selected);
        }

        HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(title);

        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        if(recyclerView != null)
            fabButtonManager.detachScrollListener(recyclerView);

        threadListAdapter.notifyDataSetChanged();
    }

    public final void deselectAllThreads() {
        toolbarManager.allSelected = false;

        // Empties only selectionMap; selectedAddresses keeps its entries, while exitSelectionMode
        // clears both.
        threadListAdapter.selectionMap.clear();

        // The count read back is 0, so the title here is always select_items.
        int selected = getThreadCount();
        String title;

        if (selected == 0)
        {
            title = StringUtils.getString(R.string.select_items);
        } else
        {
            title = String.format(StringUtils.getString(R.string.conversations_selected), selected);
        }

        HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(title);

        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

        fabButtonManager.hideFabNow();

        if(recyclerView != null)
            fabButtonManager.detachScrollListener(recyclerView);


        threadListAdapter.notifyDataSetChanged();
    }

    /**
     * Posted to the UI thread; hides the three empty-state views and leaves the list, permission
     * and no-messages layouts as they are. Checking emptyTextView alone works because onCreateView
     * sets all three together.
     */
    public final void hideEmptyViews()
    {

        if(HalfPriceAndroidClientActivity.getInstance() != null)
        {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    if (emptyTextView != null)
                    {
                        emptyTextView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * On the UI thread, hides the permission, no-messages and empty views and shows the list,
     * except that the list stays hidden while the host's GenericDialog reports it is showing.
     */
    private void showThreadListWithContent()
    {
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (recyclerView != null) {

                    contentFrame.setVisibility(View.VISIBLE);
                    Log.v(logTag, "conversations not empty.");

                    noMessagesLayout.setVisibility(View.GONE);
                    permissionLayout.setVisibility(View.GONE);

                    emptyTextView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);

                    if(HalfPriceAndroidClientActivity.getInstance().genericDialog != null){
                        if(!GenericDialog.isShowing()) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    hideStatusText();

                    contentFrame.setVisibility(View.VISIBLE);
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.hideContainer();
                }


            }
        });
    }

    /**
     * On the UI thread, shows the empty-state views in place of the list and hides the permission
     * and no-messages layouts, once the view exists.
     */
    private void showEmptyState()
    {
        if(HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emptyTextView != null) {
                        Log.v(logTag, "conversations empty.");

                        contentFrame.setVisibility(View.VISIBLE);
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.hideContainer();

                        noMessagesLayout.setVisibility(View.GONE);
                        permissionLayout.setVisibility(View.GONE);
                        emptyTextView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The settings screen from showPermissionDenied is started through the activity, so its result
     * reaches the activity first; this override only forwards to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /** The thread list keeps no conversation preview open over its rows. */
    public static boolean isPreviewShowing() {
        return false;
    }
}
