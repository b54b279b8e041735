/*
 * Dagger component over MoodsPostModule, whose inject fills the @Inject members of a
 * MoodsPostActivity.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsPostModule;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;

@Component(modules = MoodsPostModule.class)
public interface MoodsPostComponent {

    void inject(MoodsPostActivity target);
}
