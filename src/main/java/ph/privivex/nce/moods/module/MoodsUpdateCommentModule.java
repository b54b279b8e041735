/*
 * Dagger module giving a MoodsUpdateCommentPresenter built around the view passed at construction;
 * the binding has no scope, so every injection returns a fresh presenter.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsUpdateCommentContract;
import ph.privivex.nce.moods.presenter.MoodsUpdateCommentPresenter;

@Module
public class MoodsUpdateCommentModule {

    private final MoodsUpdateCommentContract.View view;

    public MoodsUpdateCommentModule(MoodsUpdateCommentContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsUpdateCommentPresenter providePresenter() {
        return new MoodsUpdateCommentPresenter(view);
    }
}
