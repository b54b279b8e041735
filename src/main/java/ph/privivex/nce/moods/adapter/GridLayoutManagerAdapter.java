/*
 * Turns a post's media list into at most three grid cells, each showing a photo, sticker, animated
 * image or video thumbnail loaded with Glide. onCreateViewHolder inflates a row, and the holder
 * binds its views through ButterKnife. onBindViewHolder then resolves the cell's media URL, picks
 * sizes, margins and overlays from the list size and the cell position, and starts the image load;
 * a spinner shows until the load succeeds. Taps are routed outward: remove buttons post EventBus
 * events, the photo opens an image viewer with the whole list, and the cell background opens the
 * post view. The mediaController field is shared by all cells: each bind resets it to null, and
 * playVideo creates one lazily.
 */
package ph.privivex.nce.moods.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.custom.AspectRatioImageView;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;

public class GridLayoutManagerAdapter extends RecyclerView.Adapter {
    private String TAG = GridLayoutManagerAdapter.class.getSimpleName();
    Context context;
    /**
     * Full media list of the post. It can hold more than three entries, though getItemCount caps
     * the cells at three.
     */
    public List<MoodsMediaModel> mediaModels;
    MoodsActivityModel moodsActivityModel;
    MoodsPostModel moodsPostModel;
    String name;
    String postId;
    /**
     * When true, cells show remove buttons for a single item or for a sticker.
     */
    boolean editMode;
    /**
     * Position handed in by the caller and sent with the post-view click. Inside onBindViewHolder,
     * the cell position parameter shadows it.
     */
    int position;
    EventBus eventBus;
    Activity activity;
    /**
     * May be null; the parent click picks its route from whether it is set.
     */
    Fragment fragment;
    /**
     * Shared by every cell. Binding sets it to null, so the next playVideo builds a fresh
     * controller anchored to that cell's video view.
     */
    private MediaController mediaController;
    /**
     * Pixel height derived from the screen width. It is computed once in the constructor and
     * reused for single-image and two-item cells.
     */
    private int contentHeight;

