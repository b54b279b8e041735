/*
 * Dagger component over MoodsRetryCommentModule, whose inject fills the @Inject members of a
 * MoodsEditDeletePopupMenu.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsRetryCommentModule;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;

@Component(modules = MoodsRetryCommentModule.class)
public interface MoodsRetryCommentComponent {

    void inject(MoodsEditDeletePopupMenu target);
}
