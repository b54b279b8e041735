package ph.privivex.nce.moods.adapter;

/**
 * The remove button of a medium of the post being written was tapped.
 */
public class RemoveImageEvent {

    public final int position;

    public RemoveImageEvent(int position) {
        this.position = position;
    }
}
