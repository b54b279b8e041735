/*
 * Dagger component over MoodsViewPostFragmentModule, whose inject fills the @Inject members of a
 * MoodsViewPostFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsViewPostFragmentModule;
import ph.privivex.nce.moods.view.fragment.MoodsViewPostFragment;

@Component(modules = MoodsViewPostFragmentModule.class)
public interface MoodsViewPostFragmentComponent {

    void inject(MoodsViewPostFragment target);
}
