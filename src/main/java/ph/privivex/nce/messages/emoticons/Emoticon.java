package ph.privivex.nce.messages.emoticons;

import java.util.regex.Pattern;

import ph.privivex.nce.R;

/**
 * The emoticons of the emoticon bar: the text typed for each and the image shown in its place.
 */
public enum Emoticon {

    SMILE(":)", R.drawable.ic_emotion_smile),
    LAUGH(":D", R.drawable.ic_emotion_laugh),
    LOVE("<3", R.drawable.ic_emotion_love),
    SAD(":(", R.drawable.ic_emotion_sad),
    WOW(":O", R.drawable.ic_emotion_wow);

    private final String text;
    private final int resId;
    private final transient Pattern pattern;

    Emoticon(String text, int resId) {
        this.text = text;
        this.resId = resId;
        this.pattern = Pattern.compile(Pattern.quote(text));
    }

    public final String getText() {
        return text;
    }

    public final int getResId() {
        return resId;
    }

    public final Pattern getPattern() {
        return pattern;
    }

    /** The emoticon stored under this label (its name, its text, or its name as JSON), or null. */
    public static Emoticon getEmoticonByLabel(String label) {
        if (label == null) {
            return null;
        }
        String key = label.replace("\"", "");
        for (Emoticon emoticon : values()) {
            if (emoticon.name().equals(key) || emoticon.text.equals(key)) {
                return emoticon;
            }
        }
        return null;
    }
}
