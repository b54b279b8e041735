/*
 * Shows the user's mood groups in a pull-to-refresh list and keeps that list in step with changes
 * made elsewhere in the app. Loads go through the injected presenter's loadGroups, and the
 * contract callbacks onGroupListResult and onLoadError switch between the list, the empty view and
 * the spinner. Sticky EventBus events for group and post changes patch the shared groups list in
 * place, notify the adapter for the touched row, then request a full reload. Every RxJava
 * subscription is kept in a field so that cancelSubscriptions can end it when the view is
 * destroyed or the user cancels.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.moods.adapter.GroupListAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.component.DaggerMoodsGroupListFragmentComponent;
import ph.privivex.nce.moods.contract.MoodsGroupListContract;
import ph.privivex.nce.moods.event.MoodsGroupEvent;
import ph.privivex.nce.moods.event.MoodsGroupPostEvent;
import ph.privivex.nce.moods.model.MoodsGroupListModel;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.model.MoodsGroupPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.module.MoodsGroupListFragmentModule;
import ph.privivex.nce.moods.presenter.MoodsGroupListPresenter;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.moods.view.MoodsManager;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The presenter and adapter are injected in onCreateView, and the views are bound there, so no
 * other method may run before it.
 */
public class MoodsGroupListFragment extends OptimizedFragment implements MoodsGroupListContract.View {

    String logTag = MoodsGroupListFragment.class.getSimpleName();

    /**
     * Injected by the Dagger component built in onCreateView. It is package-private because
     * LeaveGroupClickListener calls leaveGroup on it.
     */
    @Inject
    MoodsGroupListPresenter presenter;

    @BindView(R.id.btnGroup)
    Button btnGroup;
    @BindView(R.id.btnNewsFeed)
    Button btnNewsFeed;

