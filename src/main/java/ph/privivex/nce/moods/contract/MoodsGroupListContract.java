/*
 * View callbacks that report a loaded MoodsGroupListModel or a group left at a given position,
 * together with snackbar and load-error notices.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsGroupListModel;

public interface MoodsGroupListContract {

    interface View {

        void onGroupListResult(MoodsGroupListModel model);

        void onGroupLeft(int position);

        void showLoadingSnackbar();

        void dismissSnackbar();

        void showErrorSnackbar();

        void onLoadError();
    }
}
