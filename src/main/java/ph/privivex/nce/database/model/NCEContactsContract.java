package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract class for the NCE contacts provider. Holds the content URIs
 * and the column projection used to query it.
 */
public final class NCEContactsContract {

    // ---------------------------------------------------------------
    // USER INTERFACE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The contacts ui scheme
     * <p/>
     */
    public interface Contacts extends ContactsTable {
        /**
         * The contacts content:// style URI
         */
        public static final Uri contactsUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts");

        /**
         * The profile content:// style URI
         */
        public static final Uri profileUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/profile");

        /**
         * The mood content:// style URI
         */
        public static final Uri moodUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/mood");

        /**
         * The presence content:// style URI
         */
        public static final Uri presenceUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/presence");

        /**
         * The new sign up content:// style URI
         */
        public static final Uri newSignUpUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/new_sign_up");

        /**
         * The favourite content:// style URI
         */
        public static final Uri favoriteUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/favorite");

        /**
         * The frequent content:// style URI
         */
        public static final Uri frequentUri = Uri
                .parse("content://ph.privivex.nce.provider.contacts/contacts/frequent");

        /**
         * A regular projection (column list) for querying the db through the
         * content provider.
         */
        static final String[] contactColumns = new String[]{// The contact id
                "contact_id",
                // The raw contact id
                "raw_contact_id",
                // The display name of the contact (if applicable)
                "display_name",
                // The trimmed number
                "trimmed_number",
                // The full number
                "number",
                // The phone number type
                "number_type",
                // The phone number type label (if applicable)
                "number_label",
                // The thumbnail (if available)
                "photo_id",
                // The account type
                "account_type",
                // The phone id
                "phone_id",
                // The is_voopee flag
                "is_voopee"};

    } // Contacts

    // ---------------------------------------------------------------
    // BASE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The contacts db scheme
     * <p/>
     */
    public interface ContactsTable extends BaseColumns {
    }
}
