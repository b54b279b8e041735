/*
 * Dagger component over MoodsGroupSettingsModule, whose inject fills the @Inject members of a
 * MoodsGroupSettingsFragment.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsGroupSettingsModule;
import ph.privivex.nce.moods.view.fragment.MoodsGroupSettingsFragment;

@Component(modules = MoodsGroupSettingsModule.class)
public interface MoodsGroupSettingsComponent {

    void inject(MoodsGroupSettingsFragment target);
}
