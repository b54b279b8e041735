/*
 * Dagger module providing a MoodsViewEmotePresenter around the view given at construction; no
 * scope is set, so each injection builds another presenter.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsViewEmoteContract;
import ph.privivex.nce.moods.presenter.MoodsViewEmotePresenter;

@Module
public class MoodsViewEmoteModule {

    private final MoodsViewEmoteContract.View view;

    public MoodsViewEmoteModule(MoodsViewEmoteContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsViewEmotePresenter providePresenter() {
        return new MoodsViewEmotePresenter(view);
    }
}
