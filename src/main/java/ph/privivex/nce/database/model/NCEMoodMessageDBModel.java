package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The mood messages database model.
 */
public class NCEMoodMessageDBModel {
    /**
     * The mood-messages db enabled state
     */
    public static boolean enabled = false;

    /**
     * Interface representing mood
     */
    public interface Mood extends BaseColumns {
        /**
         * The moods content:// style URI
         */
        public static final Uri moodsUri = Uri
                .parse("content://ph.privivex.nce.provider.mood-messages-db/moods");

        /**
         * A regular projection or column list, for the querying the db through
         * the content provider.
         */
        static final String[] moodProjection = new String[]{

                // The row id
                "_id", // 0

                // The mood id
                "mood_id", // 1

                // The mood uuid
                "mood_uuid", // 2

                // The mood message
                "message", // 3

                // The date
                "date", // 4

        };

    }// Mood
}
