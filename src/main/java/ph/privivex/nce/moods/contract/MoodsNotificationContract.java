/*
 * View callbacks for notifications: a raw MoodsNotificationInqResponse, a list of
 * MoodsNotificationInfoModel to show, an empty state, an error, and a request for the next page.
 */
package ph.privivex.nce.moods.contract;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.model.MoodsNotificationInqResponse;

public interface MoodsNotificationContract {

    interface View {

        void handleResponse(MoodsNotificationInqResponse response);

        void showError();

        void showEmptyState();

        void showNotifications(List<MoodsNotificationInfoModel> notifications);

        void loadNextPage();
    }
}
