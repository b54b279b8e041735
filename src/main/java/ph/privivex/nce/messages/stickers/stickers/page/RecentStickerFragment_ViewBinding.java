/*
 * Connects RecentStickerFragment's sticker grid and empty view to views under a given root, and
 * releases them on unbind.
 */
package ph.privivex.nce.messages.stickers.stickers.page;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ehorizon.ph.base.widget.GridRecyclerView;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView;

public class RecentStickerFragment_ViewBinding implements Unbinder {
    private RecentStickerFragment target;

    @UiThread
    public RecentStickerFragment_ViewBinding(RecentStickerFragment target, View source) {
        this.target = target;

        // Each view is looked up by id and checked against its type; the quoted field name goes
        // into the error text if the view is absent.
        target.rvStickers = Utils.findRequiredViewAsType(source, R.id.rvStickers, "field 'rvStickers'", GridRecyclerView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", EmptyView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        RecentStickerFragment target = this.target;
        // A second unbind throws because target is nulled after the first, and the fields are
        // cleared so the fragment keeps no stale views.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rvStickers = null;
        target.mEmptyView = null;
    }
}
