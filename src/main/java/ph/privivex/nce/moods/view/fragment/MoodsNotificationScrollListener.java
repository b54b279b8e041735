/*
 * Passes each scroll state change to a class-wide avatar-loading method. On downward scrolls it
 * asks the fragment for the next page once the last item is visible, unless the fragment has
 * reached the end or its adapter shows a footer.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page of notifications once the last one comes into view.
 */
class MoodsNotificationScrollListener extends RecyclerView.OnScrollListener {

    final MoodsNotificationFragment fragment;

    MoodsNotificationScrollListener(MoodsNotificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // A static call: the state goes to the class, not to this listener's fragment.
        MoodsNotificationFragment.updateAvatarLoading(newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Upward and zero scrolls, a missing layout manager, the end flag and a shown footer each
        // stop the request.
        if (dy <= 0 || layoutManager == null || fragment.endReached || fragment.adapter.hasFooter) {
            return;
        }
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            fragment.loadNextPage();
        }
    }
}
