/*
 * Shows an image loaded from a url, either as a zoomable bitmap or as an animated gif, with a
 * progress bar while it loads and a text message if it fails. init builds every child in code and
 * hides both image views and the error text, so only the progress bar shows at first. setUrl then
 * starts an asynchronous Glide request whose callbacks switch which child is visible. setGif must
 * be called before setUrl, because the flag is read only when the request is built. Tapping the
 * zoomable view shows or hides the image viewer's toolbar.
 */
package ph.privivex.nce.moods.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import ph.privivex.nce.Utils;
import ph.privivex.nce.customviews.CustomTouchImageView;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;

/**
 * A layout that loads the image of the provided url into a zoomable image view,
 * or into a plain image view when it is a gif.
 */
public class UrlTouchImageView extends RelativeLayout {
    /**
     * Zoomable view for still images; it starts GONE and becomes visible only after a bitmap
     * arrives in setUrl.
     */
    protected CustomTouchImageView touchImageView;
    /**
     * Plain view for animated images; Glide loads straight into it, so setUrl does not handle its
     * frames.
     */
    protected ImageView gifImageView;
    protected ProgressBar progressBar;
    protected TextView errorText;
    protected Context context;
    /**
     * Read by setUrl when it is called; the default false sends every url down the bitmap path.
     */
    protected boolean gif;

    public UrlTouchImageView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public UrlTouchImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public CustomTouchImageView getImageView(){
        return touchImageView;
    }
    private void init(){
        touchImageView = new CustomTouchImageView(context);
        gifImageView = new ImageView(context);
        touchImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks turn a tap into a no-op when there is no viewer instance or it
                // has no toolbar; otherwise the toolbar flips between VISIBLE and GONE.
                if (MoodsImageViewerActivity.getInstance() != null && MoodsImageViewerActivity.getInstance().mToolbar != null) {
                    if (MoodsImageViewerActivity.getInstance().mToolbar.getVisibility() == View.VISIBLE) {
                        MoodsImageViewerActivity.getInstance().mToolbar.setVisibility(GONE);
                    } else {
                        MoodsImageViewerActivity.getInstance().mToolbar.setVisibility(VISIBLE);
                    }

                }
            }
        });
        errorText = new TextView(context);
        // One params object is shared by both image views, so each of them fills the whole layout.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        touchImageView.setLayoutParams(param);
        gifImageView.setLayoutParams(param);
        // Children added later draw on top: the two image views sit at the bottom, then the
        // progress bar, then the error text.
        addView(touchImageView);
        addView(gifImageView);

        // All three start hidden, so the progress bar is the only child showing until a load
        // finishes.
        touchImageView.setVisibility(GONE);
        gifImageView.setVisibility(GONE);
        errorText.setText("Error loading image");
        errorText.setTextColor(Color.WHITE);
        errorText.setVisibility(GONE);

        //Creates the ProgressBar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);

        //Lays out the ProgressBar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins are in pixels: the bar spans the width less 30 px on each side and is centred
        // vertically.
        params.setMargins(30, 0, 30, 0);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        LayoutParams textErrorParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        errorText.setLayoutParams(textErrorParam);
        // The top padding from Utils shifts the centred error text down by that amount.
        errorText.setPadding(0, Utils.getTopPadding(), 0, 0);
        errorText.setGravity(Gravity.CENTER);

        // Add the progressBar and error text to the layout
        addView(progressBar);
        addView(errorText);
    }

    public void setGif(boolean isGif) {
        gif = isGif;
    }

    /**
     * Both listeners return false, so Glide still carries on with its normal target handling after
     * them: for gifs it puts the animation into gifImageView, and for bitmaps it calls the
     * SimpleTarget below.
     */
    public void setUrl(String url){
        if(gif) {
            new StringBuilder("isAnimated ").append(gif);
            // The gif view is made visible before the load so Glide's target can be seen; on
            // failure it is hidden again and the error text takes its place.
            gifImageView.setVisibility(VISIBLE);
            GlideApp.with(context)
                    .asGif()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener() {
                        @Override
                        public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            errorText.setVisibility(GONE);
                            progressBar.setVisibility(GONE);
                            return false;
                        }

                        @Override
                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                            errorText.setVisibility(VISIBLE);
                            gifImageView.setVisibility(GONE);
                            progressBar.setVisibility(GONE);
                            return false;
                        }
                    })
                    .into(gifImageView);
        }else {
            GlideApp.with(context)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontTransform().listener(new RequestListener() {
                @Override
                public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // Success is handled in the SimpleTarget below, so the listener does nothing
                    // here.
                    return false;
                }

                @Override
                public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    errorText.setVisibility(VISIBLE);
                    touchImageView.setVisibility(GONE);
                    progressBar.setVisibility(GONE);
                    return false;
                }
            }).into(new SimpleTarget() {
                @Override
                public final void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                    // The cast holds because the request was built with asBitmap.
                    Bitmap bitmap = (Bitmap) resource;
                    touchImageView.setImageBitmap(bitmap);
                    errorText.setVisibility(GONE);
                    // The zoom view becomes visible only at this point, and any error text left by
                    // an earlier failed call is hidden again.
                    touchImageView.setVisibility(VISIBLE);
                    progressBar.setVisibility(GONE);
                }
            });
        }
    }

}
