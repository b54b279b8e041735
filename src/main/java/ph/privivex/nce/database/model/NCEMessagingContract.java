package ph.privivex.nce.database.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The messaging contract: the SMS content URIs and projections.
 */
public final class NCEMessagingContract {

    // ---------------------------------------------------------------
    // USER INTERFACE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The sms content provider scheme
     * <p/>
     */
    public interface Sms extends SmsTable {
        /**
         * The sms content:// style URI
         */
        public static final Uri smsUri = Uri.parse("content://sms");

        /**
         * The inbox content:// style URI
         */
        public static final Uri inboxUri = Uri.parse("content://sms/inbox");
        /**
         * The MMS SMS message database, for querying sms AND mms messages
         */
        public static final Uri mmsSmsUri = Uri.parse("content://mms-sms");

        /**
         * The MMS SMS conversations URI
         */
        public static final Uri mmsSmsConversationsUri = Uri
                .parse("content://mms-sms/conversations");

        /**
         * The sms conversations URI
         */
        public static final Uri smsConversationsUri = Uri
                .parse("content://sms/conversations");

        /**
         * The sms content:// style URI
         */
        public static final Uri messagesSmsUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms");

        /**
         * The sent sms content:// style URI
         */
        public static final Uri sentUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/sent");

        /**
         * The inbox sms content:// style URI
         */
        public static final Uri messagesInboxUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/inbox");

        /**
         * The group sms content:// style URI - used for grouped messages
         */
        public static final Uri groupUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/group");

        /**
         * The sync sms content:// style URI
         */
        public static final Uri syncUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/sync");

        /**
         * The message threads URI
         */
        public static final Uri threadsUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/threads");

        /**
         * The message threads - all - URI
         */
        public static final Uri threadsAllUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/threads/all");

        /**
         * The message messages - all - URI
         */
        public static final Uri smsAllUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/all");

        /**
         * The message messages - limited - URI
         */
        public static final Uri smsLimitedUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/limited");

        /**
         * The message messages - all -group - URI
         */
        public static final Uri groupAllUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/group/all");

        /**
         * The message messages - limited -group - URI
         */
        public static final Uri groupLimitedUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/group/limited");

        /**
         * The message threads lookup URI
         */
        public static final Uri threadsLookupUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/threads/lookup");

        /**
         * The message threads unread only lookup URI
         */
        public static final Uri threadsUnreadUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/threads/unread");

        /**
         * The thread id lookup URI
         */
        public static final Uri threadIdUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/sms/get_thread_id");

        /**
         * The orphans URI
         */
        public static final Uri orphansUri = Uri
                .parse("content://ph.privivex.nce.provider.messages/messages/orphans");

        /**
         * SMS minimum projection
         */
        static final String[] smsProjection = new String[]{
                // The ID
                "_id", // 0
                // The date
                "date", // 1
                // The date sent
                "date_sent", // 2
                // The body
                "body", // 3
                // The address
                "address", // 4
                // The group id
                "group_id", // 5
                // The group name
                "group_name", // 6
                // The seen status
                "seen", // 7
                // The read status
                "read", // 8
                // The contact
                "person", // 9
                // The thread id
                "thread_id", // 10
                // The mood id
                "mood_id", // 11
                // The status type (NCE messaging status)
                "status", // 12
                // The charge type
                "charge_type", // 13
                // The MSG type
                "type", // 14
                // The subject
                "subject", // 15

        };

        /**
         * The sms status reference, used to indicate the statuses of sent messages
         */
        static final String[] statusProjection = new String[]
                {
                        // The status type (NCE messaging status)
                        "status", // 0
                };

        /**
         * The sms chargetype reference, used to indicate the chargetypes of sent messages
         */
        static final String[] chargeTypeProjection = new String[]
                {
                        // The charge type
                        "charge_type", // 0
                };

    }// Sms

    // ---------------------------------------------------------------
    // BASE CONTRACTS
    // ---------------------------------------------------------------

    /**
     * The sms scheme
     * <p/>
     */
    public interface SmsTable extends BaseColumns {
    }
}
