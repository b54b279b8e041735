/*
 * Holds one message's stored fields, all public and all set together by the twelve-argument
 * constructor. toString prints every field with m-prefixed labels.
 */
package ph.privivex.nce.messages;

public class Message {
    public String messageId;
    public int nativeId;
    public int hidden;
    public long date;
    public int messageStatus;
    public int messageType;
    public String address;
    public int isMms;
    public String body;
    public String chargeType;
    public String groupId;
    public String uuid;

    /**
     * Parameters come in a different order from the field declarations, with address, messageType
     * and body before isMms. Several int parameters are adjacent, such as nativeId and hidden or
     * isMms and messageStatus, so swapped arguments still compile; callers must follow this exact
     * order.
     */
    public Message(String messageId, int nativeId, int hidden,
                   String address, int messageType, String body, int isMms, int messageStatus,
                   long date, String uuid, String chargeType, String groupId) {
        this.messageId = messageId;
        this.nativeId = nativeId;
        this.hidden = hidden;
        this.address = address;
        this.messageType = messageType;
        this.body = body;
        this.isMms = isMms;
        this.messageStatus = messageStatus;
        this.date = date;
        this.uuid = uuid;
        this.chargeType = chargeType;
        this.groupId = groupId;
    }

    /**
     * Declares the same twelve fields with package access, which start at zero or null.
     */
    public static class Builder {
        String messageId;
        int nativeId;
        int hidden;
        long date;
        int messageStatus;
        int messageType;
        String address;
        int isMms;
        String body;
        String chargeType;
        String groupId;
        String uuid;
    }

    /**
     * String fields are wrapped in single quotes and numbers are not, so a null string prints as
     * 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "Message{" +
                "mMessageId='" + messageId + '\'' +
                ", mNativeId=" + nativeId +
                ", mHidden=" + hidden +
                ", mAddress='" + address + '\'' +
                ", mMessageType=" + messageType +
                ", mBody='" + body + '\'' +
                ", mIsMms=" + isMms +
                ", mMessageStatus=" + messageStatus +
                ", mDate=" + date +
                ", mUuid='" + uuid + '\'' +
                ", mChargeType='" + chargeType + '\'' +
                ", mGroupId='" + groupId + '\'' +
                '}';
    }
}
