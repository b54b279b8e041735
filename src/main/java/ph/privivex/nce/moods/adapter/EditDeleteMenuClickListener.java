/*
 * Opens the edit and delete popup menu for the post at position on a guarded click. Any popup
 * already open on the adapter is dismissed first. A new MoodsEditDeletePopupMenu is then built
 * with the adapter's context, the host fragment, the clicked view as anchor and the post's id and
 * models, and shown.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;

class EditDeleteMenuClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final MoodsActivityModel activityModel;
    final MoodsPostModel postModel;
    final int position;
    final String postId;
    
    EditDeleteMenuClickListener(final MoodsPostsAdapter moodsPostsAdapter, final int position, final String postId, final MoodsActivityModel moodsActivityModel, final MoodsPostModel moodsPostModel) {
        super();
        this.adapter = moodsPostsAdapter;
        this.position = position;
        this.postId = postId;
        this.activityModel = moodsActivityModel;
        this.postModel = moodsPostModel;
    }
    
    @Override
    public final boolean onGuardedClick(final View view) {
        this.adapter.dismissPopup();
        // The new menu is kept in adapter.editDeletePopupMenu, replacing the previous one, so the
        // adapter can reach it later.
        this.adapter.editDeletePopupMenu = new MoodsEditDeletePopupMenu(this.adapter.context, this.adapter.hostFragment, view, 0, this.position, this.postId, this.activityModel, this.activityModel, this.postModel);
        this.adapter.editDeletePopupMenu.show();
        return false;
    }
}
