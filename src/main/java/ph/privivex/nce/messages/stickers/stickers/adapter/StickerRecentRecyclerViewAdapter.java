/*
 * Shows recently used stickers, where each entry is either a String location or a StickersEntity.
 * onBindViewHolder picks a loader for each entry. Strings under DFS_URL and entity objects are
 * loaded by Glide with a cross-fade and a spinning placeholder, while any other string goes to the
 * application's photo fetcher. A tap on an item's container reaches ViewHolder.onItemClick, which
 * throttles repeated taps and hands the entry at that position to the listener given at
 * construction. Callers fill the public items list directly.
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

import ehorizon.com.data.database.entity.local.StickersEntity;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.sip.SettingsProvider;

public class StickerRecentRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Holds mixed element types. Strings and StickersEntity objects get a URL from getStickerPath,
     * and any other type matches neither branch there.
     */
    public List<Object> items = new ArrayList<>();

    OnItemClickListener<Object> itemClickListener;

    public StickerRecentRecyclerViewAdapter(OnItemClickListener<Object> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated with no parent, so the root's layout attributes are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131427721, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Each bind builds a new spinner tinted with the app's primary colour. Glide shows it as
        // the placeholder until the sticker arrives.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(holder.itemView.getContext());
        circularProgressDrawable.setColorSchemeColors(Common.getInstance().getPrimaryColor());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        if (getItem(position) instanceof String) {
            // Strings under DFS_URL are rewritten by getStickerPath into their /s/ form before
            // loading. Any other string goes to the photo fetcher as it is.
            if (getItem(position).toString().startsWith(SettingsProvider.DFS_URL + "/")) {
                GlideApp.with(holder.itemView.getContext())
                        .load(getStickerPath(items.get(position)))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(circularProgressDrawable)
                        .into(holder.mImgItemSticker);
            } else {
                VoopeeApplication.mmsPhotoFetcher.loadImage(getItem(position).toString(), holder.mImgItemSticker, true);
            }
        } else {
            items.get(position).toString();
            GlideApp.with(holder.itemView.getContext())
                    .load(getStickerPath(items.get(position)))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(circularProgressDrawable)
                    .into(holder.mImgItemSticker);
        }
    }

    /**
     * Derives the URL to load. For a string under DFS_URL, "/s/" is put before the last path
     * segment: DFS_URL + "/stk/42.png" has path "42.png" and becomes DFS_URL + "/stk" + "/s/" +
     * "42.png". For a StickersEntity, the result is its url field.
     */
    private String getStickerPath(Object o) {
        String url = "";
        if (o instanceof String) {
            // o must be an element of items. The check re-reads it through indexOf, which would
            // return -1 for a value that isn't in the list and make getItem throw.
            if (getItem(items.indexOf(o)).toString().startsWith(SettingsProvider.DFS_URL + "/")) {

                String stickerURL = (String) o;
                String path = stickerURL.substring(stickerURL.lastIndexOf("/") + 1);

                url = stickerURL.substring(0, stickerURL.lastIndexOf("/")) + "/s/" + path;
            } else url = items.toString();
        } else if (o instanceof StickersEntity) {
            url = ((StickersEntity) o).url;
        }
        return url;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public final Object getItem(int position) {
        return items.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_item_sticker)
        public AppCompatImageView mImgItemSticker;

        /**
         * The clock starts when the holder is created, so a tap within 300 ms of creation is also
         * ignored.
         */
        private long lastClickTime = System.currentTimeMillis();

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.img_item)
        public void onItemClick() {
            long currClick = System.currentTimeMillis();
            // Only taps at least 300 ms after the last accepted one pass. For example, with
            // lastClickTime 600, a tap at 1000 is accepted (400 ms) and a tap at 1200 is dropped
            // (200 ms).
            if (currClick - lastClickTime >= 300) {
                lastClickTime = currClick;
                // The position comes from the current layout, so the listener gets whatever entry
                // sits at that index now.
                itemClickListener.onItemClick(getItem(getLayoutPosition()));
            }
        }
    }

}
