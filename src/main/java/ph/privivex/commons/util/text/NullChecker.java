package ph.privivex.commons.util.text;

/**
 * Values that may be missing: null, or the text "null" a server sends for an empty field.
 */
public class NullChecker {

    public static boolean isNull(String value) {
        return value == null || "null".equals(value);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return isNull(value) ? defaultValue : value;
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return valueOrDefault(value, defaultValue);
    }

    public static String orDefault(String value, String defaultValue) {
        return valueOrDefault(value, defaultValue);
    }
}
