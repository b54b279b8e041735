/*
 * Dagger module that creates a MoodsRetryCommentPresenter for the view handed to its constructor;
 * with no scope on the binding, each injection builds a new one.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsRetryCommentContract;
import ph.privivex.nce.moods.presenter.MoodsRetryCommentPresenter;

@Module
public class MoodsRetryCommentModule {

    private final MoodsRetryCommentContract.View view;

    public MoodsRetryCommentModule(MoodsRetryCommentContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsRetryCommentPresenter providePresenter() {
        return new MoodsRetryCommentPresenter(view);
    }
}
