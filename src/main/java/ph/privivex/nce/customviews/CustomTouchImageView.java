/*
 * Shows a drawable through an image matrix that starts fitted and centred, then is changed by
 * pinch zoom and one-finger panning. matrix is the single transform: fitImage resets it, and the
 * scale listener and the touch handler post changes to it. After each change, fixTranslation pulls
 * it back so no gap opens at the edges, and setImageMatrix applies it. scale counts zoom relative
 * to the fitted size, so 1 is fitted and 3 is the limit. A quick tap while not zoomed is passed on
 * as a click.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that zooms with a pinch (1x to 3x) and pans a zoomed image with one finger. The
 * image starts fitted to the view and centred.
 */
public class CustomTouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused to avoid allocating on each touch event.
     */
    private final float[] values = new float[9];
    /**
     * Last touch position; each move pans by the distance from it.
     */
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image, kept in MIN_SCALE..MAX_SCALE. The matrix's own scale is
     * fitScale times this.
     */
    private float scale = 1f;
    private float fitScale = 1f;
    private int viewWidth;
    private int viewHeight;

    public CustomTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the new zoom and recomputes the factor so the matrix scales only as far
                // as the limit. For example, at scale 2.5 a factor of 1.5 would give 3.75; it is
                // clamped to 3, so the factor becomes 1.2.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Zooming out around an off-centre focus can move an edge inside the view; this
                // pulls it back.
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return scale;
    }

    public boolean isZoomed() {
        return scale > MIN_SCALE;
    }

    /** Whether a zoomed image still has room to move in the given direction (negative: left). */
    public boolean canScrollHorizontallyFroyo(int direction) {
        if (!isZoomed() || getDrawable() == null) {
            return false;
        }
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        // The image's on-screen width: its intrinsic width times the matrix's total x scale.
        float imageWidth = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        if (imageWidth < viewWidth) {
            return false;
        }
        if (direction < 0) {
            return x < 0;
        }
        // A translation below 0 means part of the image is hidden to the left. The right-hand
        // check allows 1 px of slack for float rounding.
        return x + imageWidth > viewWidth + 1;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable is fitted again and the zoom reset. While the view has no size yet,
        // fitImage returns early and onSizeChanged fits it later.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Drawables with no intrinsic size, such as plain colours, are left untransformed.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Fits the whole image. For example, a 1080x1920 view and a 2000x1000 image give min(0.54,
        // 1.92) = 0.54, so the image shows at 1080x540.
        fitScale = Math.min((float) viewWidth / width, (float) viewHeight / height);
        scale = MIN_SCALE;
        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        // Centres the fitted image; in the example above, y moves by (1920 - 540) / 2 = 690.
        matrix.postTranslate((viewWidth - width * fitScale) / 2f, (viewHeight - height * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    /** Keeps the image over the view: centred while smaller, edges not inside the view while larger. */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        matrix.getValues(values);
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = correction(values[Matrix.MTRANS_X], imageWidth, viewWidth);
        float dy = correction(values[Matrix.MTRANS_Y], imageHeight, viewHeight);
        matrix.postTranslate(dx, dy);
    }

    private static float correction(float translation, float content, float view) {
        if (content <= view) {
            // Content no larger than the view is centred. For example, with view 1000, content 600
            // and translation 50, this returns 150, moving the left edge to 200.
            return (view - content) / 2f - translation;
        }
        if (translation > 0) {
            // A positive translation would leave a gap at the left or top, so it is moved back to
            // 0.
            return -translation;
        }
        if (translation + content < view) {
            // The far edge has come inside the view. For example, content 2000 at -1200 ends at
            // 800 in a 1000 view, so it is shifted by +200.
            return view - (translation + content);
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current when a move is handled
        // below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed and not pinching, so a two-finger move only
                // scales.
                if (!scaleDetector.isInProgress() && isZoomed()) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                // Updated even when no pan happened, so a pan that starts later does not jump by
                // the distance moved meanwhile.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A press shorter than 200 ms while not zoomed counts as a tap.
                if (!isZoomed() && event.getEventTime() - event.getDownTime() < 200) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
