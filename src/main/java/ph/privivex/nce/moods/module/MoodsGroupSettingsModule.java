/*
 * Dagger module that creates a MoodsGroupSettingsPresenter around the view passed to its
 * constructor, a new instance on every injection since the binding has no scope.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsGroupSettingsContract;
import ph.privivex.nce.moods.presenter.MoodsGroupSettingsPresenter;

@Module
public class MoodsGroupSettingsModule {

    private final MoodsGroupSettingsContract.View view;

    public MoodsGroupSettingsModule(MoodsGroupSettingsContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsGroupSettingsPresenter providePresenter() {
        return new MoodsGroupSettingsPresenter(view);
    }
}
