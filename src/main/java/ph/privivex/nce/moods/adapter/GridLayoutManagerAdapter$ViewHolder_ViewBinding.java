/*
 * Binds the eleven view fields of a grid cell holder to views found by id in the inflated row, and
 * later releases them. The constructor fills the holder's fields from the row view. unbind nulls
 * the same fields and the stored holder, so it can succeed only once per binding.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.AspectRatioImageView;

public class GridLayoutManagerAdapter$ViewHolder_ViewBinding
        implements Unbinder {
    /**
     * The holder whose fields are filled. It is null after unbind, and that is how a repeated
     * unbind is detected.
     */
    private GridLayoutManagerAdapter.ViewHolder target;

    /**
     * Each lookup finds a view by id and checks it against the field's type. A missing id or a
     * mismatched type makes ButterKnife throw, with the quoted field name in the message.
     */
    @UiThread
    public GridLayoutManagerAdapter$ViewHolder_ViewBinding(GridLayoutManagerAdapter.ViewHolder paramViewHolder, View paramView) {
        this.target = paramViewHolder;
        paramViewHolder.parent = Utils.findRequiredViewAsType(paramView, R.id.parent, "field 'parent'", FrameLayout.class);
        paramViewHolder.contentPhoto = Utils.findRequiredViewAsType(paramView, R.id.content_photo, "field 'contentPhoto'", AspectRatioImageView.class);
        paramViewHolder.gifLabel = Utils.findRequiredViewAsType(paramView, R.id.gif_label, "field 'gifLabel'", LinearLayout.class);
        paramViewHolder.countMore = Utils.findRequiredViewAsType(paramView, R.id.count_more, "field 'countMore'", TextView.class);
        paramViewHolder.thumbImagePlay = Utils.findRequiredViewAsType(paramView, R.id.thumb_image_play, "field 'thumbImagePlay'", ImageView.class);
        paramViewHolder.imageRemove = Utils.findRequiredViewAsType(paramView, R.id.image_remove, "field 'imageRemove'", AppCompatImageView.class);
        paramViewHolder.videoView = Utils.findRequiredViewAsType(paramView, R.id.videoView, "field 'videoView'", VideoView.class);
        paramViewHolder.myStickerParent = Utils.findRequiredViewAsType(paramView, R.id.my_sticker_parent, "field 'myStickerParent'", FrameLayout.class);
        paramViewHolder.mySticker = Utils.findRequiredViewAsType(paramView, R.id.my_sticker, "field 'mySticker'", AppCompatImageView.class);
        paramViewHolder.stickerRemove = Utils.findRequiredViewAsType(paramView, R.id.sticker_remove, "field 'stickerRemove'", AppCompatImageView.class);
        paramViewHolder.spinKitViewLoading = Utils.findRequiredViewAsType(paramView, R.id.spin_kit_view_loading, "field 'spinKitViewLoading'", SpinKitView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copies the holder to a local first, so the field can be cleared before the holder's
        // views are released.
        GridLayoutManagerAdapter.ViewHolder localViewHolder = this.target;
        // A second call finds target already null and throws instead of doing nothing.
        if (localViewHolder == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Every field set in the constructor is nulled here, so the holder no longer references
        // the row's views.
        localViewHolder.parent = null;
        localViewHolder.contentPhoto = null;
        localViewHolder.gifLabel = null;
        localViewHolder.countMore = null;
        localViewHolder.thumbImagePlay = null;
        localViewHolder.imageRemove = null;
        localViewHolder.videoView = null;
        localViewHolder.myStickerParent = null;
        localViewHolder.mySticker = null;
        localViewHolder.stickerRemove = null;
        localViewHolder.spinKitViewLoading = null;
    }
}
