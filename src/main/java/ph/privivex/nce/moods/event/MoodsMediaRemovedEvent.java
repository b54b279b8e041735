package ph.privivex.nce.moods.event;

/**
 * A picked medium was removed in the viewer; position is its index in the post being written.
 */
public class MoodsMediaRemovedEvent {

    public final int position;

    public MoodsMediaRemovedEvent(int position) {
        this.position = position;
    }
}
