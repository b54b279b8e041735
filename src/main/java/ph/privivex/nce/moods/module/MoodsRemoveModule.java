/*
 * Dagger module that provides an unscoped MoodsRemovePresenter for the view passed to its
 * constructor, so each injection gets a new presenter.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsRemoveContract;
import ph.privivex.nce.moods.presenter.MoodsRemovePresenter;

@Module
public class MoodsRemoveModule {

    private final MoodsRemoveContract.View view;

    public MoodsRemoveModule(MoodsRemoveContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsRemovePresenter providePresenter() {
        return new MoodsRemovePresenter(view);
    }
}
