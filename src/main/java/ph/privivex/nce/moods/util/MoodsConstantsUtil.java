package ph.privivex.nce.moods.util;

public class MoodsConstantsUtil {

    /** Id of a post that is still being uploaded. */
    public static final String PENDING_POST_ID = "pending_post";
    /** Id of a comment that is not yet accepted by the server. */
    public static final String PENDING_COMMENT_ID = "pending_comment";
    /** Id of a comment that is kept as a draft. */
    public static final String DRAFT_COMMENT_ID = "draft_comment";
    /** Media ids starting with this are already stored on the server. */
    public static final String URL_PREFIX = "https://";
}
