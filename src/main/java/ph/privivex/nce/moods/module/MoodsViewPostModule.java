/*
 * Dagger module wiring MoodsViewPostPresenter the same way as the fragment variant. The one view
 * serves as the post view and, by cast, as the expression view, so it must implement both.
 */
package ph.privivex.nce.moods.module;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;

@Module
public class MoodsViewPostModule {

    private final MoodsViewPostContract.View view;

    public MoodsViewPostModule(MoodsViewPostContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsViewPostPresenter providePresenter() {
        return new MoodsViewPostPresenter(view, (MoodsExpressionContract.View) view);
    }
}
