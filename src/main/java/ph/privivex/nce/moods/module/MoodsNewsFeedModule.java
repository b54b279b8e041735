package ph.privivex.nce.moods.module;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;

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

    @Provides
    MoodsPostsAdapter providePostsAdapter() {
        return new MoodsPostsAdapter(((Fragment) view).getActivity(), false, (Fragment) view, recyclerView, refreshLayout);
    }
}
