package ph.privivex.nce.client.model;

/**
 * A group chat room as sent to and answered by the server in room requests. Every value travels as
 * text, so every field is a String; empty or null means "not given".
 */
public class Room {

    public String id;
    public String roomId;
    public String groupId;
    public String name;
    public String roomName;
    public String groupName;
    public String description;
    public String topic;
    public String imageUrl;

    /** Members as numbers joined with '_'. */
    public String members;
    public String participants;
    public String participantCount;
    public String memberCount;

    public String owner;
    public String ownerId;
    public String ownerNumber;
    public String creatorNumber;
    public String createdBy;
    public String admin;
    public String phone;
    public String session;

    public String roomType;
    public String status;
    public String statusCode;
    public String responseCode;
    public String code;
    public String action;
    public String version;
    public String muteDuration;
    public String muteTimer;

    public Room() {
    }

    @Override
    public String toString() {
        return "Room{roomId='" + roomId + "', groupId='" + groupId + "', name='" + name + "', groupName='" + groupName
                + "', members='" + members + "', participants='" + participants + "', owner='" + owner
                + "', roomType='" + roomType + "', status='" + status + "', statusCode='" + statusCode
                + "', responseCode='" + responseCode + "', code='" + code + "', action='" + action
                + "', version='" + version + "', muteDuration='" + muteDuration + "'}";
    }
}