    public GridLayoutManagerAdapter(Context context, Fragment fragment,
                                    String name, List<MoodsMediaModel> mediaModels, boolean editMode, int position, String postId, MoodsActivityModel moodsActivityModel
            , MoodsPostModel moodsPostModel) {
        this.context = context;
        this.fragment = fragment;
        this.name = name;
        this.mediaModels = mediaModels;
        this.editMode = editMode;
        this.position = position;
        this.postId = postId;
        this.moodsActivityModel = moodsActivityModel;
        this.moodsPostModel = moodsPostModel;
        // The context must be an Activity or this cast throws ClassCastException; the activity is
        // later used to hide the keyboard on a photo tap.
        activity = (Activity) context;
        eventBus = EventBus.getDefault();
        DisplayMetrics displayMetrics = VoopeeApplication.getAppContext().getResources().getDisplayMetrics();
        // Uses the application's display metrics, so the height follows the full screen width.
        contentHeight = Common.getMediaHeight(displayMetrics.widthPixels);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, since the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.grid_layout_manager_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ViewHolder videoHolder = (ViewHolder) holder;
        super.onViewRecycled(videoHolder);
        // Clearing the Glide request for the photo cancels any pending load, so it cannot land in
        // the view after the holder is reused for another cell.
        GlideApp.with(context).clear(videoHolder.contentPhoto);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder videoHolder = (ViewHolder) holder;
        new StringBuilder("onBindViewHolder count and position:: ").append(getItemCount()).append(", ").append(position);

        // Every bind starts with the spinner visible in the theme colour. Only a successful Glide
        // load hides it; a failed one keeps it showing.
        videoHolder.spinKitViewLoading.setColor(Common.getInstance().getThemeColor());
        videoHolder.spinKitViewLoading.setIndeterminate(true);
        videoHolder.spinKitViewLoading.setVisibility(View.VISIBLE);

        // At most three cells are shown; the third one carries the count of the remaining items.
        if (position < 3) {
            String mediaUrl;
            // The tfid value wins when it is non-empty; otherwise fid is used.
            if (!TextUtils.isEmpty(mediaModels.get(position).getTfid()))
                mediaUrl = mediaModels.get(position).getTfid();
            else
                mediaUrl = mediaModels.get(position).getFid();

            // Bare identifiers become remote URLs, while content URIs, sticker paths and absolute
            // file paths are loaded as they are. For example, a fid of abc becomes DFS_URL
            // followed by "/abc".
            if (!TextUtils.isEmpty(mediaUrl) && !mediaUrl.contains("content://") && !mediaUrl.contains(Constants.stickersDir) && !mediaUrl.startsWith("/")) {
                mediaUrl = SettingsProvider.DFS_URL + "/" + mediaUrl;
            }

            // The remove button appears only in edit mode with exactly one item. Every other bind
            // hides it, which also resets a recycled holder.
            if (editMode && position == 0 && mediaModels.size() == 1) {
                videoHolder.imageRemove.setVisibility(View.VISIBLE);
            } else {
                videoHolder.imageRemove.setVisibility(View.GONE);
            }

            if (mediaModels.size() == 1) {
                // A video is recognised from the stored content type or, failing that, from the
                // MIME type the content resolver reports for the URL. The isEmpty checks let a
                // null type fall through without a crash.
                if ((!TextUtils.isEmpty(mediaModels.get(position).getCt()) && mediaModels.get(position).getCt().contains("video")) ||
                        (!TextUtils.isEmpty(context.getContentResolver().getType(Uri.parse(mediaUrl))) && context.getContentResolver().getType(Uri.parse(mediaUrl)).contains("video"))) {

                    // Video cells show the photo view with a play overlay and keep the VideoView
                    // hidden until playVideo swaps them.
                    mediaController = null;

                    videoHolder.videoView.setVisibility(View.GONE);
                    videoHolder.contentPhoto.setVisibility(View.VISIBLE);
                    videoHolder.thumbImagePlay.setVisibility(View.VISIBLE);
                } else {
                    mediaController = null;
                    videoHolder.thumbImagePlay.setVisibility(View.GONE);
                    videoHolder.videoView.setVisibility(View.GONE);

                    // A single sticker hides the photo and its remove button and shows the sticker
                    // frame. The sticker gets its own remove button only in edit mode.
                    if ((!TextUtils.isEmpty(mediaModels.get(position).getCt()) && mediaModels.get(position).getCt().contains("sticker"))) {
                        videoHolder.myStickerParent.setVisibility(View.VISIBLE);

                        if (editMode)
                            videoHolder.stickerRemove.setVisibility(View.VISIBLE);
                        else
                            videoHolder.stickerRemove.setVisibility(View.GONE);

                        videoHolder.contentPhoto.setVisibility(View.GONE);
                        videoHolder.imageRemove.setVisibility(View.GONE);
                        // Tapping the sticker posts an OpenStickerEvent on the default EventBus.
                        videoHolder.myStickerParent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventBus.getDefault().post(new OpenStickerEvent());
                            }
                        });

                    } else {
                        videoHolder.myStickerParent.setVisibility(View.GONE);
                        videoHolder.contentPhoto.setVisibility(View.VISIBLE);

                        // A plain single image takes the precomputed height, centre-crop scaling,
                        // and an aspect ratio of 1.5 with dominant measurement 0.
                        videoHolder.contentPhoto.getLayoutParams().height = contentHeight;
                        videoHolder.contentPhoto.setDominantMeasurement(0);
                        videoHolder.contentPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        videoHolder.contentPhoto.setAspectRatioEnabled(true);
                        videoHolder.contentPhoto.setAspectRatio(1.5F);
                    }
                }
            } else {
                mediaController = null;
                // With several items, a play overlay marks videos, detected by the content type or
                // by "video" appearing in the URL. On the third cell it is hidden when more than
                // three items exist, since that cell carries the count overlay instead.
                if ((mediaUrl.contains("video")) || (!TextUtils.isEmpty(mediaModels.get(position).getCt()) && mediaModels.get(position).getCt().contains("video"))) {
                    if (position != 2) {
                        videoHolder.thumbImagePlay.setVisibility(View.VISIBLE);
                    } else {
                        if (mediaModels.size() <= 3) {
                            videoHolder.thumbImagePlay.setVisibility(View.VISIBLE);
                        } else {
                            videoHolder.thumbImagePlay.setVisibility(View.GONE);
                        }
                    }
                } else {
                    videoHolder.thumbImagePlay.setVisibility(View.GONE);
                }

                // Two items use the precomputed height with ratio 1.5 and dominant measurement 1.
                if (mediaModels.size() == 2) {

                    videoHolder.contentPhoto.getLayoutParams().height = contentHeight;
                    videoHolder.contentPhoto.setAspectRatioEnabled(true);
                    videoHolder.contentPhoto.setDominantMeasurement(1);
                    videoHolder.contentPhoto.setAspectRatio(1.5F);

                    if (position == 0) {
                        // MarginLayoutParams built from plain params copies only width and height,
                        // so all four margins are set explicitly. Cell 0 gets a 1-pixel right
                        // margin here, and cell 1 a 1-pixel left margin below, each wrapped in new
                        // FrameLayout params.
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                new ViewGroup.MarginLayoutParams(videoHolder.parent.getLayoutParams());

                        marginLayoutParams.setMargins(0, 0, 1, 0);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(marginLayoutParams);

                        videoHolder.parent.setLayoutParams(layoutParams);
                    } else if (position == 1) {
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                new ViewGroup.MarginLayoutParams(videoHolder.parent.getLayoutParams());

                        marginLayoutParams.setMargins(1, 0, 0, 0);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(marginLayoutParams);

                        videoHolder.parent.setLayoutParams(layoutParams);
                    }
                } else {

                    // Three or more items use wrap-content height with a square ratio of 1 and
                    // dominant measurement 0.
                    videoHolder.contentPhoto.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    videoHolder.contentPhoto.setAspectRatioEnabled(true);
                    videoHolder.contentPhoto.setDominantMeasurement(0);
                    videoHolder.contentPhoto.setAspectRatio(1F);

                    if (position == 0) {
                        // Cell 0 gets a right margin, cell 1 left and bottom margins, and cell 2
                        // left and top margins, each of 1 pixel.
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                new ViewGroup.MarginLayoutParams(videoHolder.parent.getLayoutParams());

                        marginLayoutParams.setMargins(0, 0, 1, 0);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(marginLayoutParams);

                        videoHolder.parent.setLayoutParams(layoutParams);
                    } else if (position == 1) {
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                new ViewGroup.MarginLayoutParams(videoHolder.parent.getLayoutParams());

                        marginLayoutParams.setMargins(1, 0, 0, 1);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(marginLayoutParams);

                        videoHolder.parent.setLayoutParams(layoutParams);
                    } else if (position == 2) {
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                new ViewGroup.MarginLayoutParams(videoHolder.parent.getLayoutParams());

                        marginLayoutParams.setMargins(1, 1, 0, 0);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(marginLayoutParams);

                        videoHolder.parent.setLayoutParams(layoutParams);
                    }
                }


                videoHolder.contentPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // A fresh token tagged on the gif label marks this bind. The asynchronous animation
            // check below compares against it, so a late answer for an earlier bind cannot show
            // the label on a reused holder.
            final Object gifBindToken = new Object();
            videoHolder.gifLabel.setTag(gifBindToken);
            new StringBuilder("mimetype chuchu :: ").append(mediaModels.get(position).getCt());
            // Any exception from type lookup or load setup is printed, and binding continues with
            // the overlays and click handlers below.
            try {
                if (!TextUtils.isEmpty(mediaModels.get(position).getCt()) && mediaModels.get(position).getCt().contains("sticker")) {

                    videoHolder.gifLabel.setVisibility(View.GONE);
                    // Stickers load into the sticker view at 150 dp square, fitted to centre, with
                    // the decoded resource cached on disk.
                    GlideApp.with(context)
                            .load(mediaUrl).override(Utils.dpToPx(150),
                            Utils.dpToPx(150))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .listener(new RequestListener() {
                                // Returning false from both callbacks leaves Glide to place the
                                // result or the error in the target as usual; the callbacks only
                                // toggle the spinner.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    videoHolder.spinKitViewLoading.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    videoHolder.spinKitViewLoading.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(videoHolder.mySticker);


                } else if ((!TextUtils.isEmpty(mediaModels.get(position).getCt()) && (mediaModels.get(position).getCt().contains("gif") || mediaModels.get(position).getCt().contains("webp"))) ||
                        (!TextUtils.isEmpty(context.getContentResolver().getType(Uri.parse(mediaUrl))) && (context.getContentResolver().getType(Uri.parse(mediaUrl)).contains("gif") || context.getContentResolver().getType(Uri.parse(mediaUrl)).contains("webp")))) {
                    // Animated formats are matched by gif or webp in either the stored type or the
                    // resolver's type. A single item plays as an animated GIF, while several items
                    // show a static bitmap frame instead.
                    if (mediaModels.size() == 1) {
                        videoHolder.gifLabel.setVisibility(View.GONE);
                        GlideApp.with(context)
                                .asGif()
                                .load(mediaUrl)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                        videoHolder.spinKitViewLoading.setVisibility(View.VISIBLE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        videoHolder.spinKitViewLoading.setVisibility(View.GONE);
                                        return false;
                                    }
                                }).into(videoHolder.contentPhoto);
                    } else {
                        videoHolder.gifLabel.setVisibility(View.GONE);
                        // The static frame hides the animation, so the label appears only once the
                        // check reports the image is animated and the token still matches this
                        // bind.
                        SmsMmsUtils.checkAnimated(mediaUrl, new Callback<Boolean>() {
                            @Override
                            public void onResult(Boolean animated) {
                                if (animated && videoHolder.gifLabel.getTag() == gifBindToken) {
                                    videoHolder.gifLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        GlideApp.with(context)
                                .asBitmap()
                                .load(mediaUrl)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                        videoHolder.spinKitViewLoading.setVisibility(View.VISIBLE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        videoHolder.spinKitViewLoading.setVisibility(View.GONE);
                                        return false;
                                    }
                                }).into(videoHolder.contentPhoto);
                    }

                } else {
                    // All other media load as a drawable with a cross-fade, including cells marked
                    // as video.
                    videoHolder.gifLabel.setVisibility(View.GONE);
                    GlideApp.with(context)
                            .load(mediaUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    videoHolder.spinKitViewLoading.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    videoHolder.spinKitViewLoading.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(videoHolder.contentPhoto);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            new StringBuilder("show more label :: ").append((position == 2 && mediaModels.size() > 3));
            // The third cell dims its photo and shows how many items lie beyond the first two.
            // With five items, getItemCount is 3, so the label reads "+" plus 5 minus 2, giving
            // +3.
            if (position == 2 && mediaModels.size() > 3) {
                videoHolder.contentPhoto.setColorFilter(ContextCompat.getColor(context, R.color.k76a874));
                videoHolder.countMore.setVisibility(View.VISIBLE);
                videoHolder.countMore.bringToFront();
                videoHolder.countMore.setText("+" + (mediaModels.size() - (getItemCount() - 1)));
            } else {
                // A colour of 0 removes the dimming a recycled third cell may still carry, and the
                // count label is hidden.
                videoHolder.contentPhoto.setColorFilter(0);
                videoHolder.countMore.setVisibility(View.GONE);
            }

            // Stickers get no photo click; every other cell opens the image viewer at this cell's
            // position.
            if (TextUtils.isEmpty(mediaModels.get(position).getCt()) || !mediaModels.get(position).getCt().contains("sticker"))
                videoHolder.contentPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Common.getInstance().hideKeyboard(activity);

                        new StringBuilder("position :: ").append(position);

                        Intent imageViewIntent = new Intent(context, MoodsImageViewerActivity.class);
                        // The whole list is passed, not just the three shown items, and it must be
                        // an ArrayList for this cast to succeed.
                        imageViewIntent.putParcelableArrayListExtra("multimediaContent", (ArrayList<? extends Parcelable>) mediaModels);
                        imageViewIntent.putExtra("position", position);
                        imageViewIntent.putExtra("name", name);
                        imageViewIntent.putExtra("editMode", editMode);
                        // Optional extras are added only when the models are present; the old
                        // activity model travels as its string form.
                        if (moodsActivityModel != null)
                            imageViewIntent.putExtra("oldMoodsActivityModel", moodsActivityModel.toString());
                        if (moodsPostModel != null)
                            imageViewIntent.putExtra("userFollowee", moodsPostModel.getUser());
                        imageViewIntent.putExtra("postId", postId);
                        context.startActivity(imageViewIntent);
                    }
                });


            videoHolder.imageRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event carries the cell position so the receiver knows which item to
                    // remove.
                    EventBus.getDefault().post(new RemoveImageEvent(position));
                }
            });


            videoHolder.stickerRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new RemoveStickerEvent());
                }
            });


            // Acts only when the context is the client activity class. The adapter's own position
            // field is sent, not the cell position.
            videoHolder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof HalfPriceAndroidClientActivity) {
                        // Without a fragment, a new post-view activity is started. With one, the
                        // post opens through the activity's moods manager, and a group wall
                        // fragment adds its group name, id, description and image.
                        if (fragment == null) {
                            Intent intent = new Intent(context, MoodsViewPostActivity.class);
                            intent.putExtra("position", GridLayoutManagerAdapter.this.position);
                            intent.putExtra("postId", postId);
                            intent.putExtra("moodsActivityModel", moodsActivityModel.toString());
                            intent.putExtra("moodsPostModel", moodsPostModel.toString());
                            context.startActivity(intent);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", GridLayoutManagerAdapter.this.position);
                            bundle.putString("postId", postId);
                            bundle.putString("moodsActivityModel", moodsActivityModel.toString());
                            bundle.putString("moodsPostModel", moodsPostModel.toString());
                            if (fragment instanceof MoodsGroupWallFragment) {
                                bundle.putString("groupName", ((MoodsGroupWallFragment) fragment).groupName);
                                bundle.putString("groupId", ((MoodsGroupWallFragment) fragment).groupId);
                                bundle.putString("groupDesc", ((MoodsGroupWallFragment) fragment).groupDesc);
                                bundle.putString("groupImg", ((MoodsGroupWallFragment) fragment).groupImg);
                            }
                            HalfPriceAndroidClientActivity.getInstance().moodsManager.openViewPost(bundle, false);
                        }
                    }
                }
            });

        }

    }

    /**
     * Swaps the photo for the video view and starts playback. The URI and controller are set up
     * only when no controller exists; otherwise the existing controller is hidden, and start runs
     * with whatever URI the view already holds.
     */
    public void playVideo(ViewHolder videoHolder, String mediaUrl) {
        videoHolder.videoView.setVisibility(View.VISIBLE);
        videoHolder.contentPhoto.setVisibility(View.GONE);

        Uri videoUri;

        // Anything that is not a content URI gets the "_1" suffix.
        if (TextUtils.isEmpty(mediaUrl) || !mediaUrl.contains("content://"))
            videoUri = Uri.parse(mediaUrl + "_1");
        else
            videoUri = Uri.parse(mediaUrl);


        // Binding resets the controller to null, so the first play after a bind anchors a new
        // controller to this holder's video view.
        if (mediaController == null) {
            mediaController = new MediaController(context);
            mediaController.setAnchorView(videoHolder.videoView);
            videoHolder.videoView.setMediaController(mediaController);
            videoHolder.videoView.setVideoURI(videoUri);
        } else {

            mediaController.hide();
        }

        videoHolder.videoView.start();
    }

    @Override
    public int getItemCount() {
        // Caps the grid at three cells: a null list gives 0, two items give 2, and seven items
        // give 3.
        return mediaModels == null ? 0 : mediaModels.size() <= 3 ? mediaModels.size() : 3;
    }

    /**
     * Holds one cell's views, which ButterKnife binds through the generated binding class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.parent)
        FrameLayout parent;

        @BindView(R.id.content_photo)
        AspectRatioImageView contentPhoto;

        /**
         * Marker shown over a multi-item cell whose image turns out to be animated.
         */
        @BindView(R.id.gif_label)
        LinearLayout gifLabel;

        /**
         * Overlay text on the third cell that counts the extra items.
         */
        @BindView(R.id.count_more)
        TextView countMore;

        @BindView(R.id.thumb_image_play)
        ImageView thumbImagePlay;

        @BindView(R.id.image_remove)
        AppCompatImageView imageRemove;

        @BindView(R.id.videoView)
        VideoView videoView;

        @BindView(R.id.my_sticker_parent)
        FrameLayout myStickerParent;

        @BindView(R.id.my_sticker)
        AppCompatImageView mySticker;

        @BindView(R.id.sticker_remove)
        AppCompatImageView stickerRemove;

        @BindView(R.id.spin_kit_view_loading)
        SpinKitView spinKitViewLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fields must be bound before videoView is touched below.
            ButterKnife.bind(this, itemView);
            DisplayMetrics displayMetrics = VoopeeApplication.getAppContext().getResources().getDisplayMetrics();
            int height = Common.getMediaHeight(displayMetrics.widthPixels);
            // Sets the video view's height once per holder, using the same screen-width-based
            // height. Its params must be FrameLayout params or the cast throws.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.height = height;
        }
    }
}
