/*
 * Reports a change in upload status, optionally for one row id and with a flag to keep the list
 * position. Each public constructor passes to the private one, which fills id with -1 and
 * keepPosition with false when they are left out.
 */
package ph.privivex.nce.moods.event;

/**
 * An upload changed state. status "0" uploading, "1" stopped, "2" posted, "3" removed.
 */
public class MoodsUploadEvent {

    public final long id;
    public final String status;
    public final boolean keepPosition;

    public MoodsUploadEvent(String status) {
        this(-1L, status, false);
    }

    public MoodsUploadEvent(long id, String status) {
        this(id, status, false);
    }

    public MoodsUploadEvent(String status, boolean keepPosition) {
        this(-1L, status, keepPosition);
    }

    private MoodsUploadEvent(long id, String status, boolean keepPosition) {
        this.id = id;
        this.status = status;
        this.keepPosition = keepPosition;
    }
}
