/*
 * Dagger module that creates a MoodsViewCommentsPresenter for the view passed to its constructor,
 * a new instance on every injection because the binding is unscoped.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsViewCommentsContract;
import ph.privivex.nce.moods.presenter.MoodsViewCommentsPresenter;

@Module
public class MoodsViewCommentsModule {

    private final MoodsViewCommentsContract.View view;

    public MoodsViewCommentsModule(MoodsViewCommentsContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsViewCommentsPresenter providePresenter() {
        return new MoodsViewCommentsPresenter(view);
    }
}
