/*
 * Sorts comment lists oldest first and media-chooser lists newest first, in place.
 */
package ph.privivex.nce.moods.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsMediaChooserModel;

public class MoodsSortUtil {

    /**
     * Oldest comment first.
     */
    public static void sortComments(List<MoodsCommentListModel> comments) {
        // Collections.sort is stable, so comments with equal timestamps keep their order;
        // Long.compare avoids the overflow of subtracting.
        Collections.sort(comments, new Comparator<MoodsCommentListModel>() {
            @Override
            public int compare(MoodsCommentListModel a, MoodsCommentListModel b) {
                return Long.compare(a.getCreatedTs(), b.getCreatedTs());
            }
        });
    }

    /**
     * Newest media first; the chooser's uris end in the media id, which grows with time.
     */
    public static void sort(List<MoodsMediaChooserModel> media) {
        Collections.sort(media, new Comparator<MoodsMediaChooserModel>() {
            @Override
            public int compare(MoodsMediaChooserModel a, MoodsMediaChooserModel b) {
                // Comparing b to a reverses the order, so larger ids come first.
                return Long.compare(mediaId(b.getUri()), mediaId(a.getUri()));
            }
        });
    }

    /**
     * For example, ".../images/media/1234" gives 1234. A null uri or a non-numeric tail gives 0,
     * which sorts after every positive id. A uri without a slash is parsed whole.
     */
    private static long mediaId(String uri) {
        if (uri == null) {
            return 0;
        }
        int slash = uri.lastIndexOf('/');
        try {
            return Long.parseLong(uri.substring(slash + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
