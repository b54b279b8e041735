package ph.privivex.nce.events;

/**
 * Posted when a call comes in or is missed. Listeners that must give way to a call (recording,
 * playback, open dialogs) act on an incoming call under the name they know it by.
 */
public class CallEvent {

    public static final int INCOMING_CALL = 1;
    public static final int MISSED_CALL = 2;

    public static final int TYPE_INCOMING = INCOMING_CALL;
    public static final int TYPE_CALL = INCOMING_CALL;
    public static final int TYPE_CALL_STARTED = INCOMING_CALL;
    public static final int CLOSE_DIALOGS = INCOMING_CALL;

    public int type;

    public CallEvent(int type) {
        this.type = type;
    }
}
