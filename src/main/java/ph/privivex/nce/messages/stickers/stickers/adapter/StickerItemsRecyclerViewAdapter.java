/*
 * Shows a list of StickersEntity items, loading each entity's imageUrl with Glide into the item
 * image while a spinning progress drawable in the theme colour is shown. A holder accepts taps
 * only after its image has loaded. Binding clears the holder's selected flag, Glide's success
 * callback sets it, and onItemClick forwards the tapped entity to the listener only when the flag
 * is set. Callers fill stickers directly and must notify the adapter themselves; item ids are the
 * positions.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ehorizon.com.data.database.entity.local.StickersEntity;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.utils.Common;

public class StickerItemsRecyclerViewAdapter extends RecyclerView.Adapter {
  /**
   * Public backing list; getItemCount, getSticker and getItemId all work from indexes into it.
   */
  public List<StickersEntity> stickers = new ArrayList<>();

  private OnItemClickListener<StickersEntity> listener;

  public StickerItemsRecyclerViewAdapter(OnItemClickListener<StickersEntity> listener) {
    hasStableIds();
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return stickers.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ViewHolder holderMine = (ViewHolder) holder;
    // Reset on every bind so a recycled holder does not stay tappable while showing the previous
    // item's image.
    holderMine.selected = false;

    // A new progress drawable is made for each bind, and it is started so it animates while shown
    // as the placeholder.
    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(holderMine.itemView.getContext());
    circularProgressDrawable.setColorSchemeColors(Common.getInstance().getThemeColor());
    circularProgressDrawable.setStrokeWidth(5f);
    circularProgressDrawable.setCenterRadius(30f);
    circularProgressDrawable.start();

    // A failed load shows the transparent default image, because onLoadFailed returns false and
    // Glide still applies the error drawable. selected then stays false, so the item ignores taps.
    GlideApp.with(holderMine.itemView.getContext())
      .load(getSticker(position).imageUrl)
      .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
      .error(R.drawable.transparent_default_image)
      .listener(new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          // The item becomes clickable once its image is loaded
          holderMine.selected = true;
          // Returning false lets Glide set the resource on the image view and run the cross-fade
          // as usual.
          return false;
        }
      })
      .transition(DrawableTransitionOptions.withCrossFade())
      .placeholder(circularProgressDrawable)
      .into(holderMine.mImgItemSticker);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mine, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public final StickersEntity getSticker(int position) {
    return stickers.get(position);
  }

  class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.mImgItemSticker)
    public AppCompatImageView mImgItemSticker;

    /**
     * Starts at construction time, so a tap within 300 ms of the holder being created is ignored.
     */
    private long lastClickTime = System.currentTimeMillis();

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    boolean selected;

    @OnClick(R.id.image_view)
    public void onItemClick() {
      long clickTime = System.currentTimeMillis();
      // Ignore clicks that follow the previous one within 300 ms
      if ((clickTime - lastClickTime) >= 300) {
        // Only accepted clicks move the window; after a click accepted at 1000, a click at 1200 is
        // dropped.
        lastClickTime = clickTime;

        // A tap made before the image has loaded, or after a failed load, passes the 300 ms check
        // but reaches no listener.
        if(selected) listener.onItemClick(getSticker(getLayoutPosition()));
      }
    }
  }
}
