/*
 * Holds one conversation as public fields, made with the three-argument constructor or from a
 * loader row through the nested Builder. Equality needs the same isGroup, then compares groupId
 * for groups with a non-empty groupId and address otherwise; hashCode picks its key the same way,
 * so counts and names never affect identity. Builder.build merges alternative columns, preferring
 * groupId over roomId, recipientId over addresses, a non-zero lastUpdated over lastUpdate and
 * lastMessageText over snippet. Changing address, groupId or isGroup while a thread is a hash key
 * changes its hash, so lookups can then miss it.
 */
package ph.privivex.nce.messages;

import android.text.TextUtils;

/**
 * One conversation of the messages page: a one-to-one thread keyed by its address, or a group
 * (room) thread keyed by its group id. Public mutable fields, as the screens set them directly.
 */
public class MessageThread {

    public int threadId;
    public int nativeThreadId;
    /**
     * The recipients: a number, or the member numbers joined with ';' for a group. Read as
     * address and as getAddresses(), one value for every reader.
     */
    public String address;
    public String recipients;
    public String recipientNames;
    public String groupId;
    /**
     * build fills this from contactName for group threads only and leaves it null for the others.
     */
    public CharSequence groupName;
    public String groupMembers;
    public int groupType;
    public boolean isGroup;
    public boolean isRoom;
    public int isSpeedSend;
    public int speedSend;
    public int speedSendType;
    public int chatType;
    public int threadType;
    public int type;
    /**
     * build writes the Builder's int status here as decimal text, so status 3 becomes "3".
     */
    public String status;
    public int sentState;
    public int isDisabled;
    public int readOnly;
    public int connectionState;
    public int rejoinPending;
    public int roomLoaded;
    public int roomState;
    public int roomStatus;
    public int roomType;
    public String roomId;
    public int unregistered;
    public int selected;
    public boolean updated;

    public CharSequence title;
    public CharSequence label;
    public CharSequence displayName;
    public CharSequence subject;
    public CharSequence lastMessageText;
    public CharSequence contactName;
    public String contactLabel;
    public int contactType;
    public String snippet;
    public String sender;
    public String draftText;
    public String name;
    public String description;
    public String topic;
    public String imageUrl;
    public String photoUrl;
    public String participants;
    public int participantCount;
    public int multiParticipant;
    public int memberCount;
    public int messageCount;
    public int totalCount;
    public int unreadCount;
    public int numberType;
    public String admin;
    public String owner;
    public String createdBy;
    public int createdByOther;
    public int otherNumber;
    public int telcoType;
    public String phone;
    public String session;
    public String inviteCode;
    public int version;
    public long muteDuration;
    public long muteTimer;
    public long mutedUntil;
    public long timestamp;
    public long date;
    public long lastUpdated;
    public long timeOfExpire;
    public int isLocalThread;
    public int extra;
    public int draftId;
    public boolean isNew;

    public MessageThread() {
    }

    /**
     * Every other field keeps its default, so counts read 0 and texts null until they are set.
     */
    public MessageThread(String address, String groupId, boolean isGroup) {
        this.address = address;
        this.groupId = groupId;
        this.isGroup = isGroup;
    }

    public final String getAddresses() {
        return address;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final CharSequence getGroupName() {
        return groupName;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final int getIsSpeedSend() {
        return isSpeedSend;
    }

    /** Group threads are the same thread when their group ids match, others when their addresses do. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageThread)) {
            return false;
        }
        MessageThread other = (MessageThread) o;
        // A group and a one-to-one thread are never equal, even when their addresses match.
        if (isGroup != other.isGroup) {
            return false;
        }
        // A group with a null or empty groupId falls through to the address comparison, like a
        // one-to-one thread.
        if (isGroup && !TextUtils.isEmpty(groupId)) {
            return groupId.equals(other.groupId);
        }
        // Two threads whose address is null count as equal here.
        return address != null ? address.equals(other.address) : other.address == null;
    }

    @Override
    public int hashCode() {
        // Picks the key with the same rule as equals, so threads equal by groupId or by address
        // get the same hash; a null key hashes to 0.
        String key = isGroup && !TextUtils.isEmpty(groupId) ? groupId : address;
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        // Only six fields are printed, so two threads that differ elsewhere can print the same
        // text.
        return "MessageThread{threadId=" + threadId + ", address='" + address + "', groupId='" + groupId
                + "', isGroup=" + isGroup + ", unreadCount=" + unreadCount + ", messageCount=" + messageCount + "}";
    }

    /**
     * Collects a thread row as the list loaders read it, then {@link #build()} makes the thread.
     */
    public static class Builder {
        public int threadId;
        public String recipientId;
        public String addresses;
        public String groupId;
        public String roomId;
        public boolean isGroupThread;
        public boolean isNew;
        public long lastMessageDate;
        public long lastUpdate;
        public long lastUpdated;
        public int messageCount;
        public int unreadCount;
        public CharSequence subject;
        public CharSequence title;
        public CharSequence label;
        public CharSequence contactName;
        public CharSequence lastMessageText;
        public String contactLabel;
        public int contactType;
        public int isLocalThread;
        public int typeId;
        public int threadType;
        public int status;
        public int extra;
        public int draftId;
        public String snippet;
        public String sender;
        public String payload;
        public String geoPayload;
        public int ad;
        public long adDate;
        public int linkLimit;
        public int promoLinks;
        public int sentLink;
        public long timeOfExpire;
        public int rejoinPending;

        public Builder() {
        }

        /**
         * Makes a new thread on each call, so one Builder can build several separate threads.
         */
        public MessageThread build() {
            MessageThread thread = new MessageThread();
            thread.threadId = threadId;
            // Any of three signals makes a group: with isGroupThread false, groupId empty and
            // roomId "r1", isGroup is still true.
            thread.isGroup = isGroupThread || !TextUtils.isEmpty(groupId) || !TextUtils.isEmpty(roomId);
            // groupId wins when non-empty, otherwise roomId fills it; roomId is also copied
            // unchanged on the next line.
            thread.groupId = !TextUtils.isEmpty(groupId) ? groupId : roomId;
            thread.roomId = roomId;
            // Only null falls back to addresses; an empty recipientId is kept as the address.
            thread.address = recipientId != null ? recipientId : addresses;
            thread.date = lastMessageDate;
            // Zero counts as unset: lastUpdated 0 with lastUpdate 1500 gives 1500.
            thread.lastUpdated = lastUpdated != 0 ? lastUpdated : lastUpdate;
            thread.messageCount = messageCount;
            thread.unreadCount = unreadCount;
            thread.subject = subject;
            // contactName also supplies title when title is null, and always supplies displayName.
            thread.title = title != null ? title : contactName;
            thread.label = label;
            thread.contactName = contactName;
            thread.displayName = contactName;
            thread.groupName = thread.isGroup ? contactName : null;
            // A null lastMessageText falls back to snippet, while snippet itself is still copied
            // below.
            thread.lastMessageText = lastMessageText != null ? lastMessageText : snippet;
            thread.snippet = snippet;
            thread.sender = sender;
            thread.contactLabel = contactLabel;
            thread.contactType = contactType;
            // contactType is copied into both contactType and numberType.
            thread.numberType = contactType;
            thread.isLocalThread = isLocalThread;
            thread.type = typeId;
            thread.threadType = threadType;
            thread.status = String.valueOf(status);
            thread.extra = extra;
            thread.draftId = draftId;
            thread.isNew = isNew;
            thread.timeOfExpire = timeOfExpire;
            thread.rejoinPending = rejoinPending;
            return thread;
        }
    }
}
