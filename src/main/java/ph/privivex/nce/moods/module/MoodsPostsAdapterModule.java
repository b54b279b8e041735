/*
 * Dagger module that builds a new MoodsPostsAdapterPresenter around the adapter passed at
 * construction, so that presenter works against that one adapter instance.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.presenter.MoodsPostsAdapterPresenter;

@Module
public class MoodsPostsAdapterModule {

    private final MoodsPostsAdapter adapter;

    public MoodsPostsAdapterModule(MoodsPostsAdapter adapter) {
        this.adapter = adapter;
    }

    @Provides
    MoodsPostsAdapterPresenter providePresenter() {
        return new MoodsPostsAdapterPresenter(adapter);
    }
}
