/*
 * Shows a row of sticker group icons, each with an optional count badge, and remembers which one
 * is selected. Each group model supplies a drawable and a badge count. Binding marks an icon
 * selected when its position equals selectedPosition. Clicking an icon makes its position the
 * selected one and refreshes the list, so the old and new selections are redrawn.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RobotoLightButton;

public class StickerGroupListAdapter extends RecyclerView.Adapter {

  /**
   * Plain data holder; a badgeCount of zero or less hides the badge.
   */
  public static class StickerGroupModel {
    public Drawable icon;
    public int badgeCount;
  }

  private List<StickerGroupModel> groups = new ArrayList<>();
  /**
   * Defaults to 0, so the first group shows as selected before any click.
   */
  int selectedPosition;

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    StickerGroupViewHolder groupHolderMine = (StickerGroupViewHolder) holder;

    StickerGroupModel g = groups.get(position);
    groupHolderMine.mIcon.setSelected(selectedPosition == position);
    groupHolderMine.mIcon.setBackgroundDrawable(g.icon);
    // The badge is hidden for counts of zero or below; a count of -1, for example, is hidden even
    // though its text is still set to "-1".
    groupHolderMine.mBadgeView.setVisibility(g.badgeCount > 0 ? View.VISIBLE : View.GONE);
    groupHolderMine.mBadgeView.setText(String.valueOf(g.badgeCount));
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_group_item, parent, false);
    return new StickerGroupViewHolder(view);
  }

  class StickerGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    @BindView(R.id.mIcon)
    RobotoLightButton mIcon;
    @BindView(R.id.mBadgeView)
    AppCompatTextView mBadgeView;

    StickerGroupViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
      // The listener is on the icon button rather than the whole item, so only taps on the icon
      // change the selection.
      mIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // Clicks are ignored when the holder's position cannot be resolved.
      if (getAdapterPosition() != RecyclerView.NO_POSITION) {
        int adapterPosition = getAdapterPosition();
        // notifyDataSetChanged rebinds every item, which clears the selected look on the
        // previously chosen icon. selectedPosition is updated before those rebinds run in the next
        // layout pass.
        notifyDataSetChanged();
        selectedPosition = adapterPosition;
        notifyItemChanged(selectedPosition);
      }
    }
  }

  public int getItemCount() {
    return groups.size();
  }
}
