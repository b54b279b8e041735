/*
 * Handles a tap on a post's messages button. It disables postSms, then after 400 ms runs
 * AuthorThreadOpenRunnable, which opens threadId, shows the messages page and enables the button
 * again.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

import ph.privivex.nce.moods.view.custom.ClickGuard;

/**
 * Opens the messages with a post's author, after a short pause that lets the tap's ripple finish.
 */
class AuthorMessagesClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final String threadId;
    final MoodsPostsAdapter.ItemViewHolder viewHolder;

    AuthorMessagesClickListener(final MoodsPostsAdapter adapter, final String threadId,
                         final MoodsPostsAdapter.ItemViewHolder viewHolder) {
        super();
        this.adapter = adapter;
        this.threadId = threadId;
        this.viewHolder = viewHolder;
    }

    @Override
    public final boolean onGuardedClick(final View view) {
        // Disabled first so that further taps are not taken while the delayed open is pending.
        viewHolder.postSms.setClickable(false);
        viewHolder.postSms.setEnabled(false);
        viewHolder.postSms.postDelayed(new AuthorThreadOpenRunnable(this), 400L);
        return false;
    }
}
