/*
 * Dagger component over MoodsViewEmoteModule, whose inject fills the @Inject members of an
 * ExpressionViewPagerFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsViewEmoteModule;
import ph.privivex.nce.moods.view.fragment.ExpressionViewPagerFragment;

@Component(modules = MoodsViewEmoteModule.class)
public interface MoodsViewEmoteComponent {

    void inject(ExpressionViewPagerFragment target);
}
