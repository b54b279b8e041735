package ph.privivex.nce.events;

/**
 * Posted when the recent calls list is opened (which clears the missed-call count) or updated.
 */
public class RecentsEvent {

    public static final int OPENED = 1;
    public static final int UPDATED = 2;

    public static final int COUNT_CLEARED = OPENED;
    public static final int TYPE_UPDATED = UPDATED;

    public int type;

    public RecentsEvent(int type) {
        this.type = type;
    }
}
