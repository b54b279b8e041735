/*
 * Static SQLite access to three tables, one each for posts, comments and comment drafts, all
 * reached through NCEDatabase's readable and writable handles. Post rows have a local _id and an
 * optional post_id, set by insertEditedPost or updateUpload; the update and delete methods match
 * on one or the other. Comment content is either JSON or plain text, and dataOf turns both into a
 * MoodsDataModel. Draft rows are matched by post_id plus their exact text. Methods that return an
 * rx Observable wrap their work in fromCallable, so the database is touched only on subscription,
 * on the subscriber's scheduler; the rest run at once on the calling thread.
 */
package ph.privivex.nce.moods.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsDataModel;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.utils.Common;
import rx.Observable;

/**
 * Moods posts, comments and comment drafts kept in the app database until the server has them.
 * Posts and comments carry a status: "0" sending, "1" stopped or failed.
 */
public class MoodsDatabaseVariable {

    private static final String TAG = MoodsDatabaseVariable.class.getSimpleName();

    private static final String POSTS = "moods_posts";
    private static final String COMMENTS = "moods_comments";
    private static final String DRAFTS = "moods_drafts";

    /**
     * Hands each table name to NCEDatabase.createTable; every query below addresses these three
     * tables by these names.
     */
    public static void init() {
        NCEDatabase.createTable(POSTS);
        NCEDatabase.createTable(COMMENTS);
        NCEDatabase.createTable(DRAFTS);
    }

    /**
     * A null where clause deletes every row, so this empties all three tables but leaves the
     * tables in place.
     */
    public static void clear() {
        NCEDatabase.getWritableDb().delete(POSTS, null, null);
        NCEDatabase.getWritableDb().delete(COMMENTS, null, null);
        NCEDatabase.getWritableDb().delete(DRAFTS, null, null);
    }

    // ---------------------------------------------------------------
    // POSTS
    // ---------------------------------------------------------------

    private static ContentValues post(String text, String groupId, String media, String content, String status) {
        // Builds the row that insertPost and insertEditedPost share; status is stored as given,
        // and date is the current time in epoch milliseconds.
        ContentValues values = new ContentValues();
        values.put("text", text);
        // A null groupId is left out of the row, so the column keeps its default, while an empty
        // string is stored as ''; the wall selection for an empty wall id matches both NULL and
        // ''.
        if (groupId != null) {
            values.put("group_id", groupId);
        }
        values.put("media", media);
        values.put("content", content);
        values.put("status", status);
        values.put("date", System.currentTimeMillis());
        return values;
    }

    /**
     * Returns the new row's _id, which updateUpload, markUploadCancelled and deleteUpload take as
     * id, or -1 when SQLite reports an insert error.
     */
    public static long insertPost(String text, String groupId, String media, String content, String status) {
        return NCEDatabase.getWritableDb().insert(POSTS, null, post(text, groupId, media, content, status));
    }

    /**
     * An edit is stored as a new row holding the given postId and is_edit 1, so getPosts reports
     * it as an edit; earlier rows with the same post_id stay as they are.
     */
    public static long insertEditedPost(String text, String groupId, String media, String content, String status,
                                        String postId) {
        ContentValues values = post(text, groupId, media, content, status);
        values.put("post_id", postId);
        values.put("is_edit", 1);
        return NCEDatabase.getWritableDb().insert(POSTS, null, values);
    }

