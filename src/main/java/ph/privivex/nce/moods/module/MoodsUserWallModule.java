package ph.privivex.nce.moods.module;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;

@Module
public class MoodsUserWallModule {

    private final MoodsUserWallContract.View view;
    private final RecyclerView recyclerView;

    public MoodsUserWallModule(MoodsUserWallContract.View view, RecyclerView recyclerView) {
        this.view = view;
        this.recyclerView = recyclerView;
    }

    @Provides
    MoodsUserWallPresenter providePresenter() {
        return new MoodsUserWallPresenter(view);
    }

    @Provides
    MoodsPostsAdapter providePostsAdapter() {
        return view instanceof Fragment
                ? new MoodsPostsAdapter(((Fragment) view).getActivity(), true, (Fragment) view, recyclerView, null)
                : new MoodsPostsAdapter((Context) view, true, null, recyclerView, null);
    }
}
