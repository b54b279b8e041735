/*
 * A text view that does its own ellipsizing. A text change or a max-lines change marks it for
 * relayout; with unlimited lines, a size or padding change does too. The next onDraw measures the
 * full raw text with a StaticLayout and cuts it after the allowed number of lines. It ends the cut
 * text with "..." and sets the result back through EmoticonParser. While that setText runs,
 * updatingText is true, so the shortened text never replaces rawText, and a later relayout always
 * starts again from the full text.
 */
package ph.privivex.nce;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.messages.emoticons.EmoticonParser;

/**
 * TextView that cuts its text after the maximum number of lines and ends it with "...".
 */
public class TextViewMultilineEllipse extends AppCompatTextView {

    /**
     * True if text is ellipsized and not all data is shown
     */
    private boolean ellipsized;

    /**
     * This flag is set by changes that affect the cut and cleared once onDraw has rebuilt the
     * displayed text.
     */
    private boolean needsRelayout;

    /**
     * Max lines to display
     */
    private int maxLines;

    /**
     * Original untouched text. This allows to rebuild text gradually in case of resizing.
     */
    private String rawText;

    /**
     * Untouched original spannable text. This allows to rebuild text gradually in case of resizing.
     */
    private Spannable spannableText;

    /**
     * This flag is used to prevent endless onTextChanged loop
     */
    private boolean updatingText;

    /**
     * List of listeners for ellipsize change
     */
    private final List<Object> listeners = new ArrayList<Object>();

    /**
     * Copies of the last setLineSpacing values, so the StaticLayout used for measuring has the
     * same spacing the view draws with.
     */
    private float lineMultiplier = 1;
    private float lineExtra = 0;

    public TextViewMultilineEllipse(final Context context) {
        this(context, null);
    }

    public TextViewMultilineEllipse(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewMultilineEllipse(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The super method is called directly because this class's setEllipsize ignores every
        // call; this turns off the platform's own ellipsizing so it cannot clash with the manual
        // cut.
        super.setEllipsize(null);
        final TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.maxLines
        });
        // With no maxLines attribute the value is Integer.MAX_VALUE, which isUnlimitedLines treats
        // as fit-to-height mode.
        setMaxLines(ta.getInt(0, Integer.MAX_VALUE));
        ta.recycle();
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        needsRelayout = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    private boolean isUnlimitedLines() {
        return maxLines == Integer.MAX_VALUE;
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        this.lineExtra = add;
        this.lineMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!updatingText) {
            rawText = text.toString();
            if (text instanceof Spannable) {
                spannableText = (Spannable) text;
            } else {
                spannableText = null;
            }
            needsRelayout = true;
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In unlimited mode the allowed line count comes from the view height, so a new size needs
        // the count worked out again.
        if (isUnlimitedLines()) {
            needsRelayout = true;
        }
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        if (isUnlimitedLines()) {
            needsRelayout = true;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (needsRelayout) {
            boolean updatedText = false;
            SpannableStringBuilder workingText;
            // Spans survive measurement only when the text that was set was Spannable; otherwise
            // the plain raw text is measured.
            if(spannableText == null){
                workingText = new SpannableStringBuilder(rawText);
            }else {
                workingText = new SpannableStringBuilder(spannableText);
            }
            Layout layout = createLayout(workingText);
            int linesCount = getLinesCount();

            // For example, with maxLines 2 and a layout of 4 lines, the text is rawText up to the
            // end of line index 1, followed by "...".
            if (layout.getLineCount() > linesCount) {
                String text = rawText.substring(0, layout.getLineEnd(linesCount - 1 )) + "...";

                workingText = new SpannableStringBuilder(text);
                // Five characters are deleted, the three dots plus the last two kept characters,
                // and then "..." is added back, so the dots take the place of two characters. For
                // example, "hello wo..." becomes "hello " and then "hello ...". This text is built
                // from rawText, so it has no spans.
                workingText.delete(workingText.toString().length() - 5, workingText.toString().length());
                workingText.append("...");
                updatedText = true;
            }

            // setText is only called when the content differs from what is shown, and updatingText
            // makes onTextChanged skip this change.
            if (!workingText.toString().equals(getText())) {
                updatingText = true;
                try {
                    // getTextSize returns pixels, and the value is truncated to an int before it
                    // goes to the emoticon parser.
                    setText(EmoticonParser.parseWithDensity(workingText.toString(), (int) getTextSize()));
                } finally {
                    updatingText = false;
                }
            }
            needsRelayout = false;

            // ellipsized records whether the most recent relayout had to cut the text.
            if (updatedText != ellipsized) {
                ellipsized = updatedText;
                for (Object listener : listeners) {
                }
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Works with both limited and unlimited number of lines
     */
    private int getLinesCount() {
        // In unlimited mode this is the number of whole lines that fit, but never less than 1;
        // otherwise it is maxLines. For example, a height of 100 with padding of 10 and 10 and a
        // line bottom of 20 gives 80 / 20 = 4.
        return isUnlimitedLines() ? getFullyVisibleLinesCount() < 1 ? 1 : getFullyVisibleLinesCount() : maxLines;
    }

    private int getFullyVisibleLinesCount() {
        // An empty single-line layout gives the height of one line, spacing included, through
        // getLineBottom(0).
        final Layout layout = createLayout(new SpannableStringBuilder(""));
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / layout.getLineBottom(0);
    }

    private Layout createLayout(final Spannable workingText) {
        // The layout width is the view width minus the horizontal padding, matching the area the
        // text is drawn in.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                lineMultiplier, lineExtra, false);
    }

    /**
     * Ignored; ellipsizing is done in onDraw.
     */
    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
    }
}
