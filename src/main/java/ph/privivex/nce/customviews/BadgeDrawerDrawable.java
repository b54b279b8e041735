/*
 * Draws the drawer toggle's arrow icon and, on top of it, a red circle in the top-right corner
 * with white centred text. The setters store the text or the enabled flag and invalidate, so draw
 * repaints. draw leaves out the badge while it is disabled, empty or exactly "0".
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.text.TextUtils;

/**
 * The drawer toggle's icon with a red badge in its corner; the badge shows a count while enabled.
 */
public class BadgeDrawerDrawable extends DrawerArrowDrawable {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();
	private String text = "";
	private boolean enabled = true;

	public BadgeDrawerDrawable(Context context) {
		super(context);
		backgroundPaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The text size is 10 density-independent pixels turned into pixels; density 2 gives 20
		// px.
		textPaint.setTextSize(context.getResources().getDisplayMetrics().density * 10);
	}

	public void setText(String text) {
		// Null is stored as "", so draw's checks and text.length() never see null.
		this.text = text == null ? "" : text;
		invalidateSelf();
	}

	public void setBadgeText(String text) {
		setText(text);
	}

	public String getText() {
		return text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		invalidateSelf();
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Only the exact text "0" is hidden; "00" or " 0" would still be drawn.
		if (!enabled || TextUtils.isEmpty(text) || "0".equals(text)) {
			return;
		}
		Rect bounds = getBounds();
		// The badge scales with the icon: 40 px bounds give radius 8, with the centre at (right -
		// 8, top + 8), so the circle touches the top and right edges.
		float radius = bounds.width() / 5f;
		float cx = bounds.right - radius;
		float cy = bounds.top + radius;
		canvas.drawCircle(cx, cy, radius, backgroundPaint);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// drawText places the baseline at y, so adding half the measured text height centres the
		// glyphs on cy.
		canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
	}
}
