/*
 * Dagger component over MoodsViewCommentsModule, whose inject fills the @Inject members of a
 * MoodsCommentsAdapter.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.adapter.MoodsCommentsAdapter;
import ph.privivex.nce.moods.module.MoodsViewCommentsModule;

@Component(modules = MoodsViewCommentsModule.class)
public interface MoodsViewCommentsComponent {

    void inject(MoodsCommentsAdapter target);
}
