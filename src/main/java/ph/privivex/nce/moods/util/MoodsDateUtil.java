/*
 * Turns a millisecond timestamp into a relative phrase at minute resolution; the other three
 * methods return the same text.
 */
package ph.privivex.nce.moods.util;

import android.text.format.DateUtils;

/**
 * Timestamps of posts, comments and notifications are in milliseconds.
 */
public class MoodsDateUtil {

    public static String formatTimestamp(long millis) {
        long now = System.currentTimeMillis();
        // A zero or negative timestamp is shown as "now".
        if (millis <= 0) {
            millis = now;
        }
        // This branch also takes every future timestamp, since now - millis is then negative.
        if (now - millis < DateUtils.MINUTE_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(now, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        // FORMAT_ABBREV_RELATIVE shortens the unit names, for example "5 mins. ago".
        return DateUtils.getRelativeTimeSpanString(Math.min(millis, now), now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    public static String formatDate(long millis) {
        return formatTimestamp(millis);
    }

    public static String formatTime(long millis) {
        return formatTimestamp(millis);
    }

    public static String getRelativeTime(long millis) {
        return formatTimestamp(millis);
    }
}
