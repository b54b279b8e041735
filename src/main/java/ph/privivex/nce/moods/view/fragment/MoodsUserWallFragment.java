/*
 * Shows one user's posts through an injected presenter. onCreateView binds the views, injects,
 * reads the user from the arguments, and sets up paging and pull-to-refresh. onActivityCreated
 * joins the event bus and starts the first load. refresh cancels pending requests and resets the
 * cursor, the end flag and the list before loading from cursor "0". Results come back through
 * showWall, which appends only unseen post ids, and through other callbacks that replace or patch
 * the list. Every subscription sits in one composite, which onDestroyView cancels and replaces.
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

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.component.DaggerMoodsUserWallComponent;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;
import ph.privivex.nce.moods.module.MoodsUserWallModule;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;
import ph.privivex.nce.moods.view.custom.StatefulRecyclerView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * The wall of one user inside the Moods page: the user's posts, newest first, under a header
 * with the user's name and picture.
 */
public class MoodsUserWallFragment extends OptimizedFragment implements MoodsUserWallContract.View {

    @Inject
    MoodsUserWallPresenter presenter;
    @Inject
    public MoodsPostsAdapter postsAdapter;

    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.main_background)
    LinearLayout parent;
    @BindView(R.id.new_posts)
    TextView newPosts;
    @BindView(R.id.recycler)
    public StatefulRecyclerView moodsUserWallRecycler;
    @BindView(R.id.no_news_feed_view)
    LinearLayout noNewsFeedView;

    public String followeeId;
    public String userName;
    public String userPhoto;
    /**
     * The post of this wall being edited, while its composer is open.
     */
    public MoodsActivityModel editingPost;

    /**
     * Replaced rather than cleared by refresh and showActivities, so the adapter receives a new
     * list reference each time.
     */
    List<MoodsActivityModel> wallPosts = Collections.synchronizedList(new ArrayList<MoodsActivityModel>());
    /**
     * "0" asks for the newest page; later responses move the cursor on.
     */
    String lastWall = "0";
    boolean endOfWall;
    private LinearLayoutManager layoutManager;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moods_user_wall, container, false);
        unbinder = ButterKnife.bind(this, view);
        DaggerMoodsUserWallComponent.builder()
                .moodsUserWallModule(new MoodsUserWallModule(this, moodsUserWallRecycler))
                .build()
                .inject(this);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each value falls back to an older key, for example "number" when "userFollowee" is
            // absent. With neither key the field is null.
            followeeId = arguments.getString("userFollowee", arguments.getString("number"));
            userName = arguments.getString("userName", arguments.getString("name"));
            userPhoto = arguments.getString("userPhoto", arguments.getString("photo"));
        }

        layoutManager = new CustomLinearLayoutManager(getActivity());
        moodsUserWallRecycler.setLayoutManager(layoutManager);
        moodsUserWallRecycler.attachAdapter(postsAdapter);
        moodsUserWallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A repeated request for the same cursor adds no duplicates, because showWall
                // skips ids already listed.
                if (!endOfWall && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    add(presenter.loadUserWall(lastWall, followeeId));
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
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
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
     * The number of the user whose wall this is.
     */
    public final String getOwnerNumber() {
        return followeeId;
    }

    /**
     * Whether the wall's list is longer than the page, so that it scrolls (and the toolbar with
     * it); false while the wall has no list on screen.
     */
    public final boolean isScrollable() {
        return moodsUserWallRecycler != null && (moodsUserWallRecycler.canScrollVertically(1)
                || moodsUserWallRecycler.canScrollVertically(-1));
    }

    /**
     * Loads the newest posts of the user again.
     */
    public final void refresh() {
        // clear cancels pending requests but, unlike unsubscribe, leaves the composite usable for
        // the add below.
        subscriptions.clear();
        lastWall = "0";
        endOfWall = false;
        // The adapter keeps the old list until showWall or showActivities hands it this one.
        wallPosts = Collections.synchronizedList(new ArrayList<MoodsActivityModel>());
        add(presenter.loadUserWall(lastWall, followeeId));
    }

    @OnClick(R.id.new_posts)
    public void showNewPosts() {
        newPosts.setVisibility(View.GONE);
        moodsUserWallRecycler.scrollToPosition(0);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MoodsPostEvent event) {
        // Every post event reloads the wall. A sticky event already waiting is delivered during
        // register in onActivityCreated, whose own refresh right after then clears that first
        // request.
        refresh();
    }

    /** Cancel on the wall's dialog: its requests stop. */
    public final void reset() {
        // Uses clear, so the composite still accepts later requests.
        subscriptions.clear();
    }

    private void add(Subscription subscription) {
        if (subscription != null) {
            subscriptions.add(subscription);
        }
    }

    /**
     * Called by the posts adapter when one of the user's uploads was dropped.
     */
    public final void setUploadList(List<MoodsContentModel> uploadList) {
        postsAdapter.setUploadList(uploadList);
        postsAdapter.notifyDataSetChanged();
    }

    @Override
    public final void showWall(MoodsUserWallResponse response) {
        if (response.getStatus() == 200 && response.getMoodsActivityModel() != null) {
            for (MoodsActivityModel model : response.getMoodsActivityModel()) {
                // Posts whose id is already listed are skipped, so a page that overlaps the
                // previous one adds only new ids. Posts without a post or an id are never treated
                // as duplicates.
                if (indexOf(model) < 0) {
                    wallPosts.add(model);
                }
            }
            // When a response gives no cursor, the old one stays, so the next scroll asks for the
            // same page again.
            if (!TextUtils.isEmpty(response.getLastWall())) {
                lastWall = response.getLastWall();
            }
            postsAdapter.setPosts(wallPosts);
        } else if (response.getStatus() == 200) {
            endOfWall = true;
            postsAdapter.setPosts(wallPosts);
        }
        showList();
    }

    private int indexOf(MoodsActivityModel model) {
        for (int i = 0; i < wallPosts.size(); i++) {
            MoodsActivityModel shown = wallPosts.get(i);
            if (shown.getPost() != null && model.getPost() != null && shown.getPost().getId() != null
                    && shown.getPost().getId().equals(model.getPost().getId())) {
                return i;
            }
        }
        return -1;
    }

    private void showList() {
        if (noNewsFeedView == null) {
            return;
        }
        noNewsFeedView.setVisibility(wallPosts.isEmpty() ? View.VISIBLE : View.GONE);
        // The recycler stays visible even when the wall is empty; only the empty view toggles.
        moodsUserWallRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showLoading() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public final void hideLoading() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onLoadFailed() {
        hideLoading();
        showList();
    }

    @Override
    public final void showContents(List<MoodsContentModel> contents) {
        setUploadList(contents);
    }

    @Override
    public final void onPostSaved() {
        // Saving and deleting both reload from the first page rather than patching the list.
        refresh();
    }

    @Override
    public final void onPostDeleted() {
        refresh();
    }

    @Override
    public final void showActivities(List<MoodsActivityModel> activities, String template, String message) {
        // Replaces the whole list and leaves the cursor and the end flag unchanged.
        wallPosts = Collections.synchronizedList(new ArrayList<>(activities));
        postsAdapter.setPosts(wallPosts);
        showList();
    }

    @Override
    public final void showPostEventResult(int position, MoodsPostEventResultModel result) {
        // An out-of-range position or a result without a post leaves the list unchanged.
        if (position >= 0 && position < wallPosts.size() && result.getMoodsActivityModel() != null) {
            wallPosts.set(position, result.getMoodsActivityModel());
            postsAdapter.updatePostAt(wallPosts, position);
        }
    }

    @Override
    public final void onPostShared() {
    }
}
