package ph.privivex.nce.moods.adapter;

import android.view.View;

import ph.privivex.nce.moods.view.custom.ClickGuard;

/**
 * Opens the messages with the wall's owner from the user wall header, after a short pause that
 * lets the tap's ripple finish.
 */
class WallOwnerMessagesClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final String threadId;
    final MoodsPostsAdapter.HeaderViewHolderUserWall viewHolder;

    WallOwnerMessagesClickListener(final MoodsPostsAdapter adapter, final String threadId,
                        final MoodsPostsAdapter.HeaderViewHolderUserWall viewHolder) {
        super();
        this.adapter = adapter;
        this.threadId = threadId;
        this.viewHolder = viewHolder;
    }

    @Override
    public final boolean onGuardedClick(final View view) {
        viewHolder.postSmsUserWall.setClickable(false);
        viewHolder.postSmsUserWall.setEnabled(false);
        viewHolder.postSmsUserWall.postDelayed(new WallOwnerThreadOpenRunnable(this), 400L);
        return false;
    }
}
