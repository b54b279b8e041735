/*
 * Dagger module for a user's wall. It provides an unscoped presenter for the view and a posts
 * adapter whose wiring depends on whether that view is a Fragment or a Context; either way the
 * adapter gets true as its flag and no refresh layout.
 */
package ph.privivex.nce.moods.module;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;

@Module
public class MoodsUserWallModule {

    private final MoodsUserWallContract.View view;
    private final RecyclerView recyclerView;

    public MoodsUserWallModule(MoodsUserWallContract.View view, RecyclerView recyclerView) {
        this.view = view;
        this.recyclerView = recyclerView;
    }

    @Provides
    MoodsUserWallPresenter providePresenter() {
        return new MoodsUserWallPresenter(view);
    }

    /**
     * On a fragment the adapter comes with the menu of its list's posts; the wall as an activity
     * has no post menu.
     */
    @Provides
    MoodsPostsAdapter providePostsAdapter() {
        // A view that is neither a Fragment nor a Context fails the cast on the fallback path with
        // ClassCastException.
        if (view instanceof Fragment) {
            MoodsPostsAdapter adapter = new MoodsPostsAdapter(((Fragment) view).getActivity(), true, (Fragment) view, recyclerView, null);
            adapter.editDeletePopupMenu = new MoodsEditDeletePopupMenu(((Fragment) view).getActivity(), (Fragment) view, recyclerView);
            return adapter;
        }
        // The view itself is the context, and null takes the fragment's place.
        return new MoodsPostsAdapter((Context) view, true, null, recyclerView, null);
    }
}
