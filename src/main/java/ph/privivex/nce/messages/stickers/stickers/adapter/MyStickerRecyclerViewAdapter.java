/*
 * Shows sticker image strings and tracks a multi-selection over them. Binding loads each string
 * through the application's mmsPhotoFetcher and shows the check image when the string is in
 * selectedStickers. toggleSelection flips that membership and redraws every item. Taps and long
 * presses resolve the holder's layout position back to its sticker string and pass it to the two
 * listeners given at construction. Callers fill stickers directly and must notify the adapter
 * themselves.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.messages.stickers.stickers.listener.OnLongPressedItemClickListener;

public class MyStickerRecyclerViewAdapter extends RecyclerView.Adapter {
  private OnItemClickListener<String> itemClickListener;
  private OnLongPressedItemClickListener<String> longPressListener;

  /**
   * Public list filled by callers; getItemCount and getSticker read it directly, so adapter
   * positions index into it.
   */
  public List<String> stickers = new ArrayList<>();

  public MyStickerRecyclerViewAdapter(OnItemClickListener<String> itemClickListener, OnLongPressedItemClickListener<String> longPressListener) {
    this.itemClickListener = itemClickListener;
    this.longPressListener = longPressListener;
  }

  @Override
  public int getItemCount() {
    return this.stickers.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ViewHolder holderMine = (ViewHolder) holder;
    String stickers = getSticker(position);
    VoopeeApplication.mmsPhotoFetcher.loadImage(stickers, holderMine.mImgItemSticker, true);

    // Visibility is set from selection membership on every bind, so a recycled holder never keeps
    // the previous item's check mark.
    holderMine.cbx_sticker.setVisibility(selectedStickers.contains(stickers) ? View.VISIBLE : View.GONE);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mine, null, false));
  }

  /**
   * Selection is keyed by the sticker string, so duplicate strings in stickers share one selected
   * state.
   */
  public ArrayList<String> selectedStickers = new ArrayList<>();

  /**
   * Membership is tested with equals; calling this twice with the same string adds it and then
   * removes it. notifyDataSetChanged rebinds every item because the toggled position is not
   * tracked.
   */
  public final void toggleSelection(String sticker) {
    if (selectedStickers.contains(sticker)) {
      selectedStickers.remove(sticker);
    } else {
      selectedStickers.add(sticker);
    }
    notifyDataSetChanged();
  }

  public final String getSticker(int position) {
    return stickers.get(position);
  }

  class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.mImgItemSticker)
    public AppCompatImageView mImgItemSticker;
    @BindView(R.id.cbx_sticker)
    public AppCompatImageView cbx_sticker;

    /**
     * Starting at construction time means a click within 300 ms of the holder being created is
     * ignored.
     */
    private long lastClickTime = System.currentTimeMillis();

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    @OnClick(R.id.image_view)
    public void onItemClick() {
      long clickTime = System.currentTimeMillis();
      // Ignore clicks that follow the previous one within 300 ms
      if ((clickTime - lastClickTime) >= 300) {
        // Only accepted clicks move the window: after a click accepted at 1000, a click at 1250
        // gives 250, which is below 300, so it is dropped and lastClickTime stays 1000.
        lastClickTime = clickTime;

        itemClickListener.onItemClick(getSticker(getLayoutPosition()));
      }
    }

    @OnLongClick(R.id.image_view)
    public boolean onItemLongClick() {
      longPressListener.onItemLongPressed(getSticker(getLayoutPosition()));
      // Returning true marks the long press as consumed.
      return true;
    }
  }
}
