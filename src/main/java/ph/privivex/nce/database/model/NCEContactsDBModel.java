package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * URIs, projections and selections used to read contact-related values from
 * the Android contacts database.
 */
public class NCEContactsDBModel {
    // ---------------------------------------------------------------
    // USER INTERFACE CONTACT CONTRACT
    // ---------------------------------------------------------------

    /**
     * The contact database model.
     */
    public static class NCEContactDBModel {
        /**
         * The raw contacts URI
         */
        public static final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;

        /**
         * ContactsContract.Contacts holds one row per aggregated contact, which may merge several
         * raw contacts. contactProjection lists "_id" twice, so cursor indices 0 and 1 both return
         * the contact id.
         */
        public static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

        /**
         * The Data table holds one row per data item, such as a phone, name or photo, told apart
         * by mimetype. For structured name rows, labelProjection's data2, data5 and data3 are the
         * given, middle and family names.
         */
        public static final Uri dataUri = ContactsContract.Data.CONTENT_URI;

        /**
         * Commonly used columns
         */
        public static final String[] contactProjection = new String[]{

                "_id", // 0

                "_id", // 1

                // The display name
                "display_name", // 2

                // The photo id
                "photo_id", // 3

                // The contact status label
                "contact_status_label",// 4

        };

        /**
         * Contact account projection
         */
        public static final String[] accountProjection = new String[]{

                "_id", // 0

                // The contact id
                "contact_id",// 1

                // The display name
                "display_name", // 2

                // The account type
                "account_type", // 3

        };

        /**
         * Data projection
         */
        public static final String[] dataProjection = new String[]{

                "_id", // 0

                // The contact id
                "contact_id", // 1

                // The display name
                "display_name", // 2

                // The photo id
                "photo_id", // 3

                // The raw contact id
                "raw_contact_id", // 4

                // MIME_TYPE
                "mimetype", // 5

                // The source id
                "sourceid", // 6

                // The contact presence
                "contact_presence", // 7

                // The contact status
                "contact_status", // 8

        };

        /**
         * Contact name projection
         */
        public static final String[] nameProjection = new String[]{

                "_id", // 0

                "display_name", // 1

                "photo_id", // 2

        };

        /**
         * Structured name projection
         */
        public static final String[] labelProjection = new String[]{

                "data2", // 0

                "data5", // 1

                "data3", // 2

        };

        /**
         * The selection statement for this data projection
         */
        public static String selection = null;

    } // NCEContactDBModel

    /**
     * The phone database model for the parsing of phone numbers from the
     * android contacts database.
     */
    public static class NCEPhoneDBModel {
        /** */
        public static final Uri dataUri = ContactsContract.Data.CONTENT_URI;

        /**
         * Commonly used columns
         */
        public static final String[] phoneProjection = new String[]{

                "contact_id", // 0

                "data1", // 1

                "_id", // 2

                "data2", // 3

                "data3", // 4

                "raw_contact_id", // 5

                "photo_id",// 6

                "display_name", // 7

                "account_name", // 8

                "account_type", // 9

                "sourceid", // 10

                "contact_presence", // 11

                "contact_status", // 12

                "contact_status_ts",
                // 13

        };

        /**
         * For phone rows, data1 is the number, data2 the type and data3 the label. phoneSelection
         * takes one argument, the raw contact id as a string because the column is cast to TEXT,
         * and matches the label case-insensitively because both sides are lowercased.
         */
        public static final String[] noProjection = new String[]{};

        /**
         * Selects the phone rows of a raw contact whose label is the app's
         * account label
         */
        public static final String phoneSelection = "mimetype = 'vnd.android.cursor.item/phone_v2'"
                + " AND CAST (raw_contact_id AS TEXT) = ? AND LOWER(data3) = '"
                + "Voopee".toLowerCase() + "'";

    } // NCEPhoneDBModel

    /**
     * The photo database model for reading contact photos from the android
     * contacts database.
     */
    public static class NCEPhotoDBModel {
        /** */
        public static final Uri dataUri = ContactsContract.Data.CONTENT_URI;

        /**
         * Commonly used columns
         */
        public static final String[] photoProjection = new String[]{

                // The photo id
                "photo_id", // 0

                // The photo data
                "data15", // 1

                // The data version
                "data_version", // 2
        };

        /**
         * For photo rows, data15 is the photo blob. data_version rises whenever the row changes,
         * so it shows when a photo has been replaced.
         */
        public static final String[] noProjection = new String[]{};

    } // NCEPhotoDBModel

    /**
     * A <code>NCEFavoritesDBModel</code> that gives simple indicators of favorites
     */
    public static class NCEFavoritesDBModel {

        /**
         * favoritesProjection has "_id" at both 0 and 5, so both read the same row id. For phone
         * rows, indices 8, 6 and 7 hold the number, type and label. In simSelection the
         * parentheses group only the account types, so every phone row matches, plus every row
         * from the listed SIM account types.
         */
        public static final Uri dataUri = ContactsContract.Data.CONTENT_URI;

        /** */
        public static final Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        /**
         * The mime type of favorite rows.
         */
        public static String favoriteMimeType = "vnd.android.cursor.item/nce_favorites";

        /**
         * Comprehensive account projection
         */
        public static final String[] favoritesProjection = new String[]{
                // The row id
                "_id", // 0
                // The Contact Id
                "contact_id", // 1
                // The raw_contact Id
                "raw_contact_id", // 2
                // The Display Name
                "display_name", // 3
                // The photo id of the contact
                "photo_id", // 4
                // The row id
                "_id", // 5
                // The Phone type
                "data2", // 6
                // The Phone label
                "data3", // 7
                // The phone Number
                "data1", // 8
                // The account Name
                "account_name", // 9
                //The account type
                "account_type", // 10
                //The source id
                "sourceid", // 11
                //The presence
                "contact_presence", // 12

        };

        /**
         * The generic data columns.
         */
        public static final String[] dataColumns = new String[]{
                "data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
                "data8",
                "data9",
        };

        /**
         * The phone columns.
         */
        public static final String[] phoneColumns = new String[]{
                // Row id
                "_id",
                "data1",
                "data2",
                // Name
                "display_name",
                "data4",
                "data5",
                "data6",
                "data7",
                "data8",
                "data9",
        };

        /**
         * Selects phone rows or rows of SIM accounts
         */
        public static String simSelection = "mimetype = 'vnd.android.cursor.item/phone_v2' OR (account_type = 'com.android.contacts.sim' OR account_type = 'com.anddroid.contacts.sim' OR account_type = 'vnd.sec.contact.sim' OR account_type = 'USIM Account') ";

        /**
         * The definition of selection statement for Favorite Contact
         */
        public static final String favoritesSelection = "mimetype = '" + favoriteMimeType + "'";
    }

} // NCEContactsDBModel
