/*
 * Dagger component over MoodsGroupListFragmentModule, whose inject fills the @Inject members of a
 * MoodsGroupListFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsGroupListFragmentModule;
import ph.privivex.nce.moods.view.fragment.MoodsGroupListFragment;

@Component(modules = MoodsGroupListFragmentModule.class)
public interface MoodsGroupListFragmentComponent {

    void inject(MoodsGroupListFragment target);
}
