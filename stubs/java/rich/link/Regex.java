// Stand-in for the unserved rich.link library: finds web addresses in text.
package rich.link;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Regex {

    /** An address starting with http://, https:// or www., up to the next blank. */
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");

    private Regex() {
    }

    public static boolean containsUrl(String text) {
        return text != null && URL.matcher(text).find();
    }

    /** The first address in text without trailing punctuation, or "" when there is none. */
    public static String extractUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = URL.matcher(text);
        if (!matcher.find()) {
            return "";
        }
        String url = matcher.group();
        while (url.length() > 0 && ".,;:!?)]}'".indexOf(url.charAt(url.length() - 1)) >= 0) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
