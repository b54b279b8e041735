/*
 * View callbacks for a news feed. They deliver whole MoodsNewsFeedResponse objects or lists of
 * MoodsActivityModel, pending uploads as MoodsContentModel items, and post-event results paired
 * with an error id. setFeedSubscription hands the view the RxJava 1 Subscription of the feed
 * request, so the view can keep it and unsubscribe it later.
 */
package ph.privivex.nce.moods.contract;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import rx.Subscription;

public interface MoodsNewsFeedContract {

    interface View {

        void showNewsFeed(MoodsNewsFeedResponse response);

        void setUploadList(List<MoodsContentModel> uploadList);

        void showLoadingItem();

        void onPostEventResult(int errorId, MoodsPostEventResultModel result);

        void setFeedSubscription(Subscription subscription);

        void showError();

        void showUpdatedNewsFeed(List<MoodsActivityModel> feeds, String latest, String last, boolean append, int insertAt);
    }
}
