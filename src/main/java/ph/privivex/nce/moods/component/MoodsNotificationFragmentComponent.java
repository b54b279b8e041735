/*
 * Dagger component over MoodsNotificationFragmentModule, whose inject fills the @Inject members of
 * a MoodsNotificationFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsNotificationFragmentModule;
import ph.privivex.nce.moods.view.fragment.MoodsNotificationFragment;

@Component(modules = MoodsNotificationFragmentModule.class)
public interface MoodsNotificationFragmentComponent {

    void inject(MoodsNotificationFragment target);
}
