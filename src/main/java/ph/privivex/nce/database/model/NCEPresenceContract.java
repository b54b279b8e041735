package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The presence and mood contracts: content URIs and projections.
 */
public final class NCEPresenceContract {

    // ---------------------------------------------------------------
    // USER INTERFACE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The mood db scheme
     * <p/>
     */
    public interface NCEMood extends NCEMoodTable {
        /**
         * The mood content:// style URI
         */
        public static final Uri moodUri = Uri
                .parse("content://ph.privivex.nce.provider.moods-db/moods");

        /**
         * A regular projection (column list) for querying the db through the
         * content provider.
         */
        static final String[] moodProjection = new String[]{

                // The row id
                "_id", // 0

                // The contact id
                "contact_id", // 1

                // The mood uuid
                "mood_uuid", // 2

                // The mood message
                "mood_message", // 3

                // The date
                "date", // 4
        };

        /**
         * A full projection for querying the db through the content provider.
         */
        static final String[] moodFullProjection = new String[]{

                // The row id
                "_id", // 0

                // The contact id
                "contact_id", // 1

                // The mood uuid
                "mood_uuid", // 2

                // The mood message
                "mood_message", // 3

                // The date
                "date", // 4
        };

    } // NCEMood

    // ---------------------------------------------------------------
    // BASE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The mood scheme
     * <p/>
     */
    public interface NCEMoodTable extends NCEPresenceTable {
    }

    /**
     * The presence db scheme
     * <p/>
     */
    public interface NCEPresence extends NCEPresenceTable {
        /**
         * The presence content:// style URI
         */
        public static final Uri presenceUri = Uri
                .parse("content://ph.privivex.nce.provider.presence-db/presence");

        /**
         * A regular projection (column list) for querying the db through the
         * content provider.
         */
        static final String[] presenceProjection = new String[]{

                // The contact id
                "contact_id", // 0

                // The phone id
                "phone_id", // 1

                // The mood uuid
                "mood_uuid", // 2

                // The phone number
                "msisdn", // 3

                // The voopee number
                "voopee_number", // 4

                // The mood message
                "mood_message", // 5

                // The status
                "status", // 6

                // The mood date
                "mood_date", // 7
        };

    }// NCEPresence

    /**
     * The presence scheme
     * <p/>
     */
    public interface NCEPresenceTable extends BaseColumns {
    }

} // NCEPresenceContract
