/*
 * Text helpers for posts, comments and groups. They URL-encode outgoing text, decode incoming
 * text, and pull the video id out of a YouTube link. Several methods are other names for the same
 * call.
 */
package ph.privivex.nce.moods.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoodsStringUtil {

    /**
     * Matches youtube.com or youtube-nocookie.com with /v/, /e/, /embed/ or /shorts/, a ?v= or &v=
     * query, or a two-segment path, and also youtu.be/. Group 1 captures the 11 id characters.
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:[^/\\n\\s]+/\\S+/|(?:v|e(?:mbed)?|shorts)/|\\S*?[?&]v=)|youtu\\.be/)([a-zA-Z0-9_-]{11})");

    /**
     * Post, comment and group texts travel URL-encoded as UTF-8.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Spaces become "+", for example "hi there" gives "hi+there". UTF-8 is always
            // supported, so the catch is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Throws IllegalArgumentException for text that is not URL-encoded, e.g. a lone "%".
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // "+" decodes to a space, and a malformed escape throws IllegalArgumentException out
            // of this method.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String decodeUtf8(String text) {
        return decode(text);
    }

    public static String escape(String text) {
        return encode(text);
    }

    public static String normalizeText(String text) {
        // Line ends become "\n" after decoding; a malformed escape throws from here as it does
        // from decode.
        return text == null ? null : decode(text).replace("\r\n", "\n");
    }

    /**
     * Decodes when it can, else shows the text as received.
     */
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Decoding comes before trimming, so encoded edge spaces such as "+hi+" also become
            // "hi".
            return decode(text).trim();
        } catch (IllegalArgumentException e) {
            return text.trim();
        }
    }

    public static boolean isYoutubeUrl(String url) {
        return getYoutubeId(url) != null;
    }

    public static boolean isYoutubeLink(String text) {
        return isYoutubeUrl(text);
    }

    /**
     * The 11-character video id of a YouTube link, or null.
     */
    public static String getYoutubeId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Matcher matcher = YOUTUBE_ID.matcher(url);
        // find, not matches, so a link anywhere inside a longer text is found.
        if (matcher.find()) {
            return matcher.group(1);
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null && host.contains("youtube") && uri.getQueryParameter("v") != null) {
            return uri.getQueryParameter("v");
        }
        return null;
    }

    public static String getYoutubeVideoId(String url) {
        return getYoutubeId(url);
    }

    public static String extractVideoId(String url) {
        return getYoutubeId(url);
    }
}
