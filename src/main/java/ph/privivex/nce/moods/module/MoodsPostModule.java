/*
 * Dagger module that supplies a new MoodsPostPresenter for the view given at construction on every
 * injection, since the binding is unscoped.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsPostContract;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;

@Module
public class MoodsPostModule {

    private final MoodsPostContract.View view;

    public MoodsPostModule(MoodsPostContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsPostPresenter providePresenter() {
        return new MoodsPostPresenter(view);
    }
}
