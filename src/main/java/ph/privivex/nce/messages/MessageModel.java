/*
 * Holds one message's details in private fields with fixed defaults: id and date 0, messageType
 * -1, messageStatus 64, hidden false and the strings null. The no-argument constructor keeps every
 * default. The ten-argument one sets all fields except threadName and hidden, and computes
 * formattedDate once from date with Android's DateFormat.
 */
package ph.privivex.nce.messages;

import android.text.format.DateFormat;

/**
 * An object that represents Message details.
 */
public class MessageModel {
    private long messageId = 0L;
    private String threadName = null;
    private String body = null;
    private String address = null;
    private long date = 0L;
    private int messageType = -1;
    private String groupId = null;
    private int messageStatus = 64;
    private String formattedDate;
    private String mmsPath = null;
    private String uuid = null;
    private String chargeType = null;
    private boolean hidden = false;


    public MessageModel() {
    }

    public MessageModel(long messageId, String body, String address, long date, int messageType, String groupId, int messageStatus, String mmsPath, String uuid, String chargeType) {
        this.messageId = messageId;
        this.body = body;
        this.address = address;
        this.date = date;
        this.messageType = messageType;
        this.groupId = groupId;
        this.messageStatus = messageStatus;
        this.formattedDate = DateFormat.format("", date).toString();
        this.mmsPath = mmsPath;
        this.uuid = uuid;
        this.chargeType = chargeType;
    }
}
