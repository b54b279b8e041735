/*
 * Shows sticker search results, each a StickerSearchEntity whose imageUrl Glide loads into the
 * item image with a cross-fade and a spinning placeholder. Callers fill the public items list. A
 * tap on an item's container goes through ViewHolder.onItemClick, which throttles repeated taps
 * and passes the entity at that position to the listener supplied in the constructor.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.support.annotation.NonNull;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import ehorizon.com.data.database.entity.response.StickerSearchEntity;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.utils.Common;

public class StickerSearchItemRecyclerViewAdapter extends RecyclerView.Adapter {

    public List<StickerSearchEntity> items = new ArrayList<>();
    private OnItemClickListener<StickerSearchEntity> itemClickListener;

    public StickerSearchItemRecyclerViewAdapter(OnItemClickListener<StickerSearchEntity> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated against the parent without attaching it, so the RecyclerView's
        // layout params apply to the root and the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427721, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // A new spinner in the primary colour is built for each bind and shown until Glide
        // delivers the image.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(holder.itemView.getContext());
        circularProgressDrawable.setColorSchemeColors(Common.getInstance().getPrimaryColor());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        GlideApp.with(holder.itemView.getContext())
                .load(getItem(position).imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(circularProgressDrawable)
                .into(holder.mImgItemSticker);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * The id is the position itself, so an id stays with the slot and does not follow an entity
     * when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public final StickerSearchEntity getItem(int position) {
        return items.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_item_sticker)
        public AppCompatImageView mImgItemSticker;

        /**
         * Initialised when the holder is created, so taps in the first 300 ms after creation are
         * dropped.
         */
        private long lastClickTime = System.currentTimeMillis();

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.img_item)
        public void onItemClick() {
            long currClick = System.currentTimeMillis();
            // A tap passes only if 300 ms or more have elapsed since the last accepted tap, e.g.
            // 1400 after 1000 passes and 1200 after 1000 does not.
            if (currClick - lastClickTime >= 300) {
                lastClickTime = currClick;
                // The entity is read at the holder's current layout position when the tap is
                // handled.
                itemClickListener.onItemClick(getItem(getLayoutPosition()));
            }
        }
    }
}
