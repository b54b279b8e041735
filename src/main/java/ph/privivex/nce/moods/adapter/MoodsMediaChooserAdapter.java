/*
 * Backs a grid of local photos and videos that the user picks from, with square thumbnails.
 * `getView` reuses cells through the view tag, shows a play overlay for video URIs, and puts a
 * numbered badge on selected items. The number is the item's place in `selectedMedia`, matched by
 * fid against the chooser URI. `choosers` is not set by the constructor, so callers must assign it
 * before the grid asks for a count.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsMediaChooserModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.utils.Common;

public class MoodsMediaChooserAdapter extends BaseAdapter {

  public final String logTag = MoodsCommentsAdapter.class.getSimpleName();
  public int maxCount = 30;
  public Context context;
  /**
   * Order matters: an item's position in this list, plus one, is the number shown on its badge.
   */
  public ArrayList<MoodsMediaModel> selectedMedia;
  public ArrayList<MoodsMediaChooserModel> choosers;
  public int limit;
  private LayoutInflater inflater;
  private int mediaType;
  private int screenWidth;

  /**
   * Leaves `choosers` null; `getCount` would throw until it is assigned.
   */
  public MoodsMediaChooserAdapter(Context context, int mediaType) {
    this.context = context;
    this.selectedMedia = new ArrayList<>();
    this.mediaType = mediaType;
    this.selectedMedia.clear();
    inflater = LayoutInflater.from(context);
  }

  /**
   * Linear scan that returns on the first fid equal to `searchItem`; an empty list returns false.
   */
  public static boolean containsFid(ArrayList<MoodsMediaModel> thercList, String searchItem) {
    for (MoodsMediaModel rc : thercList) {
      if (rc.getFid().equals(searchItem)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getCount() {
    return choosers.size();
  }

  // The data set at the given position.
  @Override
  public Object getItem(int position) {
    return choosers.get(position);
  }

  // The adapter position.
  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    moodsGalleryHolder holder;

    // A recycled cell already carries its holder as its tag, so its size is not set again.
    if (view != null) {
      holder = (moodsGalleryHolder) view.getTag();
    } else {
      // Each new cell is a square a third of the screen wide; with integer division, 1080 px gives
      // 360×360 and 1000 px gives 333×333.
      screenWidth = context.getResources().getDisplayMetrics().widthPixels;
      view = inflater.inflate(2131427718, parent, false);
      holder = new moodsGalleryHolder(view);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
      layoutParams.width = screenWidth / 3;
      layoutParams.height = screenWidth / 3;
      holder.imageView.setLayoutParams(layoutParams);
      view.setTag(holder);
    }

    MoodsMediaChooserModel chooserModel = this.choosers.get(position);

    // Reapplied on every bind, so the badge follows the current theme.
    holder.checkCountBG.setBackgroundResource(Common.getThemeBackground());

    // Any URI containing "video" gets the play overlay. Both branches set visibility because cells
    // are reused.
    if (chooserModel.getUri().contains("video")) {
      holder.imageviewPlay.setVisibility(View.VISIBLE);
    } else {
      holder.imageviewPlay.setVisibility(View.GONE);
    }

    // The badge number is the first matching entry's list index plus one, so the third selected
    // item shows "3".
    if (containsFid(selectedMedia, chooserModel.getUri())) {
      holder.checkCountBG.setVisibility(View.VISIBLE);

      //Get index of selected item via compareTo filemodel
      if (selectedMedia != null && selectedMedia.size() > 0) {

        MoodsMediaModel mediaModel = new MoodsMediaModel(chooserModel.getUri(), chooserModel.getMimeType());

        for (MoodsMediaModel model : selectedMedia) {
          if (model.getFid().equals(mediaModel.getFid())) {
            int index = selectedMedia.indexOf(model) + 1;
            holder.checkCount.setText(String.valueOf(index));
            break;
          }
        }
      }

    } else {
      // Hidden explicitly so a reused cell does not keep an earlier badge.
      holder.checkCountBG.setVisibility(View.GONE);
    }

    //Load thumbnail
    try {
      // Glide shows the placeholder while loading and caches the decoded resource on disk. An
      // `IllegalArgumentException`, such as a load for a destroyed activity, is ignored, and the
      // cell is still returned.
      GlideApp.with(context)
        .load(chooserModel.getUri()) //loads the image/thumbnail
        .placeholder(2131231622)//while loading
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(holder.imageView);
    } catch (IllegalArgumentException e) {
    }

    return view;
  }

  /**
   * Created once per inflated cell and kept as that view's tag for reuse.
   */
  static class moodsGalleryHolder {
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.imageviewPlay)
    ImageView imageviewPlay;
    @BindView(R.id.checkCountBG)
    RelativeLayout checkCountBG;
    @BindView(R.id.checkCount)
    TextView checkCount;

    public moodsGalleryHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
