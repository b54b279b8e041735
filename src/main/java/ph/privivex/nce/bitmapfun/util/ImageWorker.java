/*
 * Loads bitmaps into ImageViews. loadImage answers memory hits at once; otherwise it shows the
 * placeholder and queues a job on a pool shared by all workers. Each job waits while the pause
 * flag is set, tries the disk cache, then processBitmap, caches the result and posts it to the
 * main thread. The view's tag carries the key of its latest request, and a result is shown only
 * while the tag still matches.
 */
package ph.privivex.nce.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews off the main thread through a cache. While work is paused (a list
 * is flinging) loads wait; a view that was given other data meanwhile is not overwritten.
 * Subclasses decide how data becomes a bitmap.
 */
public class ImageWorker {

    private static final int FADE_IN_TIME = 200;
    /**
     * Static, so every worker shares the same three threads; further jobs wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    protected final Resources resources;
    /**
     * Null until addImageCache is called; without a cache, loads still decode but nothing is
     * stored.
     */
    protected ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = true;
    private boolean placeholderEnabled = true;
    private boolean pauseWork = false;
    private final Object pauseLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    public void addImageCache(ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Decoded at full resolution on the calling thread.
     */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    public void setPlaceholderEnabled(boolean enabled) {
        placeholderEnabled = enabled;
    }

    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                // Wakes waiters only on resume; setting the pause needs no wake-up because each
                // waiter rechecks the flag.
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Decodes the data (a path, address or key) into a bitmap, or returns null. Runs off the main
     * thread; fetchers that load anything override it.
     */
    protected Bitmap processBitmap(Object data) {
        return null;
    }

    protected String keyOf(Object data) {
        return String.valueOf(data);
    }

    public void loadImage(final Object data, final ImageView imageView) {
        if (data == null || imageView == null) {
            return;
        }
        final String key = keyOf(data);
        Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        // Tagged first, so a job from an earlier request to this view finds a different key and
        // leaves the view alone.
        imageView.setTag(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Without a placeholder, the view keeps its previous image until the result arrives.
        if (placeholderEnabled && loadingBitmap != null) {
            imageView.setImageBitmap(loadingBitmap);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // While paused, up to three jobs block here and the rest wait in the queue.
                waitWhilePaused();
                // The file read and the decode both stay on the pool thread.
                Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDiskCache(key) : null;
                if (bitmap == null) {
                    bitmap = processBitmap(data);
                    if (bitmap != null && imageCache != null) {
                        imageCache.addBitmapToCache(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the placeholder in place, and a tag changed by a
                        // newer loadImage call marks this result as stale.
                        if (result != null && key.equals(imageView.getTag())) {
                            setImageBitmap(imageView, result);
                        }
                    }
                });
            }
        });
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (pauseWork) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the job goes on to load.
                    return;
                }
            }
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (fadeInBitmap) {
            // Fades in from transparent; the placeholder is replaced at once rather than faded
            // out.
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(resources, bitmap)});
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    /** Frees the memory cache; the disk cache stays for the next start. */
    public void close() {
        if (imageCache != null) {
            imageCache.clearMemory();
        }
    }
}
