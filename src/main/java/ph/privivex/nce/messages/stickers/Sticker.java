package ph.privivex.nce.messages.stickers;

import java.util.regex.Pattern;

import ph.privivex.nce.R;

/**
 * The stickers built into the app, one group each; the sticker groups of the server come through
 * StickerRepository. A sticker is sent as its text and shown as its image.
 */
public enum Sticker {

    CHAI("(chai)", null, StickerGroup.CHAI, R.drawable.ico_chai, R.drawable.ico_chai, true),
    STICKOJI("(stickoji)", null, StickerGroup.STICKOJI, R.drawable.sticker_default, R.drawable.sticker_default, true),
    PIGSA("(pigsa)", null, StickerGroup.PIGSA, R.drawable.ico_pigsa, R.drawable.ico_pigsa, true);

    private final String text;
    private final String altText;
    private final StickerGroup group;
    private final int resId;
    private final int clickableResId;
    private final boolean option;
    private final transient Pattern pattern;

    Sticker(String text, String altText, StickerGroup group, int resId, int clickableResId, boolean option) {
        this.text = text;
        this.altText = altText;
        this.group = group;
        this.resId = resId;
        this.clickableResId = clickableResId;
        this.option = option;
        this.pattern = Pattern.compile(Pattern.quote(text));
    }

    public final String getText() {
        return text;
    }

    public final String getAltText() {
        return altText != null ? altText : text;
    }

    public final StickerGroup getGroup() {
        return group;
    }

    public final int getResId() {
        return resId;
    }

    public final int getClickableResId() {
        return clickableResId;
    }

    /** Shown in the sticker picker. */
    public final boolean isOption() {
        return option;
    }

    public final Pattern getPattern() {
        return pattern;
    }
}
