package ph.privivex.nce.background.presence;

/**
 * One page of the initial presence SUBSCRIBE: its 1-based number, the page count, the presence
 * tag and the page's contacts (Compress64, gzip and Base64).
 */
public class SubscribeMessage {

    public final int page;
    public final int pageCount;
    public final String tag;
    public final String contacts;

    public SubscribeMessage(int page, int pageCount, String tag, String contacts) {
        this.page = page;
        this.pageCount = pageCount;
        this.tag = tag;
        this.contacts = contacts;
    }
}
