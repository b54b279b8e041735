/*
 * View callbacks for a post's comments: a reset state, an empty state, and a loaded
 * MoodsViewPreviousCommentsResponse.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsViewPreviousCommentsResponse;

public interface MoodsViewCommentsContract {

    interface View {

        void onCommentsStateReset();

        void onCommentsStateEmpty();

        void onPreviousCommentsLoaded(MoodsViewPreviousCommentsResponse response);
    }
}
