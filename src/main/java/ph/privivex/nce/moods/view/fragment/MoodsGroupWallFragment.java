/*
 * Shows a group's wall through an injected presenter. onCreateView binds the views, injects the
 * presenter and adapter, reads the group from the arguments, and wires paging and pull-to-refresh.
 * onActivityCreated joins the event bus and asks for the uploads. The presenter answers through
 * the contract callbacks, which replace or patch the posts list, hand it to the adapter and switch
 * between the list and the empty view. Paging uses lastFeed as a cursor and endOfWall as a stop.
 * Every subscription goes into one composite, which onDestroyView cancels and replaces.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.component.DaggerMoodsNewsFeedComponent;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.module.MoodsNewsFeedModule;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * The wall of one group: its posts, newest first, with the group's uploads above them. Reached
 * with the group's id, name, description and picture.
 */
public class MoodsGroupWallFragment extends OptimizedFragment implements MoodsNewsFeedContract.View {

    @Inject
    MoodsNewsFeedPresenter presenter;
    @Inject
    public MoodsPostsAdapter postsAdapter;

    @BindView(R.id.voopee_swipe_container)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.group_wall_new_posts)
    TextView newPosts;
    @BindView(R.id.voopee_group_wall_list)
    public StatefulRecyclerView moodsGroupWallRecycler;
    @BindView(R.id.no_group_wall_view)
    LinearLayout noGroupWallView;
    @BindView(R.id.swipe_parent)
    LinearLayout parent;

    public String groupId;
    public String groupName;
    public String groupDesc;
    public String groupImg;

    /**
     * Handed to the presenter's merge and post-event calls. It is replaced as a whole when a first
     * page or a merged feed arrives, so any holder of the old reference keeps the old list.
     */
    List<MoodsActivityModel> posts = Collections.synchronizedList(new ArrayList<MoodsActivityModel>());
    List<MoodsContentModel> uploadList;
    /**
     * Cursor for the next older page. While it is empty, showLoadingItem requests nothing.
     */
    String lastFeed = "";
    /**
     * Set by a 200 response with no posts. It blocks page loads until refresh clears it.
     */
    boolean endOfWall;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the subscriptions started here so that they can be cancelled together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moods_group_wall, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The module receives the recycler and the refresh layout, so injection has to follow
        // ButterKnife binding; before binding those fields are null.
        DaggerMoodsNewsFeedComponent.builder()
                .moodsNewsFeedModule(new MoodsNewsFeedModule(this, moodsGroupWallRecycler, refreshLayout))
                .build()
                .inject(this);

        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("groupId");
            groupName = arguments.getString("groupName");
            groupDesc = arguments.getString("groupDesc");
            groupImg = arguments.getString("groupImg");
        }
        // The presenter gets the group id before any load; with no arguments it gets null.
        presenter.groupId = groupId;

        layoutManager = new CustomLinearLayoutManager(getActivity());
        moodsGroupWallRecycler.setLayoutManager(layoutManager);
        // Set after the layout manager, because attachAdapter restores saved scroll state only
        // when a layout manager is present.
        moodsGroupWallRecycler.attachAdapter(postsAdapter);
        moodsGroupWallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked on every scroll state change. With 20 items and the last visible index
                // at 19 (19 >= 20 - 1), the next page is requested. A short list whose last item
                // is already on screen triggers this too.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    showLoadingItem();
                }
                postsAdapter.dismissPopup();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check avoids registering twice when the view is recreated, which the event bus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (refreshLayout != null) {
            // The spinner stays on until showNewsFeed or showError turns it off.
            refreshLayout.setRefreshing(true);
        }
        // shows the group's uploads, then loads its newest posts
        add(presenter.subscribeToUploads(groupId));
    }

    @Override
    public void onResume() {
        super.onResume();
        HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(groupName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // An unsubscribed composite cancels anything added later, so a fresh one is needed for the
        // next view.
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
        if (postsAdapter != null) {
            postsAdapter.stopAudio(true);
            postsAdapter.dismissPopup();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Loads the newest posts of the group again.
     */
    public final void refresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        // Clearing the flag lets paging resume after a refresh.
        endOfWall = false;
        // An empty cursor asks for the newest page.
        add(presenter.loadFeed(""));
    }

    @OnClick(R.id.group_wall_new_posts)
    public void showNewPosts() {
        newPosts.setVisibility(View.GONE);
        moodsGroupWallRecycler.scrollToPosition(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsUploadEvent event) {
        add(presenter.subscribeToUploads(groupId));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsPostEvent event) {
        // As a sticky subscriber, this also receives a post event sent before registration, at the
        // moment register runs.
        add(presenter.handlePostEvent(event, posts));
    }

    private void add(Subscription subscription) {
        // Presenter calls can return null; those are not added.
        if (subscription != null) {
            subscriptions.add(subscription);
        }
    }

    @Override
    public final void showNewsFeed(MoodsNewsFeedResponse response) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        List<MoodsActivityModel> page = response.getMoodsActivityModel();
        // If the list is empty, the page is taken as it is and its cursor is recorded. Otherwise
        // the presenter merges the page with the current posts, given the current cursor and the
        // id of the top post.
        if (response.getStatus() == 200 && page != null) {
            if (posts.isEmpty()) {
                posts = Collections.synchronizedList(new ArrayList<>(page));
                lastFeed = response.getLastFeed();
                postsAdapter.setPosts(posts);
            } else {
                add(presenter.mergeNewsFeed(response, posts, lastFeed, posts.isEmpty() ? "" : posts.get(0).getPost().getId()));
            }
        } else if (response.getStatus() == 200) {
            endOfWall = true;
        }
        showList();
    }

    @Override
    public final void showUpdatedNewsFeed(List<MoodsActivityModel> feeds, String latest, String last, boolean append, int insertAt) {
        // Worked out before posts is replaced: new posts count as on top only for an append whose
        // latest id is numerically greater than the current top id.
        boolean newOnTop = append && !TextUtils.isEmpty(latest) && !posts.isEmpty()
                && newer(latest, posts.get(0).getPost().getId());
        posts = Collections.synchronizedList(new ArrayList<>(feeds));
        // The cursor only moves to older posts. With lastFeed "500", a last of "480" replaces it
        // and "520" does not. A non-numeric id is taken only while lastFeed is empty.
        if (!TextUtils.isEmpty(last) && (TextUtils.isEmpty(lastFeed) || newer(lastFeed, last))) {
            lastFeed = last;
        }
        postsAdapter.setPosts(posts);
        // The banner shows only when the user is scrolled away from index 0, where the new posts
        // would otherwise already be visible.
        if (newOnTop && layoutManager.findFirstVisibleItemPosition() > 0) {
            newPosts.setVisibility(View.VISIBLE);
        }
        showList();
    }

    @Override
    public final void setUploadList(List<MoodsContentModel> uploadList) {
        this.uploadList = uploadList;
        postsAdapter.setUploadList(uploadList);
        // The extras row is included only for a non-empty upload list. A full redraw follows
        // because that row may appear or vanish.
        postsAdapter.includeExtras = uploadList != null && uploadList.size() > 0;
        postsAdapter.notifyDataSetChanged();
        showList();
    }

    @Override
    public final void showLoadingItem() {
        // Before the first page arrives, lastFeed is empty, so scrolling to the bottom requests
        // nothing.
        if (!endOfWall && !TextUtils.isEmpty(lastFeed)) {
            add(presenter.loadFeed(lastFeed));
        }
    }

    @Override
    public final void onPostEventResult(int state, MoodsPostEventResultModel result) {
        int index = result.getIndex();
        // A negative index means the post is not in the list, so nothing changes and showList is
        // skipped.
        if (index < 0) {
            return;
        }
        // States 1, 3 and 5 replace the post at the index (when the result carries one), 2 and 4
        // remove it, and any other state reloads the wall.
        switch (state) {
            case 1:
            case 3:
            case 5:
                if (result.getMoodsActivityModel() != null) {
                    posts.set(index, result.getMoodsActivityModel());
                    postsAdapter.updatePostAt(posts, index);
                }
                break;
            case 2:
            case 4:
                posts.remove(index);
                postsAdapter.removePostAt(posts, index);
                break;
            default:
                refresh();
                break;
        }
        showList();
    }

    @Override
    public final void setFeedSubscription(Subscription subscription) {
        add(subscription);
    }

    @Override
    public final void showError() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        showList();
    }

    /**
     * Post ids grow with time, so a larger id is a newer post.
     */
    static boolean newer(String id, String than) {
        try {
            // Compared as integers: "12" against "9" gives true, where string order would give
            // false. Ids that are non-numeric or beyond int range throw and count as not newer.
            return Integer.parseInt(id) > Integer.parseInt(than);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void showList() {
        // The field is null once the views are unbound; then there is nothing to update.
        if (noGroupWallView == null) {
            return;
        }
        // The wall counts as empty only with no posts and no uploads; uploads alone keep the list
        // shown.
        boolean empty = posts.isEmpty() && (uploadList == null || uploadList.isEmpty());
        noGroupWallView.setVisibility(empty ? View.VISIBLE : View.GONE);
        moodsGroupWallRecycler.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
