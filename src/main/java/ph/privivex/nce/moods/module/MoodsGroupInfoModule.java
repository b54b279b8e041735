/*
 * Dagger module that hands out a MoodsGroupInfoPresenter for the view given at construction; the
 * binding is unscoped, so each injection makes a new presenter.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.presenter.MoodsGroupInfoPresenter;

@Module
public class MoodsGroupInfoModule {

    private final MoodsGroupInfoContract.View view;

    public MoodsGroupInfoModule(MoodsGroupInfoContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsGroupInfoPresenter providePresenter() {
        return new MoodsGroupInfoPresenter(view);
    }
}
