/*
 * Dagger component over MoodsUserWallModule that injects both MoodsUserWallActivity and
 * MoodsUserWallFragment from the same bindings, with one overload for each type.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsUserWallModule;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.fragment.MoodsUserWallFragment;

@Component(modules = MoodsUserWallModule.class)
public interface MoodsUserWallComponent {

    void inject(MoodsUserWallActivity target);

    void inject(MoodsUserWallFragment target);
}
