/*
 * Shows mood notifications in a pull-to-refresh list and keeps app and launcher badges cleared
 * while the screen is open. The presenter fetches pages of 50, and each response reaches
 * handleResponse. There, a MoodsNotificationMergeOnSubscribe combines the response with the held
 * list on an io thread and passes the result to a MoodsNotificationResultAction on the main
 * thread. showNotifications applies a list to the adapter, choosing a full rebind, an insert at
 * the top or an append from the paging state in currentPage, loadedPage and latestNotifId. The
 * swipe refresh resets that state. The two subscriptions are cancelled together on refresh, clear
 * and view destruction. EventBus registration lasts until releaseResources, and a TYPE_RELOAD
 * event forces a page-1 fetch.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import me.leolin.shortcutbadger.ShortcutBadger;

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
import ph.privivex.nce.moods.adapter.MoodsNotificationAdapter;
import ph.privivex.nce.moods.component.DaggerMoodsNotificationFragmentComponent;
import ph.privivex.nce.moods.contract.MoodsNotificationContract;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.model.MoodsNotificationInqResponse;
import ph.privivex.nce.moods.module.MoodsNotificationFragmentModule;
import ph.privivex.nce.moods.presenter.MoodsNotificationPresenter;
import ph.privivex.nce.moods.presenter.MoodsNotificationMergeOnSubscribe;
import ph.privivex.nce.moods.presenter.MoodsNotificationResultAction;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoodsNotificationFragment extends OptimizedFragment implements MoodsNotificationContract.View {

  @BindView(R.id.swipeRefreshLayout)
  SwipeRefreshLayout refreshLayout;
  @BindView(R.id.moods_main_area)
  LinearLayout parent;
  @BindView(R.id.recycler)
  public StatefulRecyclerView moodsNotificationRecycler;

  @BindView(R.id.no_notification_view)
  LinearLayout noNotificationView;

  /**
   * Set true only when a 200 response carries no list. Every other response path and
   * cancelSubscriptions set it back to false.
   */
  boolean endReached;
  /**
   * Set true when page 1 is requested and false when a further page is requested.
   */
  private boolean isLoadingMore;

  @Inject
  MoodsNotificationPresenter presenter;
  @Inject
  MoodsNotificationAdapter adapter;
  private AvatarManager avatarManager;
  private ToolbarManager toolbarManager;
  private FabButtonManager fabManager;
  /**
   * loadSubscription holds the latest presenter fetch and dataSubscription holds the merge started
   * in handleResponse.
   */
  private Subscription loadSubscription, dataSubscription;
  String TAG = MoodsNotificationFragment.class.getSimpleName();

  LinearLayoutManager layoutManager;

  /**
   * Id of the first item of the last applied list. It is set from page 1 before any later page
   * compares against it with Integer.valueOf, so by then it must hold a decimal number.
   */
  String latestNotifId = "";
  /**
   * currentPage is the page last requested, and loadedPage is the page whose data was last
   * applied.
   */
  int currentPage = 1;
  int loadedPage = 1;

  /**
   * Synchronized because the list is handed to the merge that runs on an io thread.
   */
  List<MoodsNotificationInfoModel> notifications =
      Collections.synchronizedList(new ArrayList<MoodsNotificationInfoModel>());

  /**
   * visible follows onStart, onStop and onPause. refreshRequested is set from outside and consumed
   * once in onActivityCreated.
   */
  public boolean visible, refreshRequested = false;

  private List<String> pendingIds = Collections.synchronizedList(new ArrayList<String>());

  public MoodsNotificationFragment() {}

  // Pauses avatar loading while the list is scrolling and resumes it when idle.
  static void updateAvatarLoading(int scrollState) {
    // State 0 is RecyclerView's idle state. Dragging or settling pauses avatar fetching, and
    // nothing changes while the activity is finishing.
    if (!HalfPriceAndroidClientActivity.getInstance().isFinishing()) {
      if (scrollState == 0) {
        VoopeeApplication.avatarFetcher.setPaused(false);
      } else {
        VoopeeApplication.avatarFetcher.setPaused(true);
      }
    }
  }

  // True when the first item is fully visible at the top of the list.
  static boolean isScrolledToTop(MoodsNotificationFragment fragment) {
    // Gives false when there is no layout manager, when the first visible view is not laid out, or
    // when its top is scrolled above the list.
    return fragment.layoutManager != null
        && fragment.layoutManager.findViewByPosition(
            fragment.layoutManager.findFirstVisibleItemPosition()) != null
        && fragment.layoutManager.findViewByPosition(
            fragment.layoutManager.findFirstVisibleItemPosition()).getTop() >= 0
        && fragment.layoutManager.findFirstVisibleItemPosition() == 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.recyclerview_moods, container, false);
    // Views are bound before injection, and the Dagger module is constructed with this fragment as
    // its argument.
    ButterKnife.bind(this, view);
    DaggerMoodsNotificationFragmentComponent.builder()
        .moodsNotificationFragmentModule(new MoodsNotificationFragmentModule(this))
        .build()
        .inject(this);

    fabManager = new FabButtonManager();
    toolbarManager = new ToolbarManager();
    avatarManager = new AvatarManager();
    refreshLayout.setColorSchemeColors(ContextCompat.getColor(
        HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));
    layoutManager =
        new CustomLinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());

    layoutManager.setItemPrefetchEnabled(true);
    // Prefetches seven rows ahead and caches 50 views. The cache size is later reset to the list
    // size whenever data is applied.
    layoutManager.setInitialPrefetchItemCount(7);
    layoutManager.setAutoMeasureEnabled(true);

    moodsNotificationRecycler.setLayoutManager(layoutManager);
    moodsNotificationRecycler.setHasFixedSize(true);
    moodsNotificationRecycler.setItemViewCacheSize(50);
    moodsNotificationRecycler.setDrawingCacheEnabled(true);
    moodsNotificationRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    moodsNotificationRecycler.addOnScrollListener(new MoodsNotificationScrollListener(this));

    // Guarded because onResume may also register, and EventBus rejects a second registration of
    // the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(
        StringUtils.getString(R.string.notification));
    // Opening the screen posts TYPE_UPDATE and then clears the badge. When the activity's fab
    // manager exists, the badge is cleared there. Otherwise the message badge is zeroed, the total
    // is recomputed as the sum of the five counters, and that total is applied to the launcher
    // icon.
    EventBus.getDefault().post(new MoodsNotificationEvent(MoodsNotificationEvent.TYPE_UPDATE));

    if (HalfPriceAndroidClientActivity.getInstance() != null
        && HalfPriceAndroidClientActivity.getInstance().fabButtonManager != null) {
      HalfPriceAndroidClientActivity.getInstance().fabButtonManager.setBadgeCount(0);
    } else {
      Common.getInstance().setMessageBadge(0);
      Common.getInstance().setTotalBadge(
          (Common.getInstance().getMessageCount() + Common.getInstance().getCallCount() + Common.getInstance()
              .getMoodsCount() + Common.getInstance().getNotifCount() + Common.getInstance().getMoreCount()));
      ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadge());
    }
    "refreshData:: ".concat(String.valueOf(refreshRequested));

    Common.getInstance();
    // Without a SIM, no fetch happens; the spinner is stopped and an informational dialog is shown
    // instead.
    if (Common.isSimMissing()) {
      hideRefreshing();
      PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(),
          HalfPriceAndroidClientActivity.getInstance().moreManager).setListenerCode(0);
      dialog.positiveText = StringUtils.getString(R.string.ok);
      dialog.negativeText = StringUtils.getString(R.string.cancel).toUpperCase();
      dialog.setTitle(StringUtils.getString(R.string.sim_missing_notif))
          .setMessage(StringUtils.getString(R.string.no_sim_card))
          .show();
    } else {
      // With no held list, or with unread notifications counted, pending work is cancelled and
      // showEmptyState runs. That hides the list only when it is empty. Otherwise the held rows
      // are rebound at once.
      if (notifications == null || notifications.size() == 0 || Common.getInstance().getNotifCount() > 0) {
        endReached = false;

        cancelSubscriptions();
        showEmptyState();
      } else {
        showRefreshing();
        moodsNotificationRecycler.setVisibility(View.VISIBLE);
        noNotificationView.setVisibility(View.GONE);
        moodsNotificationRecycler.setItemViewCacheSize(notifications.size());
        setNotifications(notifications);
        hideRefreshing();
      }

      // The condition is true exactly when refreshRequested is set. The flag is cleared before
      // loading so the refresh runs once.
      if ((savedInstanceState == null && refreshRequested) || refreshRequested) {
        showRefreshing();
        refreshRequested = false;
        loadNotifications();
      }
    }

    // Pull-to-refresh restarts paging at page 1 and forgets the latest id. It freezes the layout
    // until hideRefreshing unfreezes it, empties the held list, cancels pending work and fetches
    // page 1 again.
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        endReached = false;
        currentPage = 1;
        loadedPage = 1;
        latestNotifId = "";

        moodsNotificationRecycler.setLayoutFrozen(true);

        if (notifications != null) {
          notifications.clear();
        }

        cancelSubscriptions();
        loadNotifications();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only when the activity's currentPage is 4 and its fab state is 9 does resume reconfigure the
    // toolbar, fab, compose button and tab bar. In that case it also registers with EventBus if
    // needed.
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4
        && HalfPriceAndroidClientActivity.getInstance().fabButtonManager.state == 9) {
      HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
      HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
      HalfPriceAndroidClientActivity.getInstance()
          .setToolbarTitle(StringUtils.getString(R.string.title_moods_main));
      HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
      this.fabManager.updateFabForState();
      HalfPriceAndroidClientActivity.getInstance().composeButton.setOnClickListener(
          new ClickGuard.GuardedOnClickListener() {
            @Override
            public final boolean onGuardedClick(View view) {
              //we open compose page for moods
              HalfPriceAndroidClientActivity.getInstance().openMoodsPost();
              return false;
            }
          });

      Common.getInstance().hideKeyboard(HalfPriceAndroidClientActivity.getInstance());

      HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.setVisibility(View.GONE);
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing stops avatar fetching. onStart does not resume it; updateAvatarLoading does, once a
    // scroll becomes idle.
    deactivate();
  }

  public final void deactivate() {
    visible = false;
    VoopeeApplication.avatarFetcher.setPaused(true);
  }

  @Override public void onStart() {
    super.onStart();
    visible = true;
  }

  @Override public void onStop() {
    super.onStop();
    visible = false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    releaseResources();
  }

  /**
   * Cancels both subscriptions and unregisters from EventBus before posting TYPE_UPDATE, so this
   * fragment does not receive its own event. The badge is then cleared the same way as in
   * onActivityCreated.
   */
  public final void releaseResources() {
    cancelSubscriptions();
    EventBus.getDefault().unregister(this);
    EventBus.getDefault().post(new MoodsNotificationEvent(MoodsNotificationEvent.TYPE_UPDATE));

    if (HalfPriceAndroidClientActivity.getInstance() != null
        && HalfPriceAndroidClientActivity.getInstance().fabButtonManager != null) {
      HalfPriceAndroidClientActivity.getInstance().fabButtonManager.setBadgeCount(0);
    } else {
      Common.getInstance().setMessageBadge(0);
      Common.getInstance().setTotalBadge(
          (Common.getInstance().getMessageCount() + Common.getInstance().getCallCount() + Common.getInstance()
              .getMoodsCount() + Common.getInstance().getNotifCount() + Common.getInstance().getMoreCount()));
      ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadge());
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void handleResponse(final MoodsNotificationInqResponse notifModel) {
    // A 200 response with a list starts the merge. loadedPage and currentPage are passed as they
    // are at this moment, so later page changes do not affect a merge already running.
    if (notifModel.getStatus() == 200) {
      if (notifModel.getMoodsNotifModel() != null
          && notifModel.getMoodsNotifModel().getList() != null) {

        endReached = false;
        dataSubscription = Observable.create(new MoodsNotificationMergeOnSubscribe(presenter, notifications,
            loadedPage, currentPage, notifModel.getMoodsNotifModel().getList()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new MoodsNotificationResultAction(presenter));
      } else {
        // A 200 response without a list marks the end as reached, drops the loading footer and
        // shows the empty state.
        hideRefreshing();

        endReached = true;
        removeLoadingItem();
        showEmptyState();
      }
    } else {
      // Any other status drops the footer and shows the empty state, but leaves endReached false.
      hideRefreshing();
      "notificationData.getStatus(): ".concat(String.valueOf(notifModel.getStatus()));

      endReached = false;
      removeLoadingItem();
      showEmptyState();
    }
  }

  @Override public final void showError() {
    showEmptyState();
    // The message says "loading" when nothing is held and "update" when older rows are still
    // shown.
    SnackBarManager.showSnackBar(HalfPriceAndroidClientActivity.getInstance().contentFrame,
        (notifications == null || notifications.size() == 0)
            ? StringUtils.getString(R.string.error_loading_notifications)
            : StringUtils.getString(R.string.error_update_notifications));
  }

  @Override public final void showEmptyState() {
    hideRefreshing();

    // Pull-to-refresh is re-enabled here. The placeholder replaces the list only when nothing is
    // held, so a failed refresh keeps the old rows.
    refreshLayout.setEnabled(true);

    if (notifications == null || notifications.size() == 0) {
      moodsNotificationRecycler.setVisibility(View.GONE);
      noNotificationView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void showNotifications(final List<MoodsNotificationInfoModel> currentFeeds) {
    "currentFeeds size:".concat(String.valueOf(currentFeeds.size()));

    "updated-currentPage: ".concat(String.valueOf(currentPage));

    // Page 1 rebinds the whole list and records its first id, so the list must not be empty here.
    if (currentPage == 1) {
      setNotifications(currentFeeds);
      loadedPage = currentPage;
      latestNotifId = currentFeeds.get(0).getNotifId();
    } else {
      removeLoadingItem();
      // Example: 50 rows held and 100 received. If the first id is "120" against a latest of
      // "118", the 50 extra rows are inserted at the top. If the first id is unchanged, they are
      // appended at position 50, or 51 with a header.
      updateNotifications(currentFeeds, currentFeeds.size() - notifications.size(),
          (currentFeeds.get(0).getNotifId() != null
              && Integer.valueOf(currentFeeds.get(0).getNotifId())
              > Integer.valueOf(latestNotifId)));

      // loadedPage and latestNotifId advance only when the size changed, so a page that adds
      // nothing does not count as loaded.
      if (currentFeeds.size() != notifications.size()) {
        loadedPage = currentPage;
        latestNotifId = currentFeeds.get(0).getNotifId();
      }
    }
    // The received list replaces the held one, and it is the list the next response is merged
    // against.
    notifications = currentFeeds;
    moodsNotificationRecycler.setVisibility(View.VISIBLE);
    noNotificationView.setVisibility(View.GONE);
    hideRefreshing();
  }

  @Override public final void loadNextPage() {
    // Signals a row inserted at the current end and marks the footer as shown, so
    // removeLoadingItem can later take it out.
    adapter.notifyItemInserted(adapter.getItemCount());
    adapter.hasFooter = true;
    isLoadingMore = false;
    // Increments the counter, then requests that page. Page size is passed as the string
    // "50".
    loadSubscription = presenter.fetchNotifications(++currentPage, "50");
  }

  /**
   * Always fetches page 1. The request is issued before the connectivity check, and when offline a
   * snackbar appears and the spinner stops.
   */
  public final void loadNotifications() {
    Common.getInstance();
    if (Common.isSimMissing()) {
      hideRefreshing();
    } else {
      isLoadingMore = true;

      loadSubscription = presenter.fetchNotifications(1, "50");

      if (!NetworkUtils.isConnected(getContext())) {
        SnackBarManager.showSnackBar(HalfPriceAndroidClientActivity.getInstance().contentFrame,
            StringUtils.getString(R.string.no_connection));
        hideRefreshing();
      }
    }
  }

  private void showRefreshing() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
      // setRefreshing is repeated in a posted Runnable so it is applied again after the layout's
      // queued work runs. The null check matters because refreshLayout is nulled by the binding's
      // unbind.
      refreshLayout.post(new Runnable() {
        @Override
        public void run() {
          if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
          }
        }
      });

      // The list stays frozen while refreshing, and hideRefreshing unfreezes it.
      moodsNotificationRecycler.setLayoutFrozen(true);
    }
  }

  private void hideRefreshing() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
      refreshLayout.post(new Runnable() {
        @Override
        public void run() {
          if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
          }
        }
      });

      moodsNotificationRecycler.setLayoutFrozen(false);
    }
  }

  private void removeLoadingItem() {
    // The last position is reported as removed only while the footer is shown, and the flag is
    // cleared in every case.
    if (adapter.hasFooter) {
      adapter.notifyItemRemoved(adapter.getItemCount() - 1);
    }
    adapter.hasFooter = false;
  }

  private void setNotifications(List<MoodsNotificationInfoModel> list) {
    removeLoadingItem();
    // An empty list, or a new list no longer than it, swaps in the whole new list with a full
    // refresh. Otherwise the rows beyond the current count are treated as inserted at the top.
    if (notifications == null || notifications.size() == 0 || list.size() <= notifications.size()) {
      // The adapter is attached only when the first data arrives.
      if (moodsNotificationRecycler.getAdapter() == null) {
        moodsNotificationRecycler.setAdapter(adapter);
      }

      moodsNotificationRecycler.setItemViewCacheSize(list.size());
      adapter.notifications = list;
      adapter.data = list;
      // Any exception from the full refresh is ignored, so the adapter keeps the new list even if
      // the notify call fails.
      try {
        adapter.notifyDataSetChanged();
      } catch (Exception nullEx) {
      }
    } else {
      updateNotifications(list, list.size() - notifications.size(), true);
    }
  }

  private void updateNotifications(List<MoodsNotificationInfoModel> list, int sizeAffected, boolean insertAtTop) {
    if (moodsNotificationRecycler.getAdapter() == null) {
      moodsNotificationRecycler.setAdapter(adapter);
    }

    // When the sizes are equal, rows are rebound in place over the first sizeAffected positions
    // without any insert.
    if (list.size() == notifications.size()) {
      adapter.notifications = list;
      adapter.data = list;
      try {
        adapter.notifyItemRangeChanged(0, sizeAffected);
      } catch (Exception e) {
      }
    } else {
      if (insertAtTop) {
        new StringBuilder("insertNewPost: list size:: ").append(list.size())
            .append(", sizeAffected:: ").append(sizeAffected);
        try {
          adapter.notifications = list;
          adapter.data = list;
          // New rows start at position 1 when the adapter shows a header and at 0 otherwise.
          adapter.notifyItemRangeInserted(adapter.hasHeader ? 1 : 0, sizeAffected);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // For an append, the first new row follows the rows already held; for example, a size of
        // 100 with 50 new rows gives a start of 50.
        int startPos = list.size() - sizeAffected;
        new StringBuilder("insertPosts: list size:: ").append(list.size())
            .append(", sizeAffected:: ").append(sizeAffected)
            .append(", startPos:: ").append(startPos);
        // Only a positive count no larger than the list is applied as an insert. A shrunken list
        // gives a negative count and falls through to a full refresh.
        if (sizeAffected != 0 && sizeAffected >= 0 && startPos < list.size()
            && sizeAffected <= list.size()) {
          adapter.notifications = list;
          adapter.data = list;
          try {
            int position;
            // Shift by one when the adapter shows a header row
            if (startPos < 0) {
              position = adapter.hasHeader ? 1 : startPos;
            } else {
              position = adapter.hasHeader ? startPos + 1 : startPos;
            }
            adapter.notifyItemRangeInserted(position, sizeAffected);
          } catch (Exception e) {
          }
        } else {
          adapter.notifyDataSetChanged();
        }
      }
    }

    moodsNotificationRecycler.setItemViewCacheSize(list.size());
  }

  /** Cancel on the notifications' dialog: the loading stops. */
  public final void clear() {
    cancelSubscriptions();
    hideRefreshing();
  }

  /**
   * Each subscription is cancelled and nulled only if it is still active, and endReached is reset
   * in every case.
   */
  public final void cancelSubscriptions() {
    if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
      loadSubscription.unsubscribe();
      loadSubscription = null;
    }
    if (dataSubscription != null && !dataSubscription.isUnsubscribed()) {
      dataSubscription.unsubscribe();
      dataSubscription = null;
    }
    endReached = false;
  }

  @Subscribe
  public void onEvent(MoodsNotificationEvent event) {
    "event:: ".concat(String.valueOf(event));

    // Other types, including the TYPE_UPDATE this fragment posts, are ignored here.
    if (event.type == MoodsNotificationEvent.TYPE_RELOAD) {
      isLoadingMore = true;
      loadSubscription = presenter.fetchNotifications(1, "50");
    }
  }
}
