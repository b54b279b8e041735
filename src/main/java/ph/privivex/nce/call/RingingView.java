/*
 * Draws a looping two-second ringing animation around an icon centred in the view. initPaints
 * loads the icon, chooses the ring, glow and icon colors from the current theme and starts the
 * clock. onLayout centres the icon. onDraw derives every frame from the wall-clock time since that
 * start and calls invalidate to request the next one. In the second half of each cycle a ring
 * grows and fades while the icon bounces; in the first half only the icon's alpha pulses. The icon
 * is recycled on detach and decoded again on attach.
 */
package ph.privivex.nce.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

public class RingingView extends View {

    private int centerX = 0;
    private int centerY = 0;


    private Bitmap icon;
    private float scale = 1;
    private Paint ringPaint;
    private Paint glowPaint;
    private Paint bitmapPaint;

    private float radius;


    private long startTime;
    private long elapsed;
    /**
     * elapsed is the position within the two-second cycle, 0 to 1999 ms. quarter is the position
     * within the current second, 0 to 999 ms.
     */
    private long quarter;


    private int alpha;
    private int trans;
    private int baseRadius = 0;
    private int iconX = 0;
    private int iconY = 0;

    /**
     * Growth of the ring per millisecond: baseRadius spread over 1000 ms, so by the end of its
     * second the ring reaches nearly twice baseRadius.
     */
    private float radiusStep;

    public RingingView(Context context) {
        super(context);
        initPaints();
    }


    public RingingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RingingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @SuppressLint("NewApi")
    private void initPaints() {

        // Any exception is printed and initialisation stops at that point, leaving the later
        // fields at their defaults.
        try {
            icon = BitmapFactory.decodeResource(getResources(), 2131230857);

            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setDither(true);
            float density = getContext().getResources().getDisplayMetrics().density;
            // Stroke width is 7.5 dp converted to pixels and truncated. At density 2.0 that gives
            // 15 px.
            int strokeWidthPixel = (int) (density * 15f * 0.5f);
            ringPaint.setStrokeWidth(strokeWidthPixel);
            ringPaint.setStyle(Paint.Style.STROKE);

            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);

            glowPaint = new Paint();

            // Each theme case picks one color resource and applies it to all three paints. Theme
            // values outside 1 to 5 use the default color.
            switch (Common.getInstance().getColorTheme()) {
                case 1:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099862));
                    // set copies all of the ring paint's settings into glowPaint, including its
                    // stroke style. The glow's width and blur are then overridden after the
                    // switch.
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099862));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099862));
                    break;
                case 2:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099863));
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099863));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099863));
                    break;
                case 3:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099867));
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099867));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099867));
                    break;
                case 4:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099865));
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099865));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099865));
                    break;
                case 5:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099864));
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099864));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099864));
                    break;
                default:
                    ringPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099866));
                    glowPaint.set(ringPaint);
                    glowPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099866));
                    bitmapPaint.setColor(SipManager.getInstance().getHalfPriceService().getResources().getColor(2131099866));
                    break;
            }

            // The glow width of 20 and blur radius of 20 are raw pixels, not scaled by density.
            glowPaint.setStrokeWidth(20);
            glowPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));

            // The animation clock starts when the paints are built, not when the view first draws.
            startTime = System.currentTimeMillis();
            // Example: an icon 100 px wide gives baseRadius 60 and radiusStep 0.06 px per ms.
            baseRadius = (int) (icon.getWidth() * 0.6);
            radiusStep = baseRadius / 1000f;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres come from the measured size. iconX and iconY place the icon's top-left corner so
        // that its centre sits on the view centre.
        centerX = (getMeasuredWidth() / 2);
        centerY = (getMeasuredHeight() / 2);
        iconX = centerX - icon.getWidth() / 2;
        iconY = centerY - icon.getHeight() / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: 3250 ms after start gives elapsed 1250 and quarter 250. That makes alpha 75,
        // the ring radius 1.25 times baseRadius, the bounce sin(π) = 0, and the icon alpha 175.
        elapsed = (System.currentTimeMillis() - startTime) % 2000;
        quarter = elapsed % 1000;

        // Falls linearly from 100 to about 0 across each second.
        alpha = (int) (100f - quarter * 0.1f);

        // elapsed exceeds quarter only in the second half of the cycle, 1000 to 1999 ms, so the
        // ring is drawn only then.
        if (elapsed > quarter) {
            radius = baseRadius + (radiusStep * quarter);


            ringPaint.setAlpha(alpha);
            glowPaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, radius, glowPaint);
            canvas.drawCircle(centerX, centerY, radius, ringPaint);
            // A sine with a 500 ms period gives two bounces per ring second, with an amplitude of
            // a tenth of the icon height. Positive values move the icon up because the offset is
            // subtracted from iconY.
            trans = (int) (Math.sin(quarter * (Math.PI / 250.0)) * (icon.getHeight() * 0.1));
            bitmapPaint.setAlpha((int) (200f - quarter * 0.1f));
        } else {
            // In the first half of the cycle the icon's alpha pulses between 50 and 150, with the
            // same 500 ms period.
            bitmapPaint.setAlpha((int) (100d - Math.sin(quarter * (Math.PI / 250.0)) * 50d));
        }
        canvas.drawBitmap(icon, iconX, iconY - trans, bitmapPaint);
        // Requests another frame right away, so onDraw runs again on each frame and the animation
        // keeps moving.
        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The icon is released on detach, so it is decoded again when the view returns.
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), 2131230857);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        icon.recycle();
        icon = null;
    }

}
