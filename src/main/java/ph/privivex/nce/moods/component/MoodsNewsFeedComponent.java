/*
 * Dagger component over MoodsNewsFeedModule that injects two fragment types, MoodsNewsFeedFragment
 * and MoodsGroupWallFragment, from the same bindings, with one overload for each.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsNewsFeedModule;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNewsFeedFragment;

@Component(modules = MoodsNewsFeedModule.class)
public interface MoodsNewsFeedComponent {

    void inject(MoodsNewsFeedFragment target);

    void inject(MoodsGroupWallFragment target);
}
