/*
 * View callbacks for a user wall. They deliver either a whole MoodsUserWallResponse or its parts
 * separately: content lists, activity lists with a template and a message, and post-event results
 * keyed by position. Loading, failure, save, delete and share notices have no arguments.
 */
package ph.privivex.nce.moods.contract;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;

public interface MoodsUserWallContract {

    interface View {

        void showWall(MoodsUserWallResponse response);

        void showLoading();

        void onLoadFailed();

        void hideLoading();

        void showContents(List<MoodsContentModel> contents);

        void onPostSaved();

        void onPostDeleted();

        void showActivities(List<MoodsActivityModel> activities, String template, String message);

        void showPostEventResult(int position, MoodsPostEventResultModel result);

        void onPostShared();
    }
}
