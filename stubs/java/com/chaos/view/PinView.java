// Stand-in for com.chaos.view.PinView: the served io.github.chaosleung:pinview extends androidx AppCompatEditText, which this support-library-28 app can't have; a code entry field drawn as one box per character.
package com.chaos.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Takes at most itemCount characters and draws each in its own outlined box. With animation
 * enabled, a newly typed character grows into its box.
 */
public class PinView extends AppCompatEditText {

    private int itemCount = 4;
    private int itemWidth;
    private int itemHeight;
    private int itemRadius;
    private int itemSpacing;
    private int lineWidth;
    private int lineColor = Color.BLACK;
    private boolean animationEnable;
    private float lastCharScale = 1f;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private ValueAnimator animator;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        // No PinView attributes such as item count, size or spacing are read from attrs, unlike
        // the library, so only the setters change them here.
        super(context, attrs, defStyleAttr);
        itemWidth = itemHeight = dp(48);
        itemRadius = 0;
        itemSpacing = 0;
        lineWidth = dp(1);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The cursor is hidden and never drawn, unlike the library, which draws its own cursor in
        // the current box.
        setCursorVisible(false);
        setBackground(null);
        applyItemCount();
    }

    public void setItemCount(int count) {
        itemCount = count;
        applyItemCount();
        requestLayout();
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        requestLayout();
    }

    public void setItemHeight(int height) {
        itemHeight = height;
        requestLayout();
    }

    public void setItemRadius(int radius) {
        itemRadius = radius;
        invalidate();
    }

    public void setItemSpacing(int spacing) {
        itemSpacing = spacing;
        requestLayout();
    }

    public void setLineWidth(int width) {
        lineWidth = width;
        invalidate();
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public void setAnimationEnable(boolean enable) {
        animationEnable = enable;
    }

    private void applyItemCount() {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (animationEnable && lengthAfter > lengthBefore && isAttachedToWindow()) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0.5f, 1f);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    lastCharScale = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            lastCharScale = 1f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = itemCount * itemWidth + Math.max(0, itemCount - 1) * itemSpacing + getPaddingLeft() + getPaddingRight();
        int height = itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        textPaint.setColor(getCurrentTextColor());
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        float half = lineWidth / 2f;
        for (int i = 0; i < itemCount; i++) {
            float left = getPaddingLeft() + i * (itemWidth + itemSpacing);
            float top = getPaddingTop();
            box.set(left + half, top + half, left + itemWidth - half, top + itemHeight - half);
            canvas.drawRoundRect(box, itemRadius, itemRadius, linePaint);
            if (i < length) {
                float scale = i == length - 1 ? lastCharScale : 1f;
                textPaint.setTextSize(getTextSize() * scale);
                float baseline = box.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f;
                canvas.drawText(String.valueOf(text.charAt(i)), box.centerX(), baseline, textPaint);
            }
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
