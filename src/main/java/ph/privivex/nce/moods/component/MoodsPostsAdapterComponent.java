/*
 * Dagger component over MoodsPostsAdapterModule, whose inject fills the @Inject members of a
 * MoodsPostsAdapter.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.module.MoodsPostsAdapterModule;

@Component(modules = MoodsPostsAdapterModule.class)
public interface MoodsPostsAdapterComponent {

    void inject(MoodsPostsAdapter target);
}
