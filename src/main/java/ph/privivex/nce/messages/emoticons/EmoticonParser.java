package ph.privivex.nce.messages.emoticons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;

import java.util.List;
import java.util.regex.Matcher;

import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;

/**
 * Singleton that sizes message text and replaces emoticon patterns with images. The five lists are
 * static and shared by every caller.
 */
public class EmoticonParser {
	
	private static List<Emoticon> primaryEmoticons;
	private static List<Emoticon> secondaryEmoticons;
	private static List<Emoticon> tertiaryEmoticons;
	private static List<Emoticon> quaternaryEmoticons;
	private static List<Emoticon> quinaryEmoticons;

	private static EmoticonParser instance;

	static {
		// Every emoticon of the bar has an image, and all of them fit the first page; the other
		// pages stay empty.
		primaryEmoticons = java.util.Arrays.asList(Emoticon.values());
		secondaryEmoticons = new java.util.ArrayList<>();
		tertiaryEmoticons = new java.util.ArrayList<>();
		quaternaryEmoticons = new java.util.ArrayList<>();
		quinaryEmoticons = new java.util.ArrayList<>();
	}
        
    /**
     * Taken from the application context at construction, so initInstance must run after the
     * application context exists.
     */
    private final Context context = VoopeeApplication.getAppContext();

    // region Getters

    /**
	 * @return {@link EmoticonParser} singleton instance
	 */
	public static EmoticonParser getInstance() {
		// Null until initInstance has been called.
		return instance;
	}

	public static List<Emoticon> getPrimaryEmoticons() {
		return primaryEmoticons;
	}

	public static List<Emoticon> getSecondaryEmoticons() {
		return secondaryEmoticons;
	}

	public static List<Emoticon> getTertiaryEmoticons() {
		return tertiaryEmoticons;
	}

	public static List<Emoticon> getQuaternaryEmoticons() {
		return quaternaryEmoticons;
	}

	public static List<Emoticon> getQuinaryEmoticons() {
		return quinaryEmoticons;
	}

	// endregion

	/**
	 * Initializes the emoticon parser
	 */
	public static void initInstance() {
		// Later calls keep the first instance.
		if (instance == null) {
			instance = new EmoticonParser();
		}
	}

	/**
	 * Hides constructor
	 */
	private EmoticonParser() {
	}

	/**
	 * Stylizes the message according to the given font size, converted with {@link Utils}
	 *
	 * @param original The original message
     * @param fontSize The font size
	 *
	 * @return The styled {@link CharSequence}
	 */
	public static CharSequence parseWithDensity(final CharSequence original, final int fontSize) {
        // fontSize is in dp and converted to px before sizing.
        return applyTextSize(original, (float) Utils.dpToPx(fontSize));
	}

	/**
	 * Sizes the message like {@link #parseWithDensity} and, once the parser exists, shows every
	 * emoticon text in it as its image.
	 */
	public static CharSequence parse(final CharSequence original, final int fontSize) {
		CharSequence sized = parseWithDensity(original, fontSize);
		if (sized == null || sized.length() == 0 || instance == null) {
			return sized;
		}
		Spannable spannable = sized instanceof Spannable ? (Spannable) sized : new SpannableStringBuilder(sized);
		for (Emoticon emoticon : Emoticon.values()) {
			instance.replaceEmoticons(spannable, emoticon, fontSize);
		}
		return spannable;
	}

	/**
	 * Shows the given emoticon's text in the compose field as its image, in place.
	 */
	public final void addEmoticon(final android.text.Editable editable, final Emoticon emoticon, final int fontSize) {
		if (editable == null || emoticon == null) {
			return;
		}
		replaceEmoticons(editable, emoticon, fontSize);
	}

	/**
	 * Counts the emojis in the {@link CharSequence}
	 *
	 * @param original           The original message
	 *
	 * @return The number of emojis, or 0 if the message contains any other character
	 */
	public static int countEmojis(final CharSequence original) {
		// A surrogate char adds 1 and an OTHER_SYMBOL char adds 2, so one emoji of either kind
		// adds 2. Example: "😀☺" gives 2 + 2 = 4, so the result is 2. An empty string gives 0, and
		// any other character, such as a space, makes the result 0.
		boolean isAllEmojis = true;
		int size = 0;
		for (int i = 0; i < original.length(); i++) {
			int c = Character.getType(original.charAt(i));
			if (c == Character.SURROGATE) {
				size++;
			} else if (c == Character.OTHER_SYMBOL) {
				size += 2;
			} else {
				isAllEmojis = false;
			}
		}
		new StringBuilder("getEmojiCount :: ").append(original).append(" : ").append(size / 2);
		if (isAllEmojis) {
			return size / 2;
		}
		return 0;
	}

	/**
	 * Applies the given font size to the whole message
	 *
	 * @param original The original message
	 * @param fontSize The font size
	 *
	 * @return The styled {@link CharSequence}, or the original one when text sizing is disabled
	 */
	public static CharSequence applyTextSize(final CharSequence original, final float fontSize) {
		long start = System.currentTimeMillis();

		// null and the empty String are returned unchanged.
		if (original == null || original.equals("")) {
			return original;
		}

		final SpannableStringBuilder spannable = new SpannableStringBuilder(original);
		// Rounded to whole pixels, e.g. 15.6 becomes 16.
		int size = Math.round(fontSize);
		spannable.setSpan(new AbsoluteSizeSpan(size), 0, original.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		new StringBuilder("EmoticonParse.parse :: ").append(System.currentTimeMillis() - start).append("ms");

        // When text size spans are disabled, the unstyled input is returned and the spannable
        // built above is discarded.
        if (!Utils.isTextSizeSpanDisabled()) {
            return spannable;
        }

		return original;
	}

    /**
     * Changes the given spannable in place. Every match of the emoticon's pattern gets its own
     * drawable and ImageSpan.
     */
    public final void replaceEmoticons(final Spannable spannable, final Emoticon emoticon, final int fontSize) {
        long start = System.currentTimeMillis();

        final int sizeDp = Utils.dpToPx(fontSize);
        // Emoji images are 1.3 times the text size, e.g. 20 px text gives 26 px square images.
        final int sizeEmoji = Math.round(sizeDp * 1.3f);

        final Matcher matcher = emoticon.getPattern().matcher(spannable);

        while (matcher.find()) {
            final Drawable d = context.getResources().getDrawable(emoticon.getResId());
            d.setBounds(0, 0, sizeEmoji, sizeEmoji);
            spannable.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        new StringBuilder("EmoticonParse.replace :: ").append(System.currentTimeMillis() - start).append("ms");
    }
}
