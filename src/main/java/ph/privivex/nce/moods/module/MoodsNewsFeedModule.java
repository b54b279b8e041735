/*
 * Dagger module for the news feed screen. It provides an unscoped presenter bound to the view, and
 * a posts adapter wired to the same view, its RecyclerView and its SwipeRefreshLayout.
 */
package ph.privivex.nce.moods.module;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;

@Module
public class MoodsNewsFeedModule {

    private final MoodsNewsFeedContract.View view;
    private final RecyclerView recyclerView;
    private final SwipeRefreshLayout refreshLayout;

    public MoodsNewsFeedModule(MoodsNewsFeedContract.View view, RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        this.view = view;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
    }

    @Provides
    MoodsNewsFeedPresenter providePresenter() {
        return new MoodsNewsFeedPresenter(view);
    }

    /**
     * The adapter comes with the menu of its list's posts.
     */
    @Provides
    MoodsPostsAdapter providePostsAdapter() {
        // The view is cast to Fragment, so it must be a Fragment or injection throws
        // ClassCastException. The flag passed here is false, where the user-wall module passes
        // true.
        MoodsPostsAdapter adapter = new MoodsPostsAdapter(((Fragment) view).getActivity(), false, (Fragment) view, recyclerView, refreshLayout);
        // Each provided adapter gets its own menu, set through the public field after construction
        // and sharing the adapter's activity, fragment and list.
        adapter.editDeletePopupMenu = new MoodsEditDeletePopupMenu(((Fragment) view).getActivity(), (Fragment) view, recyclerView);
        return adapter;
    }
}
