/*
 * Stand-in for the Moods REST service (the app's MoodsService), run in-process on loopback by the
 * tests and the start at SettingsProvider's MOODS_HTTP_HOST. It keeps the posts, comments, emotes,
 * groups and notifications it is sent and answers from them. A caller is known by the
 * Authorization header, which holds the user's number. Every answer is HTTP 200 with the
 * outcome in its "status" field (200, 400 bad request, 401 no user, 403 not allowed, 404 gone).
 * What it holds can be kept in a file from one run to the next (keepRecordIn).
 * A test can hold the answers to post deletes or feed pages, as a slow service does (holdDeleteAnswers,
 * holdFeedAnswers), and put off the deletes themselves (putOffDeletes).
 */
package ph.privivex.nce.stubs.moods;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoodsServerStandIn {

    static final class Profile {
        String firstName;
        String lastName;
        String photoUrl;
    }

    static final class Post {
        int id;
        String user;
        String groupId;
        JsonElement data;
        int broadcast;
        long createdTs;
        long updatedTs;
        boolean deleted;
        final Map<String, Integer> emotes = new LinkedHashMap<String, Integer>();
    }

    static final class Comment {
        int id;
        int postId;
        String user;
        JsonElement data;
        long createdTs;
        long updatedTs;
        boolean deleted;
    }

    static final class Group {
        int id;
        String title;
        String description;
        String logo;
        int allowMembersToPost = 1;
        final Set<String> admins = new LinkedHashSet<String>();
        final Set<String> members = new LinkedHashSet<String>();
        final Map<String, Integer> silenced = new HashMap<String, Integer>();
        boolean has(String user) {
            return admins.contains(user) || members.contains(user);
        }
    }

    static final class Notification {
        int id;
        String recipient;
        String actor;
        String sourceType;
        int sourceId;
        transient Post post;
        int postId;
        boolean read;
        long createdTs;
    }

    private final String host;
    private final int port;
    private HttpServer server;
    private final Map<String, Profile> profiles = new HashMap<String, Profile>();
    private final List<Post> posts = new ArrayList<Post>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<Group> groups = new ArrayList<Group>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    private long clock;
    /** Where what the service holds is kept from one run to the next (keepRecordIn), or null. */
    private File record;
    private static final String DELETE_PATH = "/moods/posts/\\d+/delete";
    /** The answers that wait (holdDeleteAnswers, holdFeedAnswers), or null when all are answered at once. */
    private Map<HttpExchange, byte[]> held;
    /** The path of the requests whose answers wait. */
    private String heldPath;
    /** The deletes not yet done (putOffDeletes), or null when deletes are done as they come. */
    private List<HttpExchange> putOff;
    private HttpHandler handler;
    private int feedPagesSinceHeldDelete;

    /** What the record file holds: everything the service was sent. */
    static final class Record {
        Map<String, Profile> profiles;
        List<Post> posts;
        List<Comment> comments;
        List<Group> groups;
        List<Notification> notifications;
        long clock;
    }

    /** At the host and port SettingsProvider gives the app (system properties nce.host, nce.moods.port). */
    public MoodsServerStandIn() {
        this(System.getProperty("nce.host", "127.0.0.1"), Integer.getInteger("nce.moods.port", 8090));
    }

    public MoodsServerStandIn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The name and picture the service shows for a user, as the account directory has them. */
    public synchronized void putProfile(String user, String firstName, String lastName, String photoUrl) {
        Profile profile = new Profile();
        profile.firstName = firstName;
        profile.lastName = lastName;
        profile.photoUrl = photoUrl;
        profiles.put(normalize(user), profile);
        writeRecord();
    }

    /**
     * Keeps what the service holds (profiles, posts, comments, emotes, groups, notifications) in a
     * file, as a service's store outlives a run; what the file holds now comes back.
     */
    public synchronized MoodsServerStandIn keepRecordIn(File file) throws IOException {
        record = file;
        if (file.exists()) {
            Record kept = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Record.class);
            profiles.putAll(kept.profiles);
            posts.addAll(kept.posts);
            comments.addAll(kept.comments);
            groups.addAll(kept.groups);
            for (Notification notification : kept.notifications) {
                notification.post = posts.get(notification.postId - 1);
                notifications.add(notification);
            }
            clock = kept.clock;
        }
        return this;
    }

    private synchronized void writeRecord() {
        if (record == null) {
            return;
        }
        Record kept = new Record();
        kept.profiles = profiles;
        kept.posts = posts;
        kept.comments = comments;
        kept.groups = groups;
        kept.notifications = notifications;
        kept.clock = clock;
        try {
            record.getParentFile().mkdirs();
            Files.write(record.toPath(), new Gson().toJson(kept).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A post that the user makes from their own phone; content as the app sends it. Returns its id. */
    public synchronized String post(String user, String content) {
        String id = createPost(normalize(user), content, null).get("post_id").getAsString();
        writeRecord();
        return id;
    }

    /** A group that the admin makes from their own phone, with these members. Returns its id. */
    public synchronized String group(String admin, String title, String... members) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("title", title);
        form.put("members", Arrays.toString(members));
        String id = createGroup(normalize(admin), form).get("group_id").getAsString();
        writeRecord();
        return id;
    }

    public synchronized int postCount() {
        int count = 0;
        for (Post post : posts) {
            if (!post.deleted) {
                count++;
            }
        }
        return count;
    }

    /** The id of the newest post, or null. */
    public synchronized String latestPostId() {
        return posts.isEmpty() ? null : String.valueOf(posts.get(posts.size() - 1).id);
    }

    /** What a post holds now (its data as JSON), or null when it is gone. */
    public synchronized String postData(String postId) {
        Post post = post(postId);
        return post == null ? null : post.data.toString();
    }

    public synchronized List<String> groupTitles() {
        List<String> titles = new ArrayList<String>();
        for (Group group : groups) {
            titles.add(group.title);
        }
        return titles;
    }

    public synchronized List<String> groupMembers(String groupId) {
        Group group = group(groupId);
        List<String> all = new ArrayList<String>();
        if (group != null) {
            all.addAll(group.admins);
            all.addAll(group.members);
        }
        return all;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/moods/", handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (MoodsServerStandIn.this) {
                    if (putOff != null && exchange.getRequestURI().getPath().matches(DELETE_PATH)) {
                        putOff.add(exchange);
                        return;
                    }
                }
                JsonObject answer;
                try {
                    answer = route(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = status(400);
                }
                writeRecord();
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                synchronized (MoodsServerStandIn.this) {
                    if (held != null && exchange.getRequestURI().getPath().matches(heldPath)) {
                        held.put(exchange, body);
                        return;
                    }
                }
                answer(exchange, body);
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * From now on a post's delete is done at once but answered only at releaseAnswers, as a
     * slow service answers; the answers to other requests (a feed page) go out meanwhile.
     */
    public synchronized void holdDeleteAnswers() {
        held = new LinkedHashMap<HttpExchange, byte[]>();
        heldPath = DELETE_PATH;
        feedPagesSinceHeldDelete = 0;
    }

    /** From now on a news feed page is made at once but answered only at releaseAnswers. */
    public synchronized void holdFeedAnswers() {
        held = new LinkedHashMap<HttpExchange, byte[]>();
        heldPath = "/moods/feed";
    }

    /** From now on a post's delete waits undone until doPutOffDeletes, as a request slow to arrive. */
    public synchronized void putOffDeletes() {
        putOff = new ArrayList<HttpExchange>();
    }

    /** How many deletes wait undone. */
    public synchronized int putOffDeleteCount() {
        return putOff == null ? 0 : putOff.size();
    }

    /** Does and answers the deletes put off, and does later ones as they come again. */
    public void doPutOffDeletes() throws IOException {
        List<HttpExchange> deletes;
        synchronized (this) {
            deletes = putOff;
            putOff = null;
        }
        for (HttpExchange delete : deletes) {
            handler.handle(delete);
        }
    }

    /** How many answers wait. */
    public synchronized int heldAnswers() {
        return held == null ? 0 : held.size();
    }

    /** How many news feed pages were answered since holdDeleteAnswers, before or after the delete came. */
    public synchronized int feedPagesSinceHeldDelete() {
        return feedPagesSinceHeldDelete;
    }

    /** Sends the held answers in the order they were made, and answers later requests at once again. */
    public void releaseAnswers() throws IOException {
        Map<HttpExchange, byte[]> answers;
        synchronized (this) {
            answers = held;
            held = null;
        }
        for (Map.Entry<HttpExchange, byte[]> waiting : answers.entrySet()) {
            answer(waiting.getKey(), waiting.getValue());
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- requests ----

    private JsonObject route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/moods/".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = "POST".equals(method) ? parse(read(exchange.getRequestBody())) : new HashMap<String, String>();
        String user = exchange.getRequestHeaders().getFirst("Authorization");
        if (user == null || user.trim().isEmpty()) {
            return status(401);
        }
        user = normalize(user);
        String[] p = path.split("/");
        synchronized (this) {
            if (p[0].equals("feed") && p.length == 1) {
                if (held != null && DELETE_PATH.equals(heldPath)) {
                    feedPagesSinceHeldDelete++;
                }
                return feed(user, null, null, query.get("last"), limit(query.get("limit")), "feed", "first_feed", "last_feed");
            }
            if (p[0].equals("wall") && p.length == 1) {
                return feed(user, null, normalize(query.get("user")), query.get("last"), limit(query.get("limit")), "wall", "first_wall", "last_wall");
            }
            if (p[0].equals("posts")) {
                if (p.length == 1 && method.equals("POST")) {
                    return createPost(user, form.get("content"), form.get("group_id"));
                }
                Post post = post(p[1]);
                if (post == null) {
                    return status(404);
                }
                if (p.length == 2) {
                    return viewPost(user, post, limit(query.get("comments")));
                }
                switch (p[2]) {
                    case "edit":
                        if (!post.user.equals(user)) {
                            return status(403);
                        }
                        JsonElement data = content(form.get("content"));
                        if (data == null) {
                            return status(400);
                        }
                        post.data = data;
                        post.updatedTs = now();
                        return postResult(post);
                    case "delete":
                        if (!post.user.equals(user)) {
                            return status(403);
                        }
                        post.deleted = true;
                        return postResult(post);
                    case "broadcast":
                        if (!post.user.equals(user)) {
                            return status(403);
                        }
                        post.broadcast = Integer.parseInt(form.get("broadcast"));
                        return postResult(post);
                    case "comments":
                        return method.equals("POST") ? addComment(user, post, form.get("content"))
                                : commentPage(post, limit(query.get("limit")), query.get("before"));
                    case "emote":
                        return emote(user, post, Integer.parseInt(form.get("emote")));
                    case "emotes":
                        return emoteList(post);
                    default:
                        return status(404);
                }
            }
            if (p[0].equals("comments") && p.length == 3) {
                Comment comment = comment(p[1]);
                if (comment == null) {
                    return status(404);
                }
                Post post = post(String.valueOf(comment.postId));
                if (p[2].equals("edit")) {
                    if (!comment.user.equals(user)) {
                        return status(403);
                    }
                    JsonElement data = content(form.get("content"));
                    if (data == null) {
                        return status(400);
                    }
                    comment.data = data;
                    comment.updatedTs = now();
                    return commentResult(comment);
                }
                if (p[2].equals("delete")) {
                    if (!comment.user.equals(user) && (post == null || !post.user.equals(user))) {
                        return status(403);
                    }
                    comment.deleted = true;
                    return commentResult(comment);
                }
                return status(404);
            }
            if (p[0].equals("groups")) {
                if (p.length == 1) {
                    return method.equals("POST") ? createGroup(user, form) : groupList(user, limit(query.get("limit")), query.get("last"));
                }
                Group group = group(p[1]);
                if (group == null) {
                    return status(404);
                }
                if (!group.has(user)) {
                    return status(403);
                }
                switch (p[2]) {
                    case "feed":
                        return feed(user, group, null, query.get("last"), limit(query.get("limit")), "feed", "first_feed", "last_feed");
                    case "update":
                        return updateGroup(user, group, form);
                    case "members":
                        return groupMembers(group);
                    case "settings":
                        return groupSettings(user, group);
                    case "leave":
                        group.admins.remove(user);
                        group.members.remove(user);
                        return status(200);
                    default:
                        return status(404);
                }
            }
            if (p[0].equals("notifications")) {
                if (p.length == 1) {
                    return notificationPage(user, query.get("page"), limit(query.get("limit")));
                }
                for (Notification notification : notifications) {
                    if (String.valueOf(notification.id).equals(p[1]) && notification.recipient.equals(user)) {
                        notification.read = true;
                        return status(200);
                    }
                }
                return status(404);
            }
            return status(404);
        }
    }

    // ---- posts ----

    private JsonObject createPost(String user, String content, String groupId) {
        JsonElement data = content(content);
        if (data == null || !hasSomething(data)) {
            return status(400);
        }
        Group group = null;
        if (groupId != null && !groupId.isEmpty()) {
            group = group(groupId);
            if (group == null) {
                return status(404);
            }
            if (!group.admins.contains(user) && !(group.members.contains(user) && group.allowMembersToPost == 1)) {
                return status(403);
            }
        }
        Post post = new Post();
        post.id = posts.size() + 1;
        post.user = user;
        post.groupId = group != null ? String.valueOf(group.id) : null;
        post.data = data;
        post.createdTs = now();
        post.updatedTs = post.createdTs;
        posts.add(post);
        if (group != null) {
            // a post on a group's wall tells the group's other members, but those who silenced it
            Set<String> told = new LinkedHashSet<String>(group.admins);
            told.addAll(group.members);
            for (String member : told) {
                if (!Integer.valueOf(1).equals(group.silenced.get(member))) {
                    notify(member, user, "POST", post.id, post);
                }
            }
        }
        return postResult(post);
    }

    private JsonObject postResult(Post post) {
        JsonObject answer = status(200);
        answer.addProperty("post_id", String.valueOf(post.id));
        return answer;
    }

    /** A post says something when it has text, media or a link preview. */
    private static boolean hasSomething(JsonElement data) {
        JsonObject body = data.getAsJsonObject().getAsJsonObject("body");
        if (body == null) {
            return false;
        }
        String txt = body.has("txt") ? body.get("txt").getAsString().trim() : "";
        boolean media = body.has("media") && body.getAsJsonArray("media").size() > 0;
        return !txt.isEmpty() || media || body.has("source_content");
    }

    /**
     * A page of posts after the post id last, newest first: the news feed (no group and no user),
     * a group's wall or a user's wall.
     */
    private JsonObject feed(String viewer, Group group, String wallUser, String last, int limit, String listName,
                            String firstName, String lastName) {
        int before = last == null || last.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(last);
        JsonArray page = new JsonArray();
        String first = null;
        String lastId = null;
        for (int i = posts.size() - 1; i >= 0 && page.size() < limit; i--) {
            Post post = posts.get(i);
            if (post.deleted || post.id >= before) {
                continue;
            }
            boolean shown = group != null ? String.valueOf(group.id).equals(post.groupId)
                    : wallUser != null ? post.user.equals(wallUser) && post.groupId == null
                    : post.groupId == null;
            if (!shown) {
                continue;
            }
            page.add(activity(viewer, post, Integer.MAX_VALUE));
            if (first == null) {
                first = String.valueOf(post.id);
            }
            lastId = String.valueOf(post.id);
        }
        JsonObject answer = status(200);
        if (page.size() > 0) {
            answer.add(listName, page);
            answer.addProperty(firstName, first);
            answer.addProperty(lastName, lastId);
        }
        return answer;
    }

    private JsonObject viewPost(String viewer, Post post, int commentLimit) {
        if (post.groupId != null && !group(post.groupId).has(viewer)) {
            return status(403);
        }
        JsonObject answer = postResult(post);
        answer.add("activity", activity(viewer, post, commentLimit));
        if (post.groupId != null) {
            answer.add("group", groupModel(group(post.groupId), null));
        }
        return answer;
    }

    private JsonObject activity(String viewer, Post post, int commentLimit) {
        List<Comment> postComments = commentsOf(post);
        JsonObject activity = new JsonObject();
        activity.add("post", postModel(post, postComments.size()));
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, postComments.size() - commentLimit); i < postComments.size(); i++) {
            list.add(commentModel(postComments.get(i)));
        }
        activity.add("comment_list", list);
        activity.add("emote_list", emoteCounts(post));
        JsonArray followees = new JsonArray();
        for (Map.Entry<String, Integer> emote : post.emotes.entrySet()) {
            if (!emote.getKey().equals(viewer)) {
                followees.add(user(emote.getKey()));
            }
        }
        activity.add("followee_emote", followees);
        for (int i = postComments.size() - 1; i >= 0; i--) {
            if (postComments.get(i).user.equals(viewer)) {
                activity.addProperty("my_comment", String.valueOf(postComments.get(i).id));
                break;
            }
        }
        if (post.emotes.containsKey(viewer)) {
            activity.addProperty("my_emote", String.valueOf(post.emotes.get(viewer)));
        }
        return activity;
    }

    private JsonObject postModel(Post post, int commentCount) {
        JsonObject model = user(post.user);
        model.addProperty("id", String.valueOf(post.id));
        if (post.groupId != null) {
            model.addProperty("group_id", post.groupId);
        }
        model.add("data", post.data);
        model.addProperty("broadcast", post.broadcast);
        model.addProperty("comment_count", commentCount);
        model.addProperty("emote_count", post.emotes.size());
        model.addProperty("created_ts", post.createdTs);
        model.addProperty("updated_ts", post.updatedTs);
        return model;
    }

    // ---- comments ----

    private JsonObject addComment(String user, Post post, String content) {
        JsonElement data = content(content);
        if (data == null || !hasSomething(data)) {
            return status(400);
        }
        if (post.groupId != null && !group(post.groupId).has(user)) {
            return status(403);
        }
        Comment comment = new Comment();
        comment.id = comments.size() + 1;
        comment.postId = post.id;
        comment.user = user;
        comment.data = data;
        comment.createdTs = now();
        comment.updatedTs = comment.createdTs;
        comments.add(comment);
        notify(post.user, user, "COMMENT", comment.id, post);
        return commentResult(comment);
    }

    private JsonObject commentResult(Comment comment) {
        JsonObject answer = status(200);
        answer.addProperty("comment_id", String.valueOf(comment.id));
        answer.addProperty("created", String.valueOf(comment.createdTs));
        answer.addProperty("created_ts", comment.createdTs);
        answer.addProperty("updated", String.valueOf(comment.updatedTs));
        answer.addProperty("updated_ts", comment.updatedTs);
        return answer;
    }

    /** Up to limit comments older than the comment before (all when empty), oldest first. */
    private JsonObject commentPage(Post post, int limit, String before) {
        int beforeId = before == null || before.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(before);
        List<Comment> older = new ArrayList<Comment>();
        for (Comment comment : commentsOf(post)) {
            if (comment.id < beforeId) {
                older.add(comment);
            }
        }
        List<Comment> page = older.subList(Math.max(0, older.size() - limit), older.size());
        JsonObject answer = status(200);
        JsonArray list = new JsonArray();
        for (Comment comment : page) {
            list.add(commentModel(comment));
        }
        answer.add("comment_list", list);
        if (!page.isEmpty()) {
            answer.addProperty("first_comment", String.valueOf(page.get(0).id));
            answer.addProperty("last_comment", String.valueOf(page.get(page.size() - 1).id));
        }
        return answer;
    }

    private List<Comment> commentsOf(Post post) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment comment : comments) {
            if (comment.postId == post.id && !comment.deleted) {
                list.add(comment);
            }
        }
        return list;
    }

    private JsonObject commentModel(Comment comment) {
        JsonObject model = user(comment.user);
        model.addProperty("id", String.valueOf(comment.id));
        model.add("data", comment.data);
        model.addProperty("created", String.valueOf(comment.createdTs));
        model.addProperty("created_ts", comment.createdTs);
        model.addProperty("updated", String.valueOf(comment.updatedTs));
        model.addProperty("updated_ts", comment.updatedTs);
        return model;
    }

    // ---- emotes ----

    private JsonObject emote(String user, Post post, int emote) {
        if (emote < 0 || emote > 5) {
            return status(400);
        }
        if (post.groupId != null && !group(post.groupId).has(user)) {
            return status(403);
        }
        if (emote == 0) {
            post.emotes.remove(user);
        } else {
            boolean first = !post.emotes.containsKey(user);
            post.emotes.put(user, emote);
            if (first) {
                notify(post.user, user, "EMOTE", post.id, post);
            }
        }
        JsonObject answer = status(200);
        answer.addProperty("emote_count", post.emotes.size());
        answer.add("emote_list", emoteCounts(post));
        return answer;
    }

    private JsonObject emoteList(Post post) {
        JsonObject answer = status(200);
        answer.addProperty("emote_count", post.emotes.size());
        answer.add("emote_list", emoteCounts(post));
        JsonArray list = new JsonArray();
        int id = 0;
        for (Map.Entry<String, Integer> emote : post.emotes.entrySet()) {
            JsonObject item = user(emote.getKey());
            item.addProperty("id", post.id + "-" + (++id));
            item.addProperty("emote_type", String.valueOf(emote.getValue()));
            list.add(item);
        }
        answer.add("emotes", list);
        return answer;
    }

    private static JsonObject emoteCounts(Post post) {
        JsonObject counts = new JsonObject();
        for (int emote = 1; emote <= 5; emote++) {
            counts.addProperty(String.valueOf(emote), Collections.frequency(post.emotes.values(), emote));
        }
        return counts;
    }

    // ---- groups ----

    private JsonObject createGroup(String user, Map<String, String> form) {
        String title = form.get("title");
        if (title == null || title.trim().isEmpty()) {
            return status(400);
        }
        Group group = new Group();
        group.id = groups.size() + 1;
        group.title = title;
        group.description = form.get("description");
        group.logo = form.get("logo");
        applySettings(user, true, group, form.get("settings"));
        group.admins.add(user);
        group.admins.addAll(numbers(form.get("admins")));
        for (String member : numbers(form.get("members"))) {
            if (!group.admins.contains(member)) {
                group.members.add(member);
            }
        }
        groups.add(group);
        JsonObject answer = status(200);
        answer.addProperty("group_id", String.valueOf(group.id));
        return answer;
    }

    /**
     * Admins may change everything; a member only the title, description, picture and their own
     * silencing.
     */
    private JsonObject updateGroup(String user, Group group, Map<String, String> form) {
        boolean admin = group.admins.contains(user);
        // the app sends a member's lists too, empty ("[]")
        if (!admin && (!numbers(form.get("added")).isEmpty() || !numbers(form.get("removed")).isEmpty())) {
            return status(403);
        }
        if (form.get("title") != null && !form.get("title").trim().isEmpty()) {
            group.title = form.get("title");
        }
        if (form.get("description") != null) {
            group.description = form.get("description");
        }
        if (form.get("logo") != null && !form.get("logo").isEmpty()) {
            group.logo = form.get("logo");
        }
        if (form.get("settings") != null) {
            applySettings(user, admin, group, form.get("settings"));
        }
        if (admin) {
            for (String added : numbers(form.get("added"))) {
                if (!group.admins.contains(added)) {
                    group.members.add(added);
                }
            }
            for (String removed : numbers(form.get("removed"))) {
                group.members.remove(removed);
                group.admins.remove(removed);
            }
            for (String newAdmin : numbers(form.get("admins"))) {
                group.members.remove(newAdmin);
                group.admins.add(newAdmin);
            }
        }
        return status(200);
    }

    private void applySettings(String user, boolean admin, Group group, String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JsonObject settings = JsonParser.parseString(json).getAsJsonObject();
        if (admin && settings.has("ALLOW_MEMBERS_TO_POST")) {
            group.allowMembersToPost = settings.get("ALLOW_MEMBERS_TO_POST").getAsInt();
        }
        if (settings.has("SILENCE_GROUP")) {
            group.silenced.put(user, settings.get("SILENCE_GROUP").getAsInt());
        }
    }

    private JsonObject groupList(String user, int limit, String last) {
        int after = last == null || last.isEmpty() ? 0 : Integer.parseInt(last);
        JsonArray list = new JsonArray();
        String lastId = null;
        for (Group group : groups) {
            if (group.id <= after || !group.has(user) || list.size() >= limit) {
                continue;
            }
            list.add(groupModel(group, latestPost(group)));
            lastId = String.valueOf(group.id);
        }
        JsonObject answer = status(200);
        if (list.size() > 0) {
            answer.add("group", list);
            answer.addProperty("last_id", lastId);
        }
        return answer;
    }

    private Post latestPost(Group group) {
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (!posts.get(i).deleted && String.valueOf(group.id).equals(posts.get(i).groupId)) {
                return posts.get(i);
            }
        }
        return null;
    }

    private JsonObject groupModel(Group group, Post latest) {
        JsonObject model = new JsonObject();
        model.addProperty("id", String.valueOf(group.id));
        model.addProperty("title", group.title);
        model.addProperty("description", group.description);
        model.addProperty("photo_url", group.logo);
        if (latest != null) {
            model.add("post", postModel(latest, commentsOf(latest).size()));
        }
        return model;
    }

    private JsonObject groupMembers(Group group) {
        JsonObject answer = status(200);
        JsonArray admins = new JsonArray();
        for (String admin : group.admins) {
            admins.add(user(admin));
        }
        JsonArray members = new JsonArray();
        for (String member : group.members) {
            members.add(user(member));
        }
        answer.add("admins", admins);
        answer.add("members", members);
        return answer;
    }

    private JsonObject groupSettings(String user, Group group) {
        JsonObject answer = status(200);
        JsonObject global = new JsonObject();
        global.addProperty("ALLOW_MEMBERS_TO_POST", group.allowMembersToPost);
        JsonObject own = new JsonObject();
        own.addProperty("SILENCE_GROUP", group.silenced.containsKey(user) ? group.silenced.get(user) : 0);
        answer.add("global", global);
        answer.add("user", own);
        return answer;
    }

    // ---- notifications ----

    private void notify(String recipient, String actor, String sourceType, int sourceId, Post post) {
        if (recipient.equals(actor)) {
            return;
        }
        Notification notification = new Notification();
        notification.id = notifications.size() + 1;
        notification.recipient = recipient;
        notification.actor = actor;
        notification.sourceType = sourceType;
        notification.sourceId = sourceId;
        notification.post = post;
        notification.postId = post.id;
        notification.createdTs = now();
        notifications.add(notification);
    }

    /** The user's notifications newest first, limit per page; pages count from 1. */
    private JsonObject notificationPage(String user, String page, int limit) {
        int pageNumber = page == null ? 1 : Math.max(1, Integer.parseInt(page));
        List<Notification> mine = new ArrayList<Notification>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (notifications.get(i).recipient.equals(user)) {
                mine.add(notifications.get(i));
            }
        }
        int from = (pageNumber - 1) * limit;
        JsonObject answer = status(200);
        if (from < mine.size()) {
            JsonArray list = new JsonArray();
            for (Notification notification : mine.subList(from, Math.min(mine.size(), from + limit))) {
                list.add(notificationModel(notification));
            }
            JsonObject holder = new JsonObject();
            holder.add("list", list);
            answer.add("notification", holder);
        }
        return answer;
    }

    private JsonObject notificationModel(Notification notification) {
        Post post = notification.post;
        JsonObject model = new JsonObject();
        model.addProperty("notif_id", String.valueOf(notification.id));
        model.addProperty("source_id", String.valueOf(notification.sourceId));
        model.addProperty("source_type", notification.sourceType);
        // a new post is told under its group; a comment or an emote under the post
        boolean newPost = notification.sourceType.equals("POST");
        model.addProperty("parent_type", newPost ? "GROUP" : "POST");
        model.addProperty("post_id", String.valueOf(post.id));
        model.addProperty("alert", newPost ? "[first] posted a new post in [grouptitle]"
                : notification.sourceType.equals("COMMENT") ? "[first] commented on your post" : "[first] reacted to your post");
        model.addProperty("read_notif", notification.read ? "1" : "0");
        model.addProperty("read_status", notification.read ? 1 : 0);
        model.addProperty("others", 0);
        model.addProperty("created_ts", notification.createdTs);
        model.add("first", user(notification.actor));
        model.add("post_owner", user(post.user));
        if (post.groupId != null) {
            Group group = group(post.groupId);
            model.addProperty("group_id", post.groupId);
            model.addProperty("group_title", group.title);
            model.addProperty("group_description", group.description);
            model.addProperty("group_photo_url", group.logo);
        }
        JsonObject preview = user(post.user);
        preview.add("data", post.data);
        model.add("preview", preview);
        return model;
    }

    // ---- helpers ----

    private JsonObject user(String number) {
        JsonObject model = new JsonObject();
        model.addProperty("user", number);
        Profile profile = profiles.get(number);
        if (profile != null) {
            model.addProperty("first_name", profile.firstName);
            model.addProperty("last_name", profile.lastName);
            model.addProperty("photo_url", profile.photoUrl);
        }
        return model;
    }

    private Post post(String id) {
        for (Post post : posts) {
            if (String.valueOf(post.id).equals(id) && !post.deleted) {
                return post;
            }
        }
        return null;
    }

    private Comment comment(String id) {
        for (Comment comment : comments) {
            if (String.valueOf(comment.id).equals(id) && !comment.deleted) {
                return comment;
            }
        }
        return null;
    }

    private Group group(String id) {
        for (Group group : groups) {
            if (String.valueOf(group.id).equals(id)) {
                return group;
            }
        }
        return null;
    }

    private long now() {
        // strictly increasing, so the order of posts and comments is their order of arrival
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private JsonElement content(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JsonElement content = JsonParser.parseString(json);
        return content.isJsonObject() ? content : null;
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static int limit(String value) {
        try {
            return value == null ? 10 : Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    private static final Pattern NUMBER = Pattern.compile("[+0-9][0-9 ()-]*[0-9]");

    /** The numbers of a list sent as "[a, b]". */
    static List<String> numbers(String list) {
        List<String> numbers = new ArrayList<String>();
        if (list == null) {
            return numbers;
        }
        Matcher matcher = NUMBER.matcher(list);
        while (matcher.find()) {
            numbers.add(normalize(matcher.group()));
        }
        return numbers;
    }

    static String normalize(String number) {
        return number == null ? null : number.replaceAll("[^0-9+]", "");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            values.put(key, value);
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }
}
