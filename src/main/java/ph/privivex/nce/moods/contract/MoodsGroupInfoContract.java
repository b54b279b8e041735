/*
 * View and Action callback interfaces for group information. Each Action method takes a server
 * response model, a message string, or nothing at all. The View methods take response models,
 * member data, name strings and, in one case, an Android RelativeLayout.
 */
package ph.privivex.nce.moods.contract;

import android.widget.RelativeLayout;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsGroupMember;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsLeaveGroupResponse;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.model.MoodsViewMemberResponse;

public interface MoodsGroupInfoContract {

    interface View {

        /**
         * The caller passes in the RelativeLayout, so an implementation works on a view it did not
         * create; the two booleans are separate flags, so all four combinations can reach it.
         */
        void showGroupMember(MoodsGroupMember member, List<String> memberNumbers, RelativeLayout memberLayout,
                             boolean isAdminList, boolean insertInAdminList);

        /**
         * Takes the same three strings that Action.handleCreateGroupResponse receives as title,
         * description and logo, here named name, desc and img.
         */
        void showCreatedGroup(MoodsCreateGroupResponse response, String name, String desc, String img);

        void createOrUpdateGroup(String groupImgPath);

        /**
         * The tag string has the same type as the one taken by demoteAdmin and showError.
         */
        void removeMemberView(MoodsGroupMember member, String tag, boolean isLeave);

        void demoteAdmin(MoodsGroupMember member, String tag);

        void initAdminView(boolean isAdmin);

        void showUpdatedGroup(MoodsUpdateGroupResponse response);

        void showError(String tag);

        void showSnackError();

        void showGroupSettings(MoodsGroupSettingsResponse response);

        void submitGroupSettings();

        void showCreateError();

        void showLeftGroup();
    }

    interface Action {

        /**
         * Carries the three strings alongside the response, so an implementation receives them
         * even when the response model does not hold them.
         */
        void handleCreateGroupResponse(MoodsCreateGroupResponse response, String title, String description, String logo);

        void showErrorMessage(String errorMessage);

        void handleViewMemberResponse(MoodsViewMemberResponse response);

        void handleUpdateGroupResponse(MoodsUpdateGroupResponse response);

        void showOfflineMessage(String offlineMessage);

        void handleGroupSettingsResponse(MoodsGroupSettingsResponse response);

        void handleGeneralError();

        /**
         * Each handler here takes exactly one response type, and error paths arrive separately
         * through showErrorMessage, showOfflineMessage or handleGeneralError.
         */
        void handleLeaveGroupResponse(MoodsLeaveGroupResponse response);
    }
}
