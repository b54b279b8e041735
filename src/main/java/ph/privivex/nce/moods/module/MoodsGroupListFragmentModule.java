/*
 * Dagger module for the group list screen. It provides a presenter and a GroupListAdapter, both
 * tied to the fragment given at construction, and neither binding is scoped.
 */
package ph.privivex.nce.moods.module;

import android.support.v7.widget.RecyclerView;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.GroupListAdapter;
import ph.privivex.nce.moods.presenter.MoodsGroupListPresenter;
import ph.privivex.nce.moods.view.fragment.MoodsGroupListFragment;

@Module
public class MoodsGroupListFragmentModule {

    private final MoodsGroupListFragment fragment;
    private final RecyclerView recyclerView;

    public MoodsGroupListFragmentModule(MoodsGroupListFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }

    @Provides
    MoodsGroupListPresenter providePresenter() {
        return new MoodsGroupListPresenter(fragment);
    }

    @Provides
    GroupListAdapter provideAdapter() {
        // getActivity() is read when the adapter is provided, so injecting before the fragment is
        // attached gives the adapter a null activity.
        return new GroupListAdapter(fragment.getActivity(), fragment);
    }
}
