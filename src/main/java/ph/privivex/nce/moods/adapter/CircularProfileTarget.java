/*
 * A Glide bitmap target that shows a loaded profile picture as a circle in the user-wall header.
 * setResource replaces the plain bitmap with a circular RoundedBitmapDrawable built from the
 * adapter context's resources.
 */
package ph.privivex.nce.moods.adapter;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

class CircularProfileTarget extends BitmapImageViewTarget {
    final MoodsPostsAdapter adapter;
    final MoodsPostsAdapter.HeaderViewHolderUserWall holder;

    CircularProfileTarget(final MoodsPostsAdapter moodsPostsAdapter, final ImageView imageView, final MoodsPostsAdapter.HeaderViewHolderUserWall holder) {
        super(imageView);
        this.adapter = moodsPostsAdapter;
        this.holder = holder;
    }

    @Override
    protected final void setResource(final Bitmap bitmap) {
        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.adapter.context.getResources(), bitmap);
        drawable.setCircular(true);
        // The drawable goes to holder.imageProfile rather than through the target's own view, so
        // the holder's field decides where the picture appears.
        this.holder.imageProfile.setImageDrawable(drawable);
    }
}
