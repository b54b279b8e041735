/*
 * Emoji-loading callback for a comment short enough to stay whole: it sets the loaded text on the
 * view and turns only the leading name into a blue link that opens the user wall 200 ms after a
 * tap, with LinkMovementMethod routing taps to it.
 */
package ph.privivex.nce.moods.view.custom;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ph.privivex.nce.moods.cache.EmojiCache;

class ReadMoreListener implements EmojiCache.EmojiLoadingListener {

	final CommentExpandableTv tv;
	/**
	 * Name prefix; only its length is used, as the end of the link span.
	 */
	final CharSequence text;

	ReadMoreListener(CommentExpandableTv textView, CharSequence text) {
		this.tv = textView;
		this.text = text;
	}

	@Override
	public void onEmojisLoaded(CharSequence spannableString) {
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder ssb = new SpannableStringBuilder(spannableString);

		ssb.setSpan(new LinkClickableSpan(Color.rgb(33,150,243)){
			@Override
			public void onClick(View widget) {
				tv.linkClicked = true;
				tv.removeCallbacks(tv.openUserWallTask);
				tv.postDelayed(tv.openUserWallTask, 200);
			}
		}, 0, text.length(), 0);

		tv.setText(ssb, TextView.BufferType.SPANNABLE);
	}
}
