/*
 * Holds one locally stored Moods post as a fixed value. The constructor takes every column in a
 * set order and the class has only getters, so a changed row means building a new object.
 */
package ph.privivex.nce.moods.database;

/**
 * One Moods post kept on the device until the server has it (moods_posts). status "0" means
 * sending, "1" stopped or failed.
 */
public class MoodsTable {

    private long id;
    private String postId;
    private String groupId;
    private String txt;
    private String media;
    private String content;
    private String status;
    private boolean edit;
    private long date;

    /**
     * The arguments are positional, and six Strings (postId, groupId, txt, media, content, status)
     * sit side by side, so swapping two of them still compiles; match this order at every call.
     */
    public MoodsTable(long id, String postId, String groupId, String txt, String media, String content,
                      String status, boolean edit, long date) {
        this.id = id;
        this.postId = postId;
        this.groupId = groupId;
        this.txt = txt;
        this.media = media;
        this.content = content;
        this.status = status;
        this.edit = edit;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getPostId() {
        return postId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTxt() {
        return txt;
    }

    public String getMedia() {
        return media;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    public boolean isEdit() {
        return edit;
    }

    public long getDate() {
        return date;
    }
}
