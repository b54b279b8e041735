// Stand-in for the unserved NumberPickerView library: a vertical wheel of text values that holds the selected value and tells its listeners.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the selected value between two divider lines with its neighbours above and below. The
 * values are the displayed strings, numbered from 0. Dragging moves the wheel; on release it
 * settles on the nearest value, the scroll listener is told the wheel is idle and the value change
 * listener gets the new value when it differs from the one before the drag. setValue changes the
 * value without calling the listeners.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        /**
         * In this stub the listener gets only the new value. The library's callback also passes
         * the old value.
         */
        void onValueChange(NumberPickerView picker, int newVal);
    }

    public interface OnValueChangeListenerInScrolling {
        default void onValueChangeInScrolling(NumberPickerView picker, int oldVal, int newVal) {
        }
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChange(NumberPickerView view, int scrollState);
    }

    private static final int SHOWN_COUNT = 3;

    private String[] displayedValues = new String[0];
    private int value;
    private int dividerColor = Color.GRAY;
    private int selectedTextColor = Color.BLACK;
    private int normalTextColor = Color.GRAY;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final int itemHeight;

    private OnValueChangeListener onValueChangeListener;
    private OnValueChangeListenerInScrolling onValueChangeListenerInScrolling;
    private OnScrollListener onScrollListener;

    private float lastY;
    private float dragOffset;
    private int valueAtDragStart;
    private boolean dragging;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs are passed on to View, but none of the picker's own XML attributes are read,
        // unlike the library, which styles itself from its npv_ attributes. Text size, colours and
        // shown count keep the defaults here unless a setter changes them.
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        itemHeight = (int) (textSize * 2.5f);
    }

    /** Replaces the displayed values; the range becomes 0 to values.length - 1. */
    public void refreshByNewDisplayedValues(String[] values) {
        displayedValues = values != null ? values : new String[0];
        value = clamp(value);
        requestLayout();
        invalidate();
    }

    public void setValue(int newValue) {
        value = clamp(newValue);
        dragOffset = 0;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** The displayed string of the current value, or null when there are no values. */
    public String getContentByCurrValue() {
        return displayedValues.length == 0 ? null : displayedValues[value];
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    public void setOnValueChangeListenerInScrolling(OnValueChangeListenerInScrolling listener) {
        onValueChangeListenerInScrolling = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    private int clamp(int v) {
        return Math.max(0, Math.min(v, displayedValues.length - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String text : displayedValues) {
            if (text != null) {
                widest = Math.max(widest, textPaint.measureText(text));
            }
        }
        int width = (int) widest + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = Math.max(itemHeight * SHOWN_COUNT + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2f;
        int rows = (getHeight() / Math.max(1, itemHeight)) / 2 + 1;
        for (int i = -rows; i <= rows; i++) {
            int index = value + i;
            if (index < 0 || index >= displayedValues.length || displayedValues[index] == null) {
                continue;
            }
            float y = centerY + i * itemHeight + dragOffset;
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? selectedTextColor : normalTextColor);
            canvas.drawText(displayedValues[index], centerX, y + baseline, textPaint);
        }
        dividerPaint.setColor(dividerColor);
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, dividerPaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (displayedValues.length == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastY = event.getY();
                valueAtDragStart = value;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    notifyScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                while (dragOffset > itemHeight / 2f && value > 0) {
                    dragOffset -= itemHeight;
                    moveTo(value - 1);
                }
                while (dragOffset < -itemHeight / 2f && value < displayedValues.length - 1) {
                    dragOffset += itemHeight;
                    moveTo(value + 1);
                }
                dragOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, dragOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int step = Math.round((event.getY() - centerY) / itemHeight);
                    if (step != 0) {
                        moveTo(clamp(value + step));
                    }
                    performClick();
                }
                // Release settles on the value at once, with no fling or scroll animation, unlike
                // the library, which flings and scrolls smoothly to the nearest value.
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    private void moveTo(int newValue) {
        int oldValue = value;
        value = newValue;
        if (onValueChangeListenerInScrolling != null && oldValue != newValue) {
            onValueChangeListenerInScrolling.onValueChangeInScrolling(this, oldValue, newValue);
        }
    }

    private void settle() {
        dragOffset = 0;
        dragging = false;
        invalidate();
        notifyScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        if (value != valueAtDragStart && onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, value);
        }
    }

    private void notifyScrollState(int state) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChange(this, state);
        }
    }
}
