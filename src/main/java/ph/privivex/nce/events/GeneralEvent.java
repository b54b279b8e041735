package ph.privivex.nce.events;

/**
 * A state change passed between screens: its type, the contact or address it concerns and, for
 * the state types, the new state.
 */
public class GeneralEvent {

    public static final int SIGN_UP_PENDING = 1;
    public static final int SIGN_UP_DONE = 2;
    public static final int FROM_STATE = 3;
    public static final int MESSAGE_STATE = 4;
    public static final int ACTIVITY_STATE = 5;
    public static final int COMPOSER_MODE = 6;
    public static final int SEND_MESSAGE = 7;
    public static final int ADDRESS_SELECTED = 8;
    public static final int PANEL_COLLAPSED = 9;
    public static final int FORWARD_MESSAGE = 10;

    public int type;
    public String contactId;
    public int state;
    public String recipient;

    public GeneralEvent(int type, String contactId, int state) {
        this.type = type;
        this.contactId = contactId;
        this.state = state;
    }

    public GeneralEvent(int type, String contactId, String recipient) {
        this.type = type;
        this.contactId = contactId;
        this.recipient = recipient;
    }
}
