/*
 * Takes the merged notification list at the end of the notification chain and tells the
 * presenter's view which state to show. An empty list shows the empty state, and any other list is
 * shown as it is.
 */
package ph.privivex.nce.moods.presenter;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;

import rx.functions.Action1;

/**
 * Shows the merged notifications.
 */
public class MoodsNotificationResultAction implements Action1<List<MoodsNotificationInfoModel>> {

    final MoodsNotificationPresenter presenter;

    public MoodsNotificationResultAction(MoodsNotificationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void call(List<MoodsNotificationInfoModel> notifications) {
        // Only emptiness is checked; a null list would throw here.
        if (notifications.isEmpty()) {
            presenter.view.showEmptyState();
        } else {
            presenter.view.showNotifications(notifications);
        }
    }
}
