package ph.privivex.nce.messages;

import android.content.Context;
import android.database.MatrixCursor;

/**
 * The gallery's merged list of MediaStore rows: the media id and its type (1 image, 2 video),
 * one row per item, in the order they were added.
 */
public class AwesomeCursor extends MatrixCursor {

    static final String[] COLUMNS = {"_id", "media_type"};

    public AwesomeCursor(Context context) {
        super(COLUMNS);
    }

    /** The rows are complete: observers of the cursor are told that its content changed. */
    public void invalidate() {
        onChange(false);
    }
}
