/*
 * View callbacks, one of which takes a PendingViewHolder nested in MoodsPostsAdapter, which ties
 * implementers to that adapter.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;

public interface MoodsRetryUploadContract {

    interface View {

        void notifyDataChanged();

        void showRetryState(MoodsPostsAdapter.PendingViewHolder pendingViewHolder);
    }
}
