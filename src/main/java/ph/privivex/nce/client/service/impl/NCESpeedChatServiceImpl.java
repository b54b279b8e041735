package ph.privivex.nce.client.service.impl;

import android.text.TextUtils;
import android.util.Log;

import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

/**
 * Group chat rooms on the server. Every request is a room request over SIP (HalfPriceService
 * .sendRoomRequest) naming what is asked ("create", "get", "update", "settings", "rejoin") with the
 * room values it concerns; the server answers with the room. Members are numbers joined with '_'.
 * Answers to requests made without a listener go to the screen registered as roomChangeListener.
 */
public class NCESpeedChatServiceImpl {

    private static final String TAG = NCESpeedChatServiceImpl.class.getSimpleName();

    public static final String METHOD_CREATE = "create";
    public static final String METHOD_GET = "get";
    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_SETTINGS = "settings";
    public static final String METHOD_REJOIN = "rejoin";

    private static NCESpeedChatServiceImpl instance;

    public RoomChangeListener roomChangeListener;

    public boolean isCreatingRoom = false;
    public boolean isRoomReady = false;
    public boolean roomCreated = false;
    public boolean roomReceived = false;
    public boolean responseReceived = false;

    private NCESpeedChatServiceImpl() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new NCESpeedChatServiceImpl();
        }
    }

    public static synchronized NCESpeedChatServiceImpl getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    private static void send(Room room, String method, SipManager.RoomResponseListener listener) {
        if (SipManager.getInstance() == null) {
            Log.w(TAG, "no SIP service for room request " + method);
            if (listener != null) {
                listener.handleResponse(null);
            }
            return;
        }
        HalfPriceService.sendRoomRequest(room, method, listener);
    }

    /** Hands the answer to the registered screen and records that an answer came. */
    private static SipManager.RoomResponseListener toChangeListener() {
        return new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(Room room) {
                NCESpeedChatServiceImpl service = getInstance();
                service.responseReceived = true;
                service.roomReceived = room != null;
                service.isRoomReady = room != null;
                if (room != null && service.roomChangeListener != null) {
                    service.roomChangeListener.onRoomChanged(room);
                }
            }
        };
    }

    private static Room membersRoom(String members) {
        Room room = new Room();
        room.members = members;
        room.participants = members;
        room.owner = Common.getInstance().getMyNumber();
        room.ownerNumber = room.owner;
        return room;
    }

    private static Room groupRoom(String groupId) {
        Room room = new Room();
        room.groupId = groupId;
        room.roomId = groupId;
        room.id = groupId;
        return room;
    }

    // ------------------------------------------------------------------ create

    /** Creates the room of these members; the listener gets the new room. */
    public static void createRoom(String members, SipManager.RoomResponseListener listener) {
        getInstance().isCreatingRoom = true;
        getInstance().roomCreated = false;
        final SipManager.RoomResponseListener target = listener;
        send(membersRoom(members), METHOD_CREATE, new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(Room room) {
                NCESpeedChatServiceImpl service = getInstance();
                service.isCreatingRoom = false;
                service.roomCreated = room != null;
                service.isRoomReady = room != null;
                if (target != null) {
                    target.handleResponse(room);
                }
            }
        });
    }

    /** Creates the room of these members; the callback gets the new room's id when it is made. */
    public static void createRoom(String members, final RoomCreateCallback callback) {
        createRoom(members, new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(Room room) {
                if (room != null && callback != null) {
                    callback.onRoomCreated(!TextUtils.isEmpty(room.groupId) ? room.groupId : room.roomId);
                }
            }
        });
    }

    // ------------------------------------------------------------------ look up

    /** Asks for the room of these members; the answer goes to the registered screen. */
    public static void requestRoom(String members) {
        getInstance().responseReceived = false;
        send(membersRoom(members), METHOD_GET, toChangeListener());
    }

    public final void requestRoom(String members, final SipManager.RoomResponseListener listener) {
        responseReceived = false;
        send(membersRoom(members), METHOD_GET, new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(Room room) {
                responseReceived = true;
                if (listener != null) {
                    listener.handleResponse(room);
                }
            }
        });
    }

    public static void getRoom(String members) {
        requestRoom(members);
    }

    public static void fetchRoom(String members) {
        requestRoom(members);
    }

    public final void checkRoom(String members) {
        requestRoom(members);
    }

    public final void requestSpeedChat(String members) {
        requestRoom(members);
    }

    /** Asks again for the room of these members after the connection came back. */
    public static void reconnectRoom(String members) {
        requestRoom(members);
    }

    /** Asks to be a member of the group room again. */
    public static void rejoinRoom(String groupId) {
        send(groupRoom(groupId), METHOD_REJOIN, toChangeListener());
    }

    /** Asks for the group room when its version differs from the one held. */
    public final void syncRoom(String groupId, String version, SipManager.RoomResponseListener listener) {
        Room room = groupRoom(groupId);
        room.version = version;
        send(room, METHOD_GET, listener);
    }

    // ------------------------------------------------------------------ change

    /**
     * Changes the group room: its name, photo, added and removed members (numbers joined with
     * '_') and mute time; null leaves a value as it is.
     */
    public final void updateRoom(String name, String imageUrl, String addedMembers, String removedMembers,
            String version, String groupId, String muteTimer, SipManager.RoomResponseListener listener) {
        Room room = groupRoom(groupId);
        room.name = name;
        room.groupName = name;
        room.imageUrl = imageUrl;
        room.members = addedMembers;
        room.participants = removedMembers;
        room.action = METHOD_UPDATE;
        room.version = version;
        room.muteTimer = muteTimer;
        send(room, METHOD_UPDATE, listener);
    }

    /** Changes a setting of the group room; action "0" unmutes and any other value mutes. */
    public final void updateRoomSettings(String name, String imageUrl, String members, String version,
            String roomType, String groupId, String action, SipManager.RoomResponseListener listener) {
        Room room = groupRoom(groupId);
        room.name = name;
        room.imageUrl = imageUrl;
        room.members = members;
        room.version = version;
        room.roomType = roomType;
        room.action = action;
        send(room, METHOD_SETTINGS, listener);
    }

    public interface RoomChangeListener {
        void onRoomChanged(Room room);
    }

    public interface RoomCreateCallback {
        void onRoomCreated(String roomId);
    }
}
