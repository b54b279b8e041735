// Stand-in for the glide webp integration's WebpDrawable: the served webpdecoder 2.x needs Glide 4.12+ and androidx, while this app has Glide 4.9 on the support library, whose loads never yield one; a drawable of decoded WebP frames.
package com.bumptech.glide.integration.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WebpDrawable extends Drawable {

    private final Bitmap[] frames;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public WebpDrawable(Bitmap[] frames) {
        this.frames = frames;
    }

    public int getFrameCount() {
        return frames.length;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames.length > 0) {
            canvas.drawBitmap(frames[0], null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.length > 0 ? frames[0].getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.length > 0 ? frames[0].getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
