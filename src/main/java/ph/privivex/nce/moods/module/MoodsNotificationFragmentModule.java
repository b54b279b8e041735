/*
 * Dagger module for the notifications screen, giving an unscoped presenter for the view and an
 * adapter built on that view's activity.
 */
package ph.privivex.nce.moods.module;

import android.support.v4.app.Fragment;

import dagger.Module;
import dagger.Provides;

import ph.privivex.nce.moods.adapter.MoodsNotificationAdapter;
import ph.privivex.nce.moods.contract.MoodsNotificationContract;
import ph.privivex.nce.moods.presenter.MoodsNotificationPresenter;

@Module
public class MoodsNotificationFragmentModule {

    private final MoodsNotificationContract.View view;

    public MoodsNotificationFragmentModule(MoodsNotificationContract.View view) {
        this.view = view;
    }

    @Provides
    MoodsNotificationPresenter providePresenter() {
        return new MoodsNotificationPresenter(view);
    }

    @Provides
    MoodsNotificationAdapter provideAdapter() {
        // The view is cast to Fragment and getActivity() is read at this point, so the view must
        // be a Fragment that is already attached when injected.
        return new MoodsNotificationAdapter(((Fragment) view).getActivity());
    }
}
