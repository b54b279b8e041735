/*
 * Looks up the twelve views of a comment row and stores each in an ItemViewHolder field: the
 * container, avatar, expandable text, timestamp, edited label and failed icon, plus the rich-link
 * card with its image, title, url and description. unbind nulls them all again. Each lookup checks
 * that the view is present and of the expected class, and throws otherwise. ItemViewHolder's
 * constructor catches that and prints it, which leaves the fields null.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.CommentExpandableTv;

public class MoodsCommentsAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private MoodsCommentsAdapter.ItemViewHolder target;

  @UiThread
  public MoodsCommentsAdapter$ItemViewHolder_ViewBinding(MoodsCommentsAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.commentLl = Utils.findRequiredViewAsType(source, R.id.comment_ll, "field 'commentLl'", LinearLayout.class);
    target.commentUserPhoto = Utils.findRequiredViewAsType(source, R.id.commentUserPhoto, "field 'commentUserPhoto'", CircularImageView.class);
    // The type check means the layout must use the app's CommentExpandableTv for this id; a plain
    // TextView there would fail the lookup.
    target.commentUserText = Utils.findRequiredViewAsType(source, R.id.commentUserText, "field 'commentUserText'", CommentExpandableTv.class);
    target.commentUserTimestamp = Utils.findRequiredViewAsType(source, R.id.commentUserTimestamp, "field 'commentUserTimestamp'", TextView.class);
    target.commentEdited = Utils.findRequiredViewAsType(source, R.id.commentEdited, "field 'commentEdited'", TextView.class);
    target.failedIcon = Utils.findRequiredViewAsType(source, R.id.failedIcon, "field 'failedIcon'", CircularImageView.class);
    // The rich-link views are bound for every row, even when a comment has no link. The adapter
    // hides the card by changing its visibility instead.
    target.moodsRichLink = Utils.findRequiredViewAsType(source, R.id.moods_rich_link, "field 'moodsRichLink'", CardView.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, R.id.infowrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, R.id.imageset, "field 'imageSet'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titletv, "field 'titleTextView'", TextView.class);
    target.urlTextView = Utils.findRequiredViewAsType(source, R.id.urltv, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.descriptiontv, "field 'descriptionTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsCommentsAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the field wipe makes any later unbind throw above, so the wipe
    // happens at most once.
    this.target = null;

    target.commentLl = null;
    target.commentUserPhoto = null;
    target.commentUserText = null;
    target.commentUserTimestamp = null;
    target.commentEdited = null;
    target.failedIcon = null;
    target.moodsRichLink = null;
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;
  }
}
