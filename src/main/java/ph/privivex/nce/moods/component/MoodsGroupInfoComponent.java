/*
 * Dagger component over MoodsGroupInfoModule, whose inject fills the @Inject members of a
 * MoodsGroupInfoFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsGroupInfoModule;
import ph.privivex.nce.moods.view.fragment.MoodsGroupInfoFragment;

@Component(modules = MoodsGroupInfoModule.class)
public interface MoodsGroupInfoComponent {

    void inject(MoodsGroupInfoFragment target);
}
