/*
 * Dagger component over MoodsUpdateCommentModule, whose inject fills the @Inject members of a
 * MoodsUpdateCommentDialog.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsUpdateCommentModule;
import ph.privivex.nce.moods.view.dialog.MoodsUpdateCommentDialog;

@Component(modules = MoodsUpdateCommentModule.class)
public interface MoodsUpdateCommentComponent {

    void inject(MoodsUpdateCommentDialog target);
}
