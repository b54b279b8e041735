package ph.privivex.nce.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

import ph.privivex.nce.utils.Common;

/**
 * A simple subclass of {@link ImageWorker} that holds a target image size.
 */
public class ImageResizer extends ImageWorker {
    protected int imageSize;
    protected int targetSize;

    /**
     * Initialize providing a single target image size.
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        this.imageSize = imageSize;
        // The target size starts out equal to the requested image size.
        this.targetSize = imageSize;
    }

    /**
     * Decode a bitmap from a file, scaled to the target density.
     *
     * @param fileDescriptor The file descriptor to read from
     * @param cache The ImageCache used to find candidate bitmaps for use with inBitmap
     * @return The decoded bitmap
     */
    public static Bitmap decodeBitmapFromDescriptor(final FileDescriptor fileDescriptor,
                                                    ImageCache cache) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // No subsampling
        options.inSampleSize = 1;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Set inPreferredConfig to Bitmap.Config.ARGB_8888 (HIGHEST QUALITY)
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Sets the option for indicating that a bitmap should be scaled based on a target density when loaded
        options.inScaled = true;

        // Sets the target density the bitmap should be scaled based on.
        options.inTargetDensity = Common.getInstance().getDensityDpi();

        // Where supported, try to use inBitmap.
        if (Utils.canReuseBitmaps()) {
            // The decoder reuses only a mutable bitmap, and the bitmap it returns is mutable too.
            options.inMutable = true;

            if (cache != null) {
                // The options still carry the dimensions from the bounds pass, so the cache can
                // choose a candidate that fits them.
                final Bitmap inBitmap = cache.getReusableBitmap(options);
                if (inBitmap != null) {
                    options.inBitmap = inBitmap;
                }
            }
        }

        // BitmapFactory returns null when the data cannot be decoded.
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
