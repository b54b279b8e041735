package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the groups provider. Both URIs share one authority and sit under the nce_groups
 * path. groupsProjection returns display_name twice, the second aliased as data3, so a cursor read
 * by the data3 column name also gets the group name. Each assignment row links a contact_id to a
 * group_id and carries the group name and the member's address.
 */
public final class NCEGroupContract {

    // ---------------------------------------------------------------
    // BASE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The groups scheme
     * <p/>
     */
    public interface GroupsTable extends BaseColumns {
    }

    /**
     * The groups assignments scheme
     * <p/>
     */
    public interface GroupsAssignmentsTable extends BaseColumns {
    }

    // ---------------------------------------------------------------
    // USER INTERFACE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The groups content provider scheme
     * <p/>
     */
    public interface Groups extends GroupsTable {
        /**
         * The groups content:// style URI
         */
        public static final Uri groupsUri = Uri
                .parse("content://ph.privivex.nce.provider.groups/"
                        + "nce_groups/" + "groups");

        /**
         * A regular projection or column list, for the querying the db through
         * the content provider.
         */
        public static final String[] groupsProjection = new String[]{
                // The group id
                "_id", // 0
                // The group name
                "display_name", // 1
                // The group name as data3
                "display_name AS data3" // 2
        };
    }// Groups

    /**
     * The groups assignments content provider scheme
     * <p/>
     */
    public interface GroupsAssignments extends GroupsAssignmentsTable {
        /**
         * The groups assignments content:// style URI
         */
        public static final Uri groupsAssignmentsUri = Uri
                .parse("content://ph.privivex.nce.provider.groups/"
                        + "nce_groups/groups_assignments");

        /**
         * A regular projection or column list, for the querying the db through
         * the content provider.
         */
        public static final String[] groupsAssignmentsProjection = new String[]{

                // the assignment id
                "_id", // 0

                // the contact id
                "contact_id", // 1

                // the group id
                "group_id", // 2

                // The group name
                "group_name", // 3

                // The contact number
                "address", // 4

        };

        // The contact number
        public static final String[] addressProjection = new String[]{
                // The contact number
                "address",};

    }// GroupsAssignments
}
