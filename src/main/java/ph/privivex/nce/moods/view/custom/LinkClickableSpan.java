package ph.privivex.nce.moods.view.custom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable run of text in the given colour, without underline.
 */
public abstract class LinkClickableSpan extends ClickableSpan {

	private final int color;

	public LinkClickableSpan(int color) {
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
	}
}
