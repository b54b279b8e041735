/*
 * Dagger component over MoodsRemoveModule, whose inject fills the @Inject members of a
 * MoodsDeleteConfirmationDialog.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsRemoveModule;
import ph.privivex.nce.moods.view.dialog.MoodsDeleteConfirmationDialog;

@Component(modules = MoodsRemoveModule.class)
public interface MoodsRemoveComponent {

    void inject(MoodsDeleteConfirmationDialog target);
}