    /**
     * Returns the number of rows updated, 0 when the post has no local row yet.
     */
    public static int updateEditedPost(String text, String media, String content, String status, String postId) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("media", media);
        values.put("content", content);
        values.put("status", status);
        // Matches on post_id, so every local row of that post, edit rows included, gets the new
        // values while date and group_id stay unchanged; String.valueOf turns a null postId into
        // the text "null", which a NULL post_id does not match.
        return NCEDatabase.getWritableDb().update(POSTS, values, "post_id=?", new String[]{String.valueOf(postId)});
    }

    public static long getIdByPostId(String postId) {
        // -1 means that no row has this post_id.
        long id = -1L;
        // When several rows share the post_id, ordering by _id DESC with a limit of 1 picks the
        // newest one.
        Cursor cursor = NCEDatabase.getReadableDb().query(POSTS, new String[]{"_id"}, "post_id=?",
                new String[]{String.valueOf(postId)}, null, null, "_id DESC", "1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Keyed by the local _id that insertPost returned, so it can write a post_id to a row that had
     * none; it returns the number of rows changed, 0 for an unknown id.
     */
    public static int updateUpload(String text, String media, String content, String status, String postId, long id) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("media", media);
        values.put("content", content);
        values.put("status", status);
        values.put("post_id", postId);
        return NCEDatabase.getWritableDb().update(POSTS, values, "_id=?", new String[]{String.valueOf(id)});
    }

    public static int markUploadCancelled(long id) {
        ContentValues values = new ContentValues();
        // The row is kept rather than deleted, so getPosts still returns it, now with status "1".
        values.put("status", "1");
        return NCEDatabase.getWritableDb().update(POSTS, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes one row by its local _id, whereas deletePost removes every row that shares a
     * post_id.
     */
    public static int deleteUpload(long id) {
        return NCEDatabase.getWritableDb().delete(POSTS, "_id=?", new String[]{String.valueOf(id)});
    }

    public static int deletePost(String postId) {
        return NCEDatabase.getWritableDb().delete(POSTS, "post_id=?", new String[]{String.valueOf(postId)});
    }

    /**
     * The wall is the group the posts went to; an empty wall id is the user's own wall.
     */
    private static String wallSelection(String wallId) {
        // Example: a wallId of null or "" gives the NULL-or-empty selection with no placeholder,
        // and a wallId of "abc" gives group_id=? bound to "abc".
        return TextUtils.isEmpty(wallId) ? "(group_id IS NULL OR group_id='')" : "group_id=?";
    }

    /**
     * Must stay in step with wallSelection: a null argument array for the selection without a
     * placeholder and one argument otherwise, because Android rejects a bind count that does not
     * match.
     */
    private static String[] wallArgs(String wallId) {
        return TextUtils.isEmpty(wallId) ? null : new String[]{wallId};
    }

    public static int deletePosts(String wallId, String ownerId) {
        // Uses the same wall matching as getPosts and returns the number of rows removed.
        return NCEDatabase.getWritableDb().delete(POSTS, wallSelection(wallId), wallArgs(wallId));
    }

    /**
     * The posts waiting on a wall, newest first.
     */
    public static Observable<List<MoodsTable>> getPosts(String ownerId, final String wallId) {
        // fromCallable defers the query until subscription, and each subscription runs a fresh
        // read.
        return Observable.fromCallable(new Callable<List<MoodsTable>>() {
            @Override
            public List<MoodsTable> call() {
                List<MoodsTable> posts = new ArrayList<MoodsTable>();
                Cursor cursor = NCEDatabase.getReadableDb().query(POSTS, new String[]{"_id", "post_id", "group_id",
                                "text", "media", "content", "status", "is_edit", "date"}, wallSelection(wallId),
                        wallArgs(wallId), null, null, "_id DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Cursor indexes follow the projection order above; is_edit counts as true
                        // only when it equals 1, and a NULL is_edit reads as 0, which gives false.
                        posts.add(new MoodsTable(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getInt(7) == 1, cursor.getLong(8)));
                    }
                    cursor.close();
                }
                // When nothing matches, the result is an empty list rather than null.
                return posts;
            }
        });
    }

    // ---------------------------------------------------------------
    // COMMENTS
    // ---------------------------------------------------------------

    /**
     * A comment waiting to be sent; commentId is set for an edit of an existing comment.
     */
    public static Observable<Long> insertPendingComment(final String postId, final String commentId,
                                                        final String content, final String status) {
        // Nothing is inserted until subscription; the Observable then emits the new _id, or -1 on
        // an insert error, and that id is what setCommentFailed takes.
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                ContentValues values = new ContentValues();
                values.put("post_id", postId);
                // A null commentId is stored as NULL, which neither query in getFailedComments
                // matches, because SQL comparisons with NULL are never true.
                values.put("comment_id", commentId);
                values.put("content", content);
                // A null or empty status is stored as "0".
                values.put("status", TextUtils.isEmpty(status) ? "0" : status);
                values.put("date", System.currentTimeMillis());
                return NCEDatabase.getWritableDb().insert(COMMENTS, null, values);
            }
        });
    }

    /**
     * Emits the number of rows marked failed.
     */
    public static Observable<Long> setCommentFailed(final long rowId) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                ContentValues values = new ContentValues();
                values.put("status", "1");
                // Emits the changed-row count widened to long: 0 when no row has that _id.
                return (long) NCEDatabase.getWritableDb().update(COMMENTS, values, "_id=?",
                        new String[]{String.valueOf(rowId)});
            }
        });
    }

    public static int getFailedCommentCount(String postId) {
        // Counts every failed row of the post, both new comments and edits, so the result equals
        // the sizes of the two getFailedComments lists added together whenever no failed row has a
        // NULL comment_id.
        int count = 0;
        Cursor cursor = NCEDatabase.getReadableDb().query(COMMENTS, new String[]{"COUNT(*)"},
                "post_id=? AND status=?", new String[]{String.valueOf(postId), "1"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * The failed comments of a post, oldest first: new comments, kept with the comment id
     * PENDING_COMMENT_ID (MoodsViewPostPresenter), which their menu's retry sends as new, or with
     * updates set the failed edits of existing comments, which keep their comment id.
     */
    public static List<MoodsCommentListModel> getFailedComments(String postId, boolean updates) {
        List<MoodsCommentListModel> comments = new ArrayList<MoodsCommentListModel>();
        // Example: when updates is false this gives "post_id=? AND status=? AND comment_id=?", and
        // when it is true the last part becomes "comment_id<>?"; both bind the post id, "1" and
        // PENDING_COMMENT_ID in that order.
        String selection = "post_id=? AND status=? AND comment_id" + (updates ? "<>?" : "=?");
        // Ordering by _id ASC keeps the comments in the order they were stored.
        Cursor cursor = NCEDatabase.getReadableDb().query(COMMENTS, new String[]{"_id", "comment_id", "content"},
                selection, new String[]{String.valueOf(postId), "1", MoodsConstantsUtil.PENDING_COMMENT_ID}, null, null, "_id ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MoodsCommentListModel comment = new MoodsCommentListModel();
                // The row's comment_id becomes the model id, so new comments carry
                // PENDING_COMMENT_ID and edits carry their own id.
                comment.setId(cursor.getString(1));
                comment.setData(dataOf(cursor.getString(2)).toString());
                // These rows store no author, so each comment is given the current user's id from
                // Common.
                comment.setUser(Common.getInstance().getUserId());
                comments.add(comment);
            }
            cursor.close();
        }
        return comments;
    }

    /**
     * A comment's content is the JSON of its data; plain text becomes the data's text.
     */
    private static MoodsDataModel dataOf(String content) {
        MoodsDataModel data = null;
        try {
            // Gson returns null for null content, and plain words such as hello throw
            // JsonSyntaxException, which is caught.
            data = new Gson().fromJson(content, MoodsDataModel.class);
        } catch (JsonSyntaxException e) {
            // plain text
        }
        // Example: for the content hello, parsing throws and data stays null, so the result is a
        // new model whose body text is hello; valid JSON that has no body is wrapped in the same
        // way, with the whole JSON string as the text.
        if (data == null || data.getMoodsBodyModel() == null) {
            MoodsBodyModel body = new MoodsBodyModel();
            body.setTxt(content);
            data = new MoodsDataModel();
            data.setMoodsBodyModel(body);
        }
        return data;
    }

    // ---------------------------------------------------------------
    // DRAFTS
    // ---------------------------------------------------------------

    /**
     * Emits the draft comment of a post, or "" when there is none.
     */
    public static Observable<String> getDraft(final String postId) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                // Starting from "" means the Observable emits "" both when the post has no draft
                // and when the newest draft's text is NULL, so callers never receive null.
                String text = "";
                // insertDraft adds a new row each time, and ordering by _id DESC with a limit of 1
                // reads only the latest one.
                Cursor cursor = NCEDatabase.getReadableDb().query(DRAFTS, new String[]{"text"}, "post_id=?",
                        new String[]{String.valueOf(postId)}, null, null, "_id DESC", "1");
                if (cursor != null) {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        text = cursor.getString(0);
                    }
                    cursor.close();
                }
                return text;
            }
        });
    }

    public static Observable<Long> insertDraft(final String text, final String postId) {
        // Always adds a row and never replaces one; a post's earlier drafts stay in the table, but
        // getDraft no longer returns them.
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                ContentValues values = new ContentValues();
                values.put("post_id", postId);
                values.put("text", text);
                values.put("date", System.currentTimeMillis());
                return NCEDatabase.getWritableDb().insert(DRAFTS, null, values);
            }
        });
    }

    public static Observable<Long> updateDraft(final String postId, final String oldText, final String newText) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                ContentValues values = new ContentValues();
                values.put("text", newText);
                values.put("date", System.currentTimeMillis());
                // Changes only rows whose text equals oldText exactly, so a stale oldText updates
                // nothing and the Observable emits 0; rows of the post that share that text all
                // change together.
                return (long) NCEDatabase.getWritableDb().update(DRAFTS, values, "post_id=? AND text=?",
                        new String[]{String.valueOf(postId), String.valueOf(oldText)});
            }
        });
    }

    public static Observable<Long> deleteDraft(final String postId, final String text) {
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                // Matches on post_id and exact text as updateDraft does, emits the number of rows
                // removed, and removes every draft of the post that has the same text.
                return (long) NCEDatabase.getWritableDb().delete(DRAFTS, "post_id=? AND text=?",
                        new String[]{String.valueOf(postId), String.valueOf(text)});
            }
        });
    }
}
