/*
 * The two decode methods first read only the image bounds, then decode again with a whole-number
 * subsample chosen from those bounds. This keeps the decoded bitmap near the target size on the
 * side that decides the scaling. createScaledBitmap draws a chosen part of the source into a new
 * ARGB_8888 bitmap with filtering. CROP cuts the source to the target's aspect ratio, and FIT
 * shrinks the target to the source's ratio.
 */
package ph.privivex.nce.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to a size, either fitting the whole image inside it (FIT) or filling
 * it and cutting off what sticks out (CROP).
 */
public class ScalingUtility {

	public enum ScalingLogic {
		CROP, FIT
	}

	public static Bitmap decodeScaledResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inJustDecodeBounds = false;
		// The second decode reuses the same options, now with the bounds read and real decoding
		// turned back on.
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeScaledFile(String path, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (source == null) {
			return null;
		}
		Rect src = srcRect(source.getWidth(), source.getHeight(), dstWidth, dstHeight, logic);
		Rect dst = dstRect(source.getWidth(), source.getHeight(), dstWidth, dstHeight, logic);
		// Under FIT the result has the reduced size from dstRect, not the requested size.
		Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(source, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		// When the bounds are missing, as after a failed bounds decode, or a target side is zero,
		// no subsampling is done.
		if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
			return 1;
		}
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		// For example, a 4000x3000 source (1.33) and a 200x200 target (1.0): FIT uses the width,
		// 4000/200 = 20, and CROP uses the height, 3000/200 = 15. Rounding down keeps the deciding
		// side at least the target size.
		boolean byWidth = logic == ScalingLogic.FIT ? srcAspect > dstAspect : srcAspect <= dstAspect;
		int size = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
		return Math.max(1, size);
	}

	private static Rect srcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (logic == ScalingLogic.CROP) {
			float srcAspect = (float) srcWidth / srcHeight;
			float dstAspect = (float) dstWidth / dstHeight;
			if (srcAspect > dstAspect) {
				// For example, a 4000x3000 source into 200x200 gives width 3000 and left 500, so
				// Rect(500, 0, 3500, 3000), centred.
				int width = (int) (srcHeight * dstAspect);
				int left = (srcWidth - width) / 2;
				return new Rect(left, 0, left + width, srcHeight);
			}
			// A source taller than the target ratio loses equal strips from its top and bottom.
			int height = (int) (srcWidth / dstAspect);
			int top = (srcHeight - height) / 2;
			return new Rect(0, top, srcWidth, top + height);
		}
		return new Rect(0, 0, srcWidth, srcHeight);
	}

	private static Rect dstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (logic == ScalingLogic.FIT) {
			float srcAspect = (float) srcWidth / srcHeight;
			float dstAspect = (float) dstWidth / dstHeight;
			if (srcAspect > dstAspect) {
				// For example, a 400x200 source (2.0) fitted into 100x100 gives 100x50; Math.max
				// keeps each side at least one pixel.
				return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
			}
			return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
		}
		return new Rect(0, 0, dstWidth, dstHeight);
	}
}