    @BindView(R.id.txtNoGroup)
    TextView txtNoGroup;

    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.moodGroupList)
    StatefulRecyclerView moodGroupList;

    @BindView(R.id.noGroupView)
    LinearLayout noGroupView;

    /**
     * Each new event overwrites its field, so cancelSubscriptions can end only the most recent
     * event job of each kind.
     */
    private Subscription groupEventSubscription, postEventSubscription;
    /**
     * Set when a 200 result has no groups, or when the result's last id equals lastGroupId.
     * Cleared on each non-empty 200 result and on load errors.
     */
    boolean reachedEnd;
    /**
     * Set to true by both event handlers and by refreshGroups.
     */
    private boolean dataChanged;
    /**
     * Set from outside the class; when it is true, onActivityCreated runs one refresh and then
     * clears it.
     */
    public boolean refreshData=false;

    /**
     * Holds the latest loadGroups subscription. showEmptyState treats any non-null value as
     * meaning that a load was started.
     */
    public Subscription groupsSubscription;
    /**
     * Assigned by LeaveGroupClickListener and ended in onGroupLeft.
     */
    Subscription leaveSubscription;
    /**
     * Synchronized because the STATE_UPDATED search copies this list while the main thread may
     * edit it. Later assignments replace it with whatever list the model returns.
     */
    List<MoodsGroupModel> groups = Collections.synchronizedList(new ArrayList<MoodsGroupModel>());

    /**
     * No method in this class assigns it, so while it stays empty the end-of-list check in
     * onGroupListResult is skipped.
     */
    String lastGroupId = "";

    /**
     * Assigned after the scroll listener is attached, which is why that listener checks it for
     * null.
     */
    LinearLayoutManager layoutManager;

    /**
     * No rows show until refreshGroupAdapter attaches the adapter to the list.
     */
    @Inject
    GroupListAdapter adapter;


    /**
     * Keeps the last loading or error snackbar so that dismissSnackbar can hide it.
     */
    private Snackbar snackbar;

    private EventBus eventBus;

    private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.nm_fragment_group_list, container, false);
        // Binding must come before injection, because the module receives moodGroupList, and
        // before setupTabButtons and startRefreshing, which use the bound views.
        ButterKnife.bind(this,rootView);

        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();

        DaggerMoodsGroupListFragmentComponent.builder().moodsGroupListFragmentModule(new MoodsGroupListFragmentModule(this, moodGroupList)).build().inject(this);

        eventBus = EventBus.getDefault();
        // onResume registers too, and EventBus throws if the same subscriber is registered twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        moodGroupList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is enabled only when row 0 is the first visible row and its top
                // edge is not above the list. For example, a top of -12 disables it, so an upward
                // drag scrolls the list instead of starting a refresh.
                refreshLayout.setEnabled(layoutManager != null && layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition()) != null && layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition()).getTop() >= 0 && layoutManager.findFirstVisibleItemPosition() == 0);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(HalfPriceAndroidClientActivity.getInstance()==null || HalfPriceAndroidClientActivity.getInstance().isFinishing()) return;

                // pause image and emoji loading while the list is scrolling
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    VoopeeApplication.avatarFetcher.setPaused(false);
                    EmojiCache.getInstance().setPaused(false);
                } else {
                    VoopeeApplication.avatarFetcher.setPaused(true);
                    EmojiCache.getInstance().setPaused(true);
                }
            }
        });

        setupTabButtons();

        // The spinner starts at once. It is stopped by onGroupListResult, by onLoadError, or by
        // showEmptyState in onActivityCreated.
        startRefreshing();

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGroups();
            }
        });

        layoutManager = new CustomLinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
        // Prefetches 7 rows ahead and keeps up to 50 off-screen row views, so scrolling back shows
        // them without binding them again.
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(7);
        layoutManager.setAutoMeasureEnabled(true);
        moodGroupList.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change the list's own size, so item
        // updates skip a layout pass of the parent.
        moodGroupList.setHasFixedSize(true);
        moodGroupList.setItemViewCacheSize(50);


        moodGroupList.setDrawingCacheEnabled(true);
        moodGroupList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        fabButtonManager.attachScrollListener(moodGroupList);


        new StringBuilder("GroupList: ").append(groups);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fabButtonManager.updateFabForState();

        if (groups != null && groups.size() != 0) {
            startRefreshing();
            refreshGroupAdapter();

            noGroupView.setVisibility(View.GONE);
            moodGroupList.setVisibility(View.VISIBLE);
            adapter.setGroups(groups);
            stopRefreshing();
        }

        else {
            // This must run before cancelSubscriptions, because showEmptyState checks
            // groupsSubscription and cancelling may set it to null.
            showEmptyState();
            cancelSubscriptions();
        }

        new StringBuilder("refreshData:: ").append(refreshData);

        // A blocked user gets the blocked dialog, the fab is hidden, and no load is made.
        if(Common.getInstance().isBlocked()) {
            showAlertDialog();
            fabButtonManager.hideFabNow();
        }
        else if((savedInstanceState==null && refreshData) || refreshData) {
            startRefreshing();
            refreshData = false;

            refreshGroups();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity chrome is set up only when currentPage is 4 and moodsManager is in
        // STATE_GROUPS.
        if(HalfPriceAndroidClientActivity.getInstance().currentPage==4 && HalfPriceAndroidClientActivity.getInstance().moodsManager.currentView == MoodsManager.STATE_GROUPS) {
            HalfPriceAndroidClientActivity.getInstance().moodsManager.currentView = MoodsManager.STATE_GROUPS;
            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
            Common.getInstance().setupActivity(HalfPriceAndroidClientActivity.getInstance());
            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.nm_moods_title));
            HalfPriceAndroidClientActivity.getInstance().appBarLayout.setExpanded(true);
            HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(false);
            HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);

            fabButtonManager.updateFabForState();

            // The ternary yields 1 when groups is null or empty, so toolbar scrolling is disabled
            // for an empty list and enabled when there are rows.
            if ((groups != null && groups.size() != 0 ? 0 : 1) != 0) {
                HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
            }

            else {
                HalfPriceAndroidClientActivity.getInstance().setToolbarScrollFlags();
            }

            // The compose button belongs to the activity, so its listener is replaced each time
            // this page resumes with the groups view current.
            HalfPriceAndroidClientActivity.getInstance().composeButton.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public boolean onGuardedClick(View v) {
                    if (Common.getInstance().isBlocked())
                        showAlertDialog();
                    else {
                        if (NetworkUtils.isNetworkAvailable(HalfPriceAndroidClientActivity.getInstance()))
                            HalfPriceAndroidClientActivity.getInstance().moodsManager.openComposer(null);
                        else
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.nm_internet_connection));
                    }

                    return false;
                }
            });

            // The check avoids registering a second time after onCreateView has already
            // registered.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }

            setupTabButtons();

            // Forces the empty state when there is no profile, when both names are null, or when
            // both names are non-null but empty after spaces are removed. For example, first name
            // " " and last name "" count as blank.
            if (Common.getInstance().getUserProfile() == null || Common.getInstance().getUserProfile().getmFname() == null && Common.getInstance().getUserProfile().getmLname() == null || Common.getInstance().getUserProfile().getmFname() != null && TextUtils.isEmpty(Common.getInstance().getUserProfile().getmFname().replace(" ", "")) && Common.getInstance().getUserProfile().getmLname() != null && TextUtils.isEmpty(Common.getInstance().getUserProfile().getmLname().replace(" ", "")))
                showEmptyState();

            if (txtNoGroup != null) {
                txtNoGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release();
    }

    /**
     * Called from onDestroyView and also public. It ends Rx work and event delivery so that no
     * callback reaches views that are gone.
     */
    public final void release() {
        cancelSubscriptions();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Styles the groups tab as selected and the news-feed tab as not. The news-feed click flips
     * that styling and then asks moodsManager to show the news feed.
     */
    private void setupTabButtons() {
        btnNewsFeed.setBackgroundResource(Common.getTabButtonBackground());
        btnNewsFeed.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));
        btnNewsFeed.setSelected(false);
        btnGroup.setBackgroundResource(Common.getTabButtonBackground());
        btnGroup.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        btnGroup.setSelected(true);

        btnNewsFeed.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public boolean onGuardedClick(View v) {
                btnNewsFeed.setSelected(true);
                btnGroup.setSelected(false);
                btnNewsFeed.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                btnGroup.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));

                HalfPriceAndroidClientActivity.getInstance().moodsManager.showNewsFeed(true, true);

                return false;
            }
        });
    }

    /**
     * The adapter is attached only when the first data arrives; later calls just notify it of a
     * full data change.
     */
    private void refreshGroupAdapter() {
        if (moodGroupList.getAdapter() == null) {
            moodGroupList.attachAdapter(adapter);
		}
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onGroupListResult(MoodsGroupListModel model) {
        stopRefreshing();

        if (model != null) {

            new StringBuilder("GrpList :: model ").append(model.toString());

            MoodsGroupListFragment.this.stopRefreshing();
            refreshLayout.setEnabled(true);

            if (model.getStatus() == 200 && (model.getGroup() == null || model.getGroup().isEmpty())) {
                txtNoGroup.setText(StringUtils.getString(R.string.nm_not_yet_joined_mood));
                noGroupView.setVisibility(View.VISIBLE);
                txtNoGroup.setVisibility(View.VISIBLE);
                moodGroupList.setVisibility(View.GONE);
            } else if (!(model.getStatus() == 200) && (groups == null || groups.isEmpty()) && (model.getGroup() == null || model.getGroup().isEmpty())) {
                txtNoGroup.setText(StringUtils.getString(R.string.nm_failed_request_moods));
                txtNoGroup.setVisibility(View.VISIBLE);
                noGroupView.setVisibility(View.VISIBLE);
                moodGroupList.setVisibility(View.GONE);
            } else {
                txtNoGroup.setVisibility(View.GONE);
                noGroupView.setVisibility(View.GONE);
                moodGroupList.setVisibility(View.VISIBLE);
            }

            // The model's own list object becomes groups, so later edits in the event handlers
            // change that list directly.
            if (model.getStatus() == 200) groups = model.getGroup();

            if (model.getStatus() == 200 && groups != null && groups.size() > 0) {
                new StringBuilder("GroupList2: ").append(groups.size());
                reachedEnd = false;

                MoodsGroupListFragment.this.stopRefreshing();
                adapter.hasFooter = false;
                // The end is reached when a non-empty 200 result reports the same last id as
                // lastGroupId.
                if (!TextUtils.isEmpty(lastGroupId)) {
                    if (lastGroupId.equals(model.getLastId())) {
                        reachedEnd = true;
                    }
                }

                new StringBuilder("groupList -> groupList size:").append(groups.size());
                adapter.setGroups(groups);
                refreshGroupAdapter();
            } else {
                // A 200 status with a null or empty list means there is nothing more to load.
                // Other statuses leave reachedEnd as it was.
                if (model.getStatus() == 200) reachedEnd = true;

                adapter.hasFooter = false;
                adapter.notifyDataSetChanged();
            }
        } else {
            // A null model only clears the footer; the spinner was already stopped at the top of
            // the method.
            adapter.hasFooter = false;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Sets the spinner now and again from a posted Runnable that runs later on the main thread,
     * and the posted call checks refreshLayout for null again.
     */
    private void startRefreshing() {

        if (refreshLayout != null) {
            MoodsGroupListFragment.this.refreshLayout.setRefreshing(true);
            MoodsGroupListFragment.this.refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (MoodsGroupListFragment.this.refreshLayout != null) {
                        MoodsGroupListFragment.this.refreshLayout.setRefreshing(true);
                    }
                }
            });

            // The list stays frozen against layout and scroll changes until stopRefreshing
            // unfreezes it, so every start needs a matching stop.
            moodGroupList.setLayoutFrozen(true);
        }
    }

    @Override
    public final void onGroupLeft(int position) {
        Snackbar.make(HalfPriceAndroidClientActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content),  StringUtils.getString(R.string.nm_you_left) + " " + MoodsStringUtil.formatText(adapter.data.get(position).getTitle()), Snackbar.LENGTH_LONG).show();

        if(leaveSubscription!=null && !leaveSubscription.isUnsubscribed()) {
            leaveSubscription.unsubscribe();
            leaveSubscription = null;
        }

        groupsSubscription = presenter.loadGroups("50", "");

    }

    @Override
    public final void showLoadingSnackbar() {
        // -2 is Snackbar.LENGTH_INDEFINITE, so this snackbar stays until dismissSnackbar hides it.
        snackbar =  Snackbar.make(HalfPriceAndroidClientActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content), StringUtils.getString(R.string.nm_loading), -2);
        snackbar.show();
    }

    @Override
    public final void dismissSnackbar() {
        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();
    }

    @Subscribe(sticky = true)
    public void onEvent(MoodsGroupEvent event) {
        if(HalfPriceAndroidClientActivity.getInstance().moodsManager.currentView == MoodsManager.STATE_GROUPS) {
            final MoodsGroupEvent groupEvent = EventBus.getDefault().removeStickyEvent(MoodsGroupEvent.class);
            if (groupEvent != null) {
                event = groupEvent;
            }
        }

        new StringBuilder("onEvent MoodsGroupEvent fragment state :: ").append(event.state);
        new StringBuilder("onEvent MoodsGroupEvent fragment groupModel :: ").append(event.groupModel);
        dataChanged = true;
        if (event.state == MoodsGroupEvent.STATE_REFRESH) {
            groupsSubscription = presenter.loadGroups("50", "");
        } else if (event.state == MoodsGroupEvent.STATE_ADDED) {
            // Inserts at the top of the shared list, then points adapter.data and adapter.groups
            // at that same list before notifyItemInserted(0), so the adapter's count already
            // includes the new row.
            if (groups != null) {
                groups.add(0, event.groupModel);
            }

            if (adapter != null) {
                adapter.data = adapter.groups = groups;
                // Exceptions from the notify call are ignored, and the full reload below is
                // requested in any case.
                try {
                    adapter.notifyItemInserted(0);
                } catch (Exception ignored) {}
            }
            scrollToTop();

            groupsSubscription = presenter.loadGroups("50", "");
        } else if (event.state == MoodsGroupEvent.STATE_UPDATED) {
            final MoodsGroupEvent groupEvent = event;
            // The search runs on an io thread over a copy, so edits to groups on the main thread
            // cannot shift it during the loop.
            final List<MoodsGroupModel> searchGroups = groups == null ? new ArrayList<MoodsGroupModel>() : new ArrayList<MoodsGroupModel>(groups);

            // find the position of the changed group off the main thread
            groupEventSubscription = Observable.fromCallable(
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            for (int i = 0; i < searchGroups.size(); i++) {
                                MoodsGroupModel model = searchGroups.get(i);
                                // Entries where the model, the target or either id is null are
                                // skipped. If nothing matches, the result is -1 and only the
                                // reload runs. For example, a target id found at row 2 returns 2,
                                // and only row 2 is notified.
                                if (model != null && groupEvent.targetGroupModel != null && model.getId() != null && groupEvent.targetGroupModel.getId() != null) {
                                    if (model.getId().equals(groupEvent.targetGroupModel.getId()))
                                        return i;
                                    continue;
                                }
                            }

                            return -1;
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object o) {
                    // The callable returns the index as an Object, so it is cast back to an
                    // Integer here.
                    final Integer index = (Integer) o;
                    new StringBuilder("onEvent MoodsGroupEvent fragment index: ").append(index);

                    MoodsGroupModel groupModel = groupEvent.groupModel;
                    groupModel.setTitle(groupModel.getTitle());
                    groupModel.setDescription(groupModel.getDescription());

                    // The bounds are checked again because groups may have been replaced or
                    // shortened while the search ran.
                    if (index >= 0 && groups != null && index < groups.size()) {
                        groups.set(index, groupEvent.groupModel);
                        adapter.setGroupsAndNotifyItem(groups, index);
                    }
                    groupsSubscription = presenter.loadGroups("50", "");
                }
            });
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(MoodsGroupPostEvent event) {
        MoodsGroupPostEvent postEvent = null;
        dataChanged = true;

        if(HalfPriceAndroidClientActivity.getInstance().moodsManager.currentView == MoodsManager.STATE_GROUPS) {
            // The sticky copy is used only when the removal returns one; otherwise the delivered
            // event is handled.
            postEvent = EventBus.getDefault().removeStickyEvent(MoodsGroupPostEvent.class);

        }

        if (postEvent == null) {
            postEvent = event;
        }
        final MoodsGroupPostEvent moodPostEvent = postEvent;

        postEventSubscription = Observable.fromCallable(
                new Callable() {
                    @Override
                    public Object call() throws Exception {
					

                        new StringBuilder("onEvent MoodsGroupPostEvent fragment publisher :: ").append(moodPostEvent.publisher);
                        new StringBuilder("onEvent MoodsGroupPostEvent fragment state :: ").append(moodPostEvent.state);
                        new StringBuilder("onEvent MoodsGroupPostEvent fragment postPosition:: ").append(moodPostEvent.postPosition);

                        if(moodPostEvent.oldMoodsPostModel!=null) {
                            new StringBuilder("onEvent MoodsGroupPostEvent fragment getoldMoodsPostModel:: ").append(moodPostEvent.oldMoodsPostModel.toString());
                        }

                        if(moodPostEvent.moodsGroupModel!=null) {
                            new StringBuilder("onEvent MoodsGroupPostEvent fragment getMoodsGroupModel:: ").append(moodPostEvent.moodsGroupModel.toString());
                        }

                        return new MoodsGroupPostEventResultModel(moodPostEvent.postPosition, moodPostEvent.moodsGroupModel);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
                MoodsGroupPostEventResultModel resultModel = (MoodsGroupPostEventResultModel) o;
                int index = resultModel.getIndex();
                MoodsPostModel moodsPostModel = resultModel.getMoodsPostModel();

                if(moodPostEvent.state == 0) {
                    groupsSubscription = presenter.loadGroups("50", "");
                } else if (moodPostEvent.state == 1 || moodPostEvent.state == 3)
                {
                    // A negative position skips both the edit and the reload.
                    if(index>=0) {
                        try {
                            // Drops the cached message stored under messageKey. Any failure is
                            // printed and does not stop the update.
                            if (moodPostEvent.messageKey!=null) {
                                MessagesCache.getInstance().cache.remove(moodPostEvent.messageKey);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Clearing the recycled view pool makes the list create fresh row views
                        // instead of reusing pooled ones after this change.
                        moodGroupList.getRecycledViewPool().clear();

                        moodsPostModel.setCommentCount(moodsPostModel.getCommentCount());
                        moodsPostModel.setEmoteCount(moodsPostModel.getEmoteCount());

                        groups.get(index).setPost(moodsPostModel);
                        adapter.setGroupsAndNotifyItem(groups, index);

                        groupsSubscription = presenter.loadGroups("50", "");
                    }
                } else if(moodPostEvent.state == 2) {
                    if(index>=0) {
                        moodGroupList.getRecycledViewPool().clear();
                        groups.remove(index);
                        try {
                            // The row is also removed from adapter.groups only when it is a
                            // different list object; removing from the same object twice would
                            // drop two rows.
                            if (adapter.groups != groups) {
                                adapter.groups.remove(index);
                            }
                            adapter.data = adapter.groups;
                            adapter.notifyItemRemoved(index);
                        } catch (Exception ignored) {}
                        groupsSubscription = presenter.loadGroups("50", "");
                    }
                }
            }
        });

    }

    @Override
    public final void showErrorSnackbar() {
        snackbar =  Snackbar.make(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.nm_error_common), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public final void onLoadError() {
        reachedEnd = false;
        stopRefreshing();
        // The ternary yields 1 when groups is null or empty.
        if ((groups != null && groups.size() != 0 ? 0 : 1) != 0) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.nm_no_internet));
        }

        else {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.nm_failed_request));
        }
    }

    /**
     * Mirrors startRefreshing. It clears the spinner now and again 200 ms later, and it unfreezes
     * the list. Calling it when nothing is refreshing just applies the same settings again.
     */
    private void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MoodsGroupListFragment.this.refreshLayout != null) {
                        MoodsGroupListFragment.this.refreshLayout.setRefreshing(false);
                    }
                }
            }, 200);

            moodGroupList.setLayoutFrozen(false);
        }
    }

    /** Cancel on the group list's dialog: its requests and its spinner stop. */
    public final void cancel() {
        // Ends the requests and the event jobs first, then clears the spinner and unfreezes the
        // list.
        cancelSubscriptions();
        stopRefreshing();
    }

    public final void refreshGroups() {
        // A blocked user gets no load, only a stopped spinner.
        if (Common.getInstance().isBlocked()) {
            stopRefreshing();
        }
        else {
            dataChanged = true;
            // The load is requested before the network check, so without a network the presenter
            // is still called. The check only adds a message and stops the spinner.
            groupsSubscription = presenter.loadGroups("50", "");

            if(!NetworkUtils.isNetworkAvailable(getContext())) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.network_unavailable));
                stopRefreshing();
            }
        }
    }

    public final void scrollToTop() {
        moodGroupList.scrollToPosition(0);
    }

    /**
     * Acts only when a load subscription exists or groups is empty; when groups is null and there
     * is no subscription, it does nothing. For example, with 3 groups and a live subscription it
     * still hides the list, because either condition is enough.
     */
    public final void showEmptyState() {
        if(groupsSubscription != null || (groups != null && groups.size() == 0)) {
            stopRefreshing();
            refreshLayout.setEnabled(true);
            noGroupView.setVisibility(View.VISIBLE);
            moodGroupList.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before leaving the group at position; LeaveGroupClickListener sends the request.
     */
    public final void showAlertDialog(String groupId, int position) {
        // The negative button has no listener, so Cancel only closes the dialog.
        new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance())
                .setMessage(R.string.moods_leave_group_confirm)
                .setPositiveButton(R.string.nm_ok, new LeaveGroupClickListener(this, groupId, position))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Notice for a blocked user. It stops the spinner first because its callers skip the load that
     * would otherwise stop it.
     */
    private void showAlertDialog() {
        stopRefreshing();

        PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), HalfPriceAndroidClientActivity.getInstance().moreManager).setListenerCode(0);
        dialog.negativeText = StringUtils.getString(2131624438);
        dialog.positiveText = StringUtils.getString(2131624107).toUpperCase();
        dialog.setTitle(StringUtils.getString(R.string.nm_blocked_title)).setMessage(StringUtils.getString(R.string.nm_blocked_message)).show();
    }

    private void cancelSubscriptions() {
        // Each field is set to null only when its subscription was still active. A finished
        // subscription stays in its field, so showEmptyState still counts groupsSubscription as
        // started.
        if(groupsSubscription!=null && !groupsSubscription.isUnsubscribed()) {
            groupsSubscription.unsubscribe();
            groupsSubscription = null;
        }

        if(groupEventSubscription!=null && !groupEventSubscription.isUnsubscribed()) {
            groupEventSubscription.unsubscribe();
            groupEventSubscription = null;
        }

        if( postEventSubscription!=null && ! postEventSubscription.isUnsubscribed()) {
            postEventSubscription.unsubscribe();
            postEventSubscription = null;
        }
    }
}
