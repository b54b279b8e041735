/*
 * Shows the Moods activity feed as a swipe-to-refresh list and acts as the view that
 * MoodsNewsFeedPresenter calls back into. onCreateView binds the views, injects the presenter and
 * adapter through a Dagger module, and sets up scrolling and refresh. onActivityCreated then shows
 * any feeds still held or the empty state, and may start a refresh. The presenter reports back
 * through showNewsFeed, showUpdatedNewsFeed, setUploadList, showLoadingItem, onPostEventResult and
 * showError, while EventBus delivers upload and post events. Paging runs on two numeric id
 * strings, lastFeed and latestFeed, and the Rx work sits in a CompositeSubscription that
 * clearSubscriptions sets to null, so most callers create it again before adding.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.component.DaggerMoodsNewsFeedComponent;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.module.MoodsNewsFeedModule;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.moods.view.MoodsManager;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * This fragment is the newsfeed of Moods activity.
 */
public class MoodsNewsFeedFragment extends OptimizedFragment implements MoodsNewsFeedContract.View {

    @Inject MoodsNewsFeedPresenter presenter;
    @Inject public MoodsPostsAdapter postsAdapter;

    @BindView(R.id.moods_news_feed_list) public StatefulRecyclerView moodNewsFeedList;
    @BindView(R.id.list_parent) FrameLayout listParent;
    @BindView(R.id.no_news_feed) LinearLayout noNewsFeedView;
    @BindView(R.id.tv_empty_state) RobotoLightTextView tvEmptyState;
    @BindView(R.id.srl_refresh) SwipeRefreshLayout refreshLayout;
    @BindView(R.id.new_feed) TextView newFeed;
    @BindView(R.id.btn_newsfeed) Button btnNewsFeed;
    @BindView(R.id.btn_curpos)    Button btnGroup;

    /**
     * Upload list from the last setUploadList call. Upload rows take adapter positions 0 to
     * size-1, ahead of the feed posts, and the next call compares against this list.
     */
    private List<MoodsContentModel> uploadList;
    /**
     * Set to null by clearSubscriptions, so methods that add to it create a new one first when
     * needed.
     */
    private CompositeSubscription subscriptions;
    /**
     * Handles kept so each kind of request can be replaced or removed from the composite on its
     * own.
     */
    private Subscription feedSubscription, loadMoreSubscription, uploadSubscription, feedUpdateSubscription, postEventSubscription;
    private FabButtonManager fabManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;
    private Unbinder unbinder;
    String tag = MoodsNewsFeedFragment.class.getSimpleName();
    /**
     * Ids of the newest and oldest loaded feed items, compared with Integer.valueOf, so a
     * non-empty value must parse as an integer. lastFeed is the cursor for the next page, and an
     * empty string means no id yet.
     */
    String latestFeed = "", lastFeed = "";
    /**
     * Status from the last MoodsUploadEvent. "0" scrolls to position 0, "2" scrolls to the first
     * post below the uploads, and it goes back to empty once acted on.
     */
    private String lastUploadStatus = "";
    LinearLayoutManager layoutManager;
    boolean loading = false;
    /**
     * Set when an upload event does not ask to keep its position; cleared once the scroll it asks
     * for has been done.
     */
    private boolean shouldScrollToTop = false;
    /**
     * endOfFeed is set when a 200 response has no activity model, and it stops further paging
     * until clearSubscriptions resets it. newFeedAvailable drives the new feed banner.
     */
    boolean endOfFeed, newFeedAvailable = false;
    private EventBus eventBus;
    public boolean started;
    /**
     * When true at onActivityCreated, it triggers one refresh and is then cleared.
     */
    public boolean refreshData = false;
    List<MoodsActivityModel> feeds =  Collections.synchronizedList(new ArrayList<MoodsActivityModel>());
    /**
     * Records each latest id seen; the contains check keeps duplicates out.
     */
    List<String> seenFeedIds = Collections.synchronizedList(new ArrayList<String>());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Views must be bound before injection, because the module takes moodNewsFeedList and
        // refreshLayout and would otherwise get null fields.
        View v = inflater.inflate(R.layout.fragment_moods_news_feed, group, false);
        unbinder = ButterKnife.bind(this, v);
        DaggerMoodsNewsFeedComponent.builder().moodsNewsFeedModule(new MoodsNewsFeedModule(this, moodNewsFeedList, refreshLayout)).build().inject(this);

        fabManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();
        // The layout manager uses the activity singleton as its context; prefetching four items
        // and caching ten views trades memory for smoother scrolling.
        layoutManager = new CustomLinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(4);
        layoutManager.setAutoMeasureEnabled(true);
        moodNewsFeedList.setLayoutManager(layoutManager);
        moodNewsFeedList.setHasFixedSize(true);
        moodNewsFeedList.setItemViewCacheSize(10);
        moodNewsFeedList.setDrawingCacheEnabled(true);
        moodNewsFeedList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The FAB listener sees scroll events alongside the listener added below.
        fabManager.attachScrollListener(moodNewsFeedList);
        moodNewsFeedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is re-evaluated on every scroll delta, so it is only enabled
                // while the first row is fully at the top.
                updateRefreshEnabled();
                postsAdapter.dismissPopup();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the end of the list comes into view
                int childCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();
                // Example: with 5 children, first visible position 20 and 25 items, 20+5 >= 25, so
                // the footer is added and the next page requested. This needs at least 10 feeds,
                // no footer already shown, and the end of the feed not reached.
                if (layoutManager.findFirstVisibleItemPosition() + childCount >= itemCount && !endOfFeed
                        && !postsAdapter.hasFooter && feeds.size() >= 10) {
                    presenter.view.showLoadingItem();
                }
                // While the list moves, avatar and emoji loading is told to hold off; this is
                // skipped once the activity is gone or finishing.
                if (HalfPriceAndroidClientActivity.getInstance() != null && !HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        postsAdapter.isLoading = false;
                        VoopeeApplication.avatarFetcher.setScrolling(false);
                        EmojiCache.getInstance().setScrolling(false);
                    } else {
                        postsAdapter.isLoading = true;
                        VoopeeApplication.avatarFetcher.setScrolling(true);
                        EmojiCache.getInstance().setScrolling(true);
                    }
                }
                postsAdapter.dismissPopup();
            }
        });

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));
        // Try refreshing a new feed
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });
        // The isRegistered guard matters because onResume also registers, and EventBus throws when
        // the same subscriber registers twice.
        eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        // A composite that survives from an earlier view is kept rather than replaced.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        // Stops any voice post still playing from a previous view of this fragment.
        if (postsAdapter != null) postsAdapter.stopAudio(true);
        updateTabs();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: spinner on, adapter and upload subscription bound, any stale footer
        // dropped, and only then is the held data shown.
        showRefreshing();
        bindList();
        removeLoadingItem();

        if (isFeedsEmpty()) {
            // clearSubscriptions also resets endOfFeed, so paging can start again on the next
            // load.
            clearSubscriptions();
            showEmptyState(false);
        } else {
            // Feeds held by the fragment instance survive the view being destroyed, so they are
            // shown again here without a request.
            updateNewFeedButton();
            showList();
            if (!seenFeedIds.contains(latestFeed))
                seenFeedIds.add(latestFeed);

            postsAdapter.setPosts(feeds);
            hideRefreshing();
        }
        Common.getInstance();
        if (Common.isOffline()) {
            showErrorDialog();
        } else if ((savedInstanceState == null && refreshData) || refreshData) {
            showRefreshing();
            refreshData = false;
            refreshFeed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only runs when the activity's currentPage is 4 and the moods manager is in feed mode; it
        // then restores the activity chrome for the feed.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 && HalfPriceAndroidClientActivity.getInstance().moodsManager.viewMode == MoodsManager.STATE_FEED) {

            HalfPriceAndroidClientActivity.getInstance().moodsManager.viewMode = MoodsManager.STATE_FEED;
            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
            HalfPriceAndroidClientActivity.getInstance().resetPreferences();

            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.vmu_mood_toolbar_title));
            HalfPriceAndroidClientActivity.getInstance().appBarLayout.setExpanded(true);
            HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(false);
            HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);
            Common.getInstance();
            Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            EmojiCache.getInstance().setScrolling(false);
            fabManager.updateFabForState();
            // The compose button is rebound on each resume so that, while the feed shows, it opens
            // the moods post screen.
            HalfPriceAndroidClientActivity.getInstance().composeButton.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override public boolean onGuardedClick(View v) {
                    HalfPriceAndroidClientActivity.getInstance().openMoodsPost();
                    return false;
                }
            });
            if (!eventBus.isRegistered(this))
                eventBus.register(this);

            updateTabs();

            Common.getInstance();
            // Offline goes straight to the empty state. Otherwise the live feed is subscribed only
            // if reset has not set the composite to null.
            if (Common.isOffline()) {
                showEmptyState(false);
            } else if (subscriptions != null) {
                presenter.subscribeToFeed();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        if (postsAdapter != null) postsAdapter.dismissPopup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the bound view fields to null, which is why the refresh helpers and
        // scrollToTop check them for null.
        if (unbinder != null) unbinder.unbind();
        reset();
    }

    /**
     * Undoes the setup from onCreateView. Clearing includeExtras makes the next setUploadList do a
     * full rebind. The upload subscription is held outside the composite, so it is cancelled on
     * its own.
     */
    public final void reset() {
        if (eventBus != null) eventBus.unregister(this);
        if (postsAdapter != null) {
            postsAdapter.stopAudio(true);
            postsAdapter.includeExtras = false;
            postsAdapter.dismissPopup();
        }
        shouldScrollToTop = false;
        lastUploadStatus = "";
        clearSubscriptions();
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
            uploadSubscription = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    /**
     * Cancels only the live feed subscription, so load-more, merge and post-event work stay in the
     * composite.
     */
    public final void pause() {
        if (postsAdapter != null && postsAdapter.popupWindow != null) {
            postsAdapter.popupWindow.dismiss();
        }
        started = false;
        if (feedSubscription != null && !feedSubscription.isUnsubscribed()) feedSubscription.unsubscribe();
        if (subscriptions != null && subscriptions.hasSubscriptions())
            subscriptions.remove(feedSubscription);
        if (postsAdapter != null && postsAdapter.audioPlayer != null && postsAdapter.audioPlayer.isPlaying()) {
            postsAdapter.stopAudio(true);
        }
    }

    /**
     * Hides the new feed banner and scrolls to the newest posts.
     */
    @OnClick(R.id.new_feed)
    public void showNewsFeed() {
        newFeedAvailable = false;
        if (newFeed != null) {
            newFeed.setVisibility(View.GONE);
            scrollToTop(true);
        }
    }

    /**
     * Each upload event replaces the previous upload subscription. Status "0" scrolls to the
     * absolute top; status "2" scrolls to the first post below the upload rows. setUploadList may
     * consume the same flags later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsUploadEvent e) {
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
        uploadSubscription = presenter.subscribeToUploads("");
        shouldScrollToTop = !e.keepPosition;
        lastUploadStatus = e.status;
        if (shouldScrollToTop && lastUploadStatus.equals("0")) {
            scrollToTop(false);
        } else if (shouldScrollToTop && lastUploadStatus.equals("2")) {
            scrollToTop(true);
        }
    }

    /**
     * Sticky, so an event posted before registration is still delivered. In feed mode the sticky
     * copy is removed so it is not replayed, and the removed instance is the one handled. Outside
     * feed mode the event is handled but stays sticky.
     */
    @Subscribe(sticky = true)
    public void onEvent(MoodsPostEvent e) {
        MoodsPostEvent currentEvent = HalfPriceAndroidClientActivity.getInstance().moodsManager.viewMode == MoodsManager.STATE_FEED
                ? EventBus.getDefault().removeStickyEvent(MoodsPostEvent.class) : null;
        if (currentEvent != null) e = currentEvent;
        // The live feeds list is passed to the presenter; the subscription goes into the composite
        // so clearSubscriptions cancels it.
        postEventSubscription = presenter.handlePostEvent(e, feeds);
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(postEventSubscription);
    }

    @OnClick(R.id.btn_curpos)
    public void launchGroup() {
        // Swaps the tab selection and colours, the reverse of updateTabs, before handing over to
        // the groups view.
        btnNewsFeed.setSelected(false);
        btnGroup.setSelected(true);
        btnGroup.setTextColor(ContextCompat.getColor(getContext(), R.color.svm_white));
        btnNewsFeed.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));
        HalfPriceAndroidClientActivity.getInstance().moodsManager.showGroups(true, true);
    }

    @Override
    public final void showNewsFeed(MoodsNewsFeedResponse response) {
        if (response.getStatus() == 200 && response.getMoodsActivityModel() != null) {
            // Starts the presenter's live feed subscription if this fragment holds none.
            if (feedSubscription == null) presenter.subscribeToFeed();
            showList();
            if (isFeedsEmpty()) {
                lastFeed = response.getLastFeed();
                latestFeed = response.getFirstFeed();
                if (!seenFeedIds.contains(latestFeed)) seenFeedIds.add(latestFeed);
                feeds = response.getMoodsActivityModel();
                if (moodNewsFeedList.getAdapter() == null ) {
                    moodNewsFeedList.setAdapter(postsAdapter);
                }
                // Upload rows are settled before the posts are appended, so post positions start
                // after them.
                setUploadList(uploadList);
                postsAdapter.appendPosts(feeds, feeds.size());
                removeLoadingItem();
                hideRefreshing();
            } else {
                // The merge is handed the current list and both cursors. Its subscription joins
                // the composite so it is cancelled with the rest.
                feedUpdateSubscription = presenter.mergeNewsFeed(response, feeds, lastFeed, latestFeed);
                subscriptions.add(feedUpdateSubscription);
                loading = false;
            }
        } else {
            hideRefreshing();
            setUploadList(uploadList);
            if (response.getStatus() == 200 && response.getMoodsActivityModel() == null) {
                endOfFeed = true;
            }
            if (response.getMoodsActivityModel() != null) {
                lastFeed = response.getLastFeed();
                latestFeed = response.getFirstFeed();
            }
            // The empty-state text is the first-state text only for a 200 response with no data.
            if (isEmptyState()) showEmptyState(response.getStatus() == 200 && response.getMoodsActivityModel() == null);
            else showList();
            removeLoadingItem();
        }
    }

    @Override
    public final void setUploadList(List<MoodsContentModel> uploadList) {
        if (uploadList != null && uploadList.size() > 0) {
            // The view cache is sized to hold every upload row and post at once.
            moodNewsFeedList.setItemViewCacheSize(uploadList.size() + feeds.size());
            postsAdapter.setUploadList(uploadList);
            // With the same number of uploads, a full rebind happens when upload rows are not
            // already in the adapter; rows already there are redrawn, as an upload may have stopped.
            if (this.uploadList != null && this.uploadList.size() == uploadList.size()) {
                if (!postsAdapter.includeExtras) {
                    moodNewsFeedList.getRecycledViewPool().clear();
                    postsAdapter.notifyDataSetChanged();
                } else {
                    postsAdapter.notifyItemRangeChanged(0, uploadList.size());
                }
            } else {
                int previousSize = this.uploadList != null ? this.uploadList.size() : 0;
                if (uploadList.size() > previousSize) {
                    postsAdapter.notifyItemRangeInserted(0, uploadList.size() - previousSize);
                } else {
                    postsAdapter.notifyItemRangeRemoved(0, previousSize - uploadList.size());
                }
                postsAdapter.notifyItemRangeChanged(0, uploadList.size());
                // Only when uploads grew (or none were held before) are the pending upload-scroll
                // flags consumed and cleared.
                if (this.uploadList == null || uploadList.size() > this.uploadList.size()) {
                    if (shouldScrollToTop && lastUploadStatus.equals("0")) {
                        scrollToTop(false);
                    }
                    newFeedAvailable = false;
                    shouldScrollToTop = false;
                    lastUploadStatus = "";
                    updateRefreshEnabled();
                }
            }
            // Marks that upload rows are now in the adapter; the same-size branch and the empty
            // branch read this flag.
            postsAdapter.includeExtras = true;
        } else {
            postsAdapter.setUploadList(uploadList);
            // With no uploads now, any previous upload rows are removed. If none were recorded but
            // the adapter still flags extras, a full rebind is done instead.
            if (this.uploadList != null && this.uploadList.size() > 0) {
                postsAdapter.notifyItemRangeRemoved(0, this.uploadList.size());
            } else if (postsAdapter.includeExtras) {
                moodNewsFeedList.getRecycledViewPool().clear();
                postsAdapter.notifyDataSetChanged();
            }

            if (shouldScrollToTop && lastUploadStatus.equals("2")) {
                scrollToTop(true);
            }
            postsAdapter.includeExtras = false;
        }
        // Stored last, because every branch above compares against the previous list.
        this.uploadList = uploadList;
    }

    @Override
    public final void showLoadingItem() {
        // Announces a footer row at the end; hasFooter stops the scroll listener adding a second
        // one and lets removeLoadingItem find it.
        postsAdapter.notifyItemInserted(postsAdapter.getItemCount());
        postsAdapter.hasFooter = true;
        loading = false;
        Common.getInstance();
        if (Common.isOffline()) {
            showErrorDialog();
        } else if (!endOfFeed) {
            if (subscriptions == null) {
                subscriptions = new CompositeSubscription();
            }
            if (loadMoreSubscription != null) subscriptions.remove(loadMoreSubscription);
            // The next page is requested from lastFeed. The previous load-more is removed from the
            // composite before its replacement is added.
            loadMoreSubscription = presenter.loadFeed(lastFeed);
            if (loadMoreSubscription != null) subscriptions.add(loadMoreSubscription);
        }
    }

    @Override
    public final void onPostEventResult(int errorID, MoodsPostEventResultModel result) {
        int index = result.getIndex();
        MoodsActivityModel model = result.getMoodsActivityModel();
        switch (errorID) {
            case 0:
                loadMoreSubscription = presenter.loadFeed("");
                subscriptions.add(loadMoreSubscription);
                break;
            case 5:
                loading = true;
                if (index >= 0) {
                    // An in-place update needs both a network connection and SIP registration;
                    // otherwise only a snackbar is shown.
                    if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                        if (Utils.isSipRegistered(SipManager.getInstance().getHalfPriceService()
                                .getSipState())) {
                            feeds.set(index, model);
                            postsAdapter.updatePostAt(feeds, index);
                        } else {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                                    StringUtils.getString(R.string.connect_cannot_proceed));
                        }
                    } else {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                                StringUtils.getString(R.string.connect_cannot_proceed));
                    }
                }
                break;
            case 1:
            case 3:
                loading = true;
                if (index >= 0) {
                    if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                        if (Utils.isSipRegistered(SipManager.getInstance().getHalfPriceService()
                                .getSipState())) {
                            feeds.set(index, model);
                            MoodsPostModel updatedPost = model.getPost();
                            updatedPost.setCommentCount(updatedPost.getCommentCount());
                            updatedPost.setEmoteCount(updatedPost.getEmoteCount());
                            feeds.get(index).setPost(updatedPost);
                            feeds.get(index).setCommentList(model.getCommentList());
                            feeds.get(index).setMyEmote(model.getMyEmote());
                            removeLoadingItem();
                            setUploadList(uploadList);
                            postsAdapter.updatePostAt(feeds, index);
                        } else {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                                    StringUtils.getString(R.string.connect_cannot_proceed));
                        }
                    } else {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame,
                                StringUtils.getString(R.string.connect_cannot_proceed));
                    }
                }
                // This reload runs for codes 1 and 3 even when the update above was skipped.
                loadMoreSubscription = presenter.loadFeed("");
                subscriptions.add(loadMoreSubscription);
                break;
            case 2:
            case 4:
                if (index >= 0) {
                    // The post is removed from feeds first, so the adapter receives the shortened
                    // list with the same index.
                    feeds.remove(index);
                    postsAdapter.removePostAt(feeds, index);
                    removeLoadingItem();
                    setUploadList(uploadList);
                }
                Common.getInstance();
                Common.hideKeyboard(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public final void setFeedSubscription(Subscription t) {
        if (subscriptions == null) subscriptions = new CompositeSubscription();
        if (feedSubscription != null) subscriptions.remove(feedSubscription);
        feedSubscription = t;
        if (feedSubscription != null) subscriptions.add(feedSubscription);
    }

    @Override
    public final void showError() {
        hideRefreshing();
        removeLoadingItem();
        if (isEmptyState()) showEmptyState(false);
        else showList();
        // The snackbar text is chosen after the views are updated: the empty message when no feeds
        // or uploads remain, the error message otherwise.
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, isEmptyState() ? StringUtils.getString(R.string.vmu_news_feed_empty)
                : StringUtils.getString(R.string.vmu_news_feed_error));
    }

    @Override
    public final void showUpdatedNewsFeed(List<MoodsActivityModel> f, String latest, String last,
                                    boolean appendModeIsTrue, int insertAt) {
        if (postsAdapter != null && postsAdapter.editDeletePopupMenu != null) {
            postsAdapter.editDeletePopupMenu.dismiss();
        }
        removeLoadingItem();
        setUploadList(uploadList);
        moodNewsFeedList.setItemViewCacheSize(uploadList != null && uploadList.size() > 0
                ? uploadList.size() + f.size() : f.size());
        if (f.size() > 0) {
            if (!appendModeIsTrue) {
                postsAdapter.refreshPosts(f, insertAt);
            } else {
                // Taken when lastFeed is set and either the old list is longer than f or last is
                // older than lastFeed, which means an older page. Example: lastFeed "120", last
                // "100", f has 30 items, insertAt 20: 10 posts are inserted at 20.
                if (!TextUtils.isEmpty(lastFeed) && (TextUtils.isEmpty(lastFeed) || feeds.size() > f.size()
                        || Integer.valueOf(last) < Integer.valueOf(lastFeed))) {
                    postsAdapter.insertPosts(f, insertAt, f.size()-insertAt);
                } else {
                    postsAdapter.appendPosts(f, insertAt);
                    if (shouldScrollToTop && lastUploadStatus.equals("2")) {
                        scrollToTop(true);
                    }
                    shouldScrollToTop = false;
                    lastUploadStatus = "";
                    // More items than before means newer posts arrived. Away from the top they
                    // raise the banner; at the top the list scrolls past the uploads.
                    if (f.size() > feeds.size()) {
                        if (!isAtTop(false)) {
                            newFeedAvailable = true;
                            updateNewFeedButton();
                        } else {
                            scrollToTop(true);
                            newFeedAvailable = false;
                            updateRefreshEnabled();
                        }
                    } else {
                        newFeedAvailable = false;
                        updateRefreshEnabled();
                    }
                }
            }

            // feeds is replaced only after the adapter calls, so the size checks above compare
            // against the old list.
            feeds = f;
            // lastFeed keeps the smallest id seen and latestFeed the largest. Example: latestFeed
            // "150" and latest "160" moves latestFeed to "160".
            if (TextUtils.isEmpty(lastFeed) || (!TextUtils.isEmpty(lastFeed) && Integer.valueOf(last) < Integer.valueOf(lastFeed))) {
                lastFeed = last;
            }

            if (TextUtils.isEmpty(latestFeed) || (!TextUtils.isEmpty(latestFeed) && Integer.valueOf(latest) > Integer.valueOf(latestFeed))) {
                latestFeed = latest;
            }

            if (!seenFeedIds.contains(latest)) seenFeedIds.add(latest);
        }

        hideRefreshing();

    }

    /**
     * The adapter is attached only once. A fresh upload subscription is started and the view cache
     * is sized to cover uploads plus feeds.
     */
    public final void bindList() {
        if (moodNewsFeedList.getAdapter() == null) moodNewsFeedList.setAdapter(postsAdapter);
        setUploadList(uploadList);
        uploadSubscription = presenter.subscribeToUploads("");
        moodNewsFeedList.setItemViewCacheSize(uploadList != null && uploadList.size() > 0
                ? uploadList.size() + feeds.size() : feeds.size());
    }

    public final void showList() {
        noNewsFeedView.setVisibility(View.GONE);
        listParent.setVisibility(View.VISIBLE);
    }

    /**
     * The posted second call repeats setRefreshing after pending layout work, in case the direct
     * call has no visible effect yet. Freezing the list layout holds it still until hideRefreshing
     * unfreezes it.
     */
    private void showRefreshing() {
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(true);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(refreshLayout != null) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            });
            moodNewsFeedList.setLayoutFrozen(true);
        }
    }

    private void hideRefreshing() {
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
            moodNewsFeedList.setLayoutFrozen(false);
        }
    }

    /**
     * The footer is taken to be the last adapter position; no removal is announced when there are
     * no posts.
     */
    private void removeLoadingItem() {
        if (postsAdapter.hasFooter && postsAdapter.getPostsCount() > 0)
            postsAdapter.notifyItemRemoved(postsAdapter.getItemCount()-1);
        postsAdapter.hasFooter = false;
    }

    /**
     * true scrolls to the first post below the upload rows, false to position 0. Posting runs the
     * scroll after pending adapter changes, and uploadList is read when the runnable runs.
     */
    public final void scrollToTop(final boolean scrollToBottom) {
        newFeedAvailable = false;
        if (moodNewsFeedList != null) {
            moodNewsFeedList.post(new Runnable() {
                @Override
                public void run() {
                    if (moodNewsFeedList != null) {
                        if (scrollToBottom)
                            moodNewsFeedList.scrollToPosition(uploadList != null && uploadList.size() > 0
                                    ? uploadList.size() : 0);
                        else moodNewsFeedList.scrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * bringToFront keeps the banner above the list inside the shared parent.
     */
    private void updateNewFeedButton() {
        if (newFeedAvailable) {
            newFeed.bringToFront();
            newFeed.setVisibility(View.VISIBLE);
        } else {
            newFeed.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh is enabled only with the first row fully at the top, and reaching the top
     * also dismisses the new feed banner.
     */
    final void updateRefreshEnabled() {
        if (isAtTop(true)) {
            refreshLayout.setEnabled(true);
            if (newFeed != null) {
                newFeedAvailable = false;
                newFeed.setVisibility(View.GONE);
            }
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    public final void refreshFeed() {
        // Try refreshing a new feed
        Common.getInstance();
        // Offline stops the spinner. Otherwise the feed reloads from the newest item (empty
        // cursor); if NetworkUtils reports no connection, the request is still issued, but a
        // snackbar is shown and the spinner stopped.
        if (Common.isOffline()) {
            hideRefreshing();
        } else {
            loading = true;
            if (subscriptions == null) {
                subscriptions = new CompositeSubscription();
            }
            loadMoreSubscription = presenter.loadFeed("");
            if (loadMoreSubscription != null) subscriptions.add(loadMoreSubscription);
            if (!NetworkUtils.isConnected(getContext())) {
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131625467));
                hideRefreshing();
            }
        }
    }

    private void updateTabs() {
        // Selects the news feed tab and deselects the group tab, the reverse of launchGroup.
        btnNewsFeed.setBackgroundResource(Common.getTabBackground());
        btnNewsFeed.setTextColor(ContextCompat.getColor(getContext(), R.color.svm_white));
        btnNewsFeed.setSelected(true);
        btnGroup.setBackgroundResource(Common.getTabBackground());
        btnGroup.setTextColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));
        btnGroup.setSelected(false);
    }

    public final void showEmptyState(boolean isFirstState) {
        // Shown only when the composite exists with nothing pending, or when there are neither
        // feeds nor uploads; isFirstState picks the no-friend text over the announcements-empty
        // text.
        if ((subscriptions != null && !subscriptions.hasSubscriptions()) || isEmptyState()) {
            hideRefreshing();
            refreshLayout.setEnabled(true);
            noNewsFeedView.setVisibility(View.VISIBLE);
            listParent.setVisibility(View.GONE);
            tvEmptyState.setText(isFirstState ? StringUtils.getString(R.string.cm_moods_field_nofriend)
                    : StringUtils.getString(R.string.cm_moods_field_announcementsempty));
        }
    }

    private void showErrorDialog() {
        // The spinner is stopped before the no-network dialog opens.
        hideRefreshing();
        PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(),
                HalfPriceAndroidClientActivity.getInstance().moreManager).setListenerCode(0);
        dialog.positiveText = StringUtils.getString(R.string.cm_general_label_ok);
        dialog.negativeText = StringUtils.getString(R.string.vmu_moodsactivity_post_delete_negative).toUpperCase();
        dialog.setTitle(StringUtils.getString(R.string.connect_whoops))
                .setMessage(StringUtils.getString(R.string.cm_mainmenu_error_nonetwork))
                .show();
    }

    /** Cancel on the feed's error dialog: the feed stops until it is shown again. */
    public final void setActive(boolean active) {
        if (!active) {
            pause();
        }
    }

    /** Stops the voice post that is playing. */
    public final void stop() {
        if (postsAdapter != null) {
            postsAdapter.stopAudio(true);
        }
    }

    public final void clearSubscriptions() {
        // An unsubscribed CompositeSubscription cannot take new work, so it is set to null for
        // callers to recreate. Only feedSubscription is nulled alongside it.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
            subscriptions = null;
            feedSubscription = null;
        }
        endOfFeed = false;
    }

    /**
     * Example with 2 uploads and first visible position 2: false mode returns true, since the
     * first post is in view. true mode needs position 0 with a top edge at or below 0.
     */
    private boolean isAtTop(boolean isScrolledToTop) {
        // With true: the first item is fully at the top. With false: the first visible item is within the uploads.
        return layoutManager != null
                && layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition()) != null
                && (isScrolledToTop ? layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition()).getTop() >= 0
                && layoutManager.findFirstVisibleItemPosition() == 0
                : layoutManager.findFirstVisibleItemPosition() <= (uploadList != null && uploadList.size() > 0 ? uploadList.size() : 0));
    }

    /**
     * Empty only when there are no feeds and no upload rows.
     */
    public final boolean isEmptyState() {
        return isFeedsEmpty() && ((uploadList != null && uploadList.size() != 0) ? false : true);
    }

    private boolean isFeedsEmpty() {
        return feeds == null || feeds.size() == 0;
    }

}
