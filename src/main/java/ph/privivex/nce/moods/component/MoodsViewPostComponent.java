/*
 * Dagger component over MoodsViewPostModule, whose inject fills the @Inject members of a
 * MoodsViewPostActivity.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsViewPostModule;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;

@Component(modules = MoodsViewPostModule.class)
public interface MoodsViewPostComponent {

    void inject(MoodsViewPostActivity target);
}
