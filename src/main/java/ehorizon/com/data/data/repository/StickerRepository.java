/*
 * Serves sticker groups from the local store and downloads sticker sets and images over HTTP.
 * getStickerGroups reads the stored groups and calls fetch when forced or when none are stored;
 * fetch parses the set and replaces everything stored through StickersLocalDataSource.save.
 * downloadSticker looks up a stored sticker by code, writes its image to a file and records the
 * path. The hash and category keys live in the "stickers" preferences, and emptySticker follows
 * the last group list that was read.
 */
package ehorizon.com.data.data.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;
import ehorizon.com.data.database.entity.local.StickersGroupEntity;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import ph.privivex.nce.Constants;
import ph.privivex.nce.sip.SettingsProvider;

/**
 * The sticker groups: kept on the device, fetched from the sticker store (the file store,
 * SettingsProvider.DFS_URL) when asked to or when none are kept. A sticker set is the store's file
 * named by its key (hash or category): a JSON array of groups {"name", "order", "stickers":
 * [{"name", "code", "url"}]}, where a url without a scheme is a file of the same store.
 */
public class StickerRepository {

    public static final Companion Companion = new Companion();

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static StickerRepository instance;

    /**
     * The application context when available, used for preferences and the local store.
     */
    private final Context context;
    /**
     * Private preferences file "stickers", which holds the keys "hash" and "category".
     */
    private final SharedPreferences prefs;
    public final StickersLocalDataSource localDataSource;

    /** No sticker groups are kept. */
    public boolean emptySticker = true;
    /** The server said no sticker category applies. */
    public boolean emptyCategory = false;

    private StickerRepository(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
        this.localDataSource = StickersLocalDataSource.Companion.getInstance(this.context);
        // Starts from what is already stored, so emptySticker is correct before any load.
        this.emptySticker = localDataSource.stickersGroupDao.getAll().isEmpty();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized so that only one instance is created. The context only matters on the first
         * call.
         */
        public synchronized StickerRepository getInstance(Context context) {
            if (instance == null) {
                instance = new StickerRepository(context);
            }
            return instance;
        }
    }

    /**
     * The same instance as Companion.getInstance.
     */
    public static StickerRepository getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public String getCurrentHash() {
        // Returns "" when no hash has been saved.
        return prefs.getString("hash", "");
    }

    public void setCurrentHash(String hash) {
        prefs.edit().putString("hash", hash).apply();
    }

    public String getCurrentCategory() {
        // Returns "" when no category has been saved.
        return prefs.getString("category", "");
    }

    public void setCurrentCategory(String category) {
        prefs.edit().putString("category", category).apply();
    }

    /** The key of the sticker set shown: the category, else the hash. */
    public String getStickerGroupKey() {
        String category = getCurrentCategory();
        // For example, an empty category with hash "abc" gives "abc", and a category "x" gives "x"
        // whatever the hash.
        return !TextUtils.isEmpty(category) ? category : getCurrentHash();
    }

    /** The kept groups; they are fetched first when forced or when none are kept. */
    public Flowable<List<StickersGroupEntity>> getStickerGroups(final boolean force, final String key) {
        // Deferred: the database read and any download happen on subscription. An exception from
        // fetch is emitted as the Flowable's error.
        return Flowable.fromCallable(new Callable<List<StickersGroupEntity>>() {
            @Override
            public List<StickersGroupEntity> call() throws Exception {
                List<StickersGroupEntity> groups = localDataSource.stickersGroupDao.getAll();
                // With an empty key the stored groups are returned even when forced, and they may
                // be an empty list.
                if ((force || groups.isEmpty()) && !TextUtils.isEmpty(key)) {
                    groups = fetch(key);
                }
                // Updated on every emission, whether the groups were stored or fetched.
                emptySticker = groups.isEmpty();
                return groups;
            }
        });
    }

    public Flowable<List<StickersGroupEntity>> fetchStickers(boolean force, String category) {
        // Same as loadStickers; only the argument's name differs.
        return getStickerGroups(force, category);
    }

    public Flowable<List<StickersGroupEntity>> loadStickers(boolean force, String hash) {
        return getStickerGroups(force, hash);
    }

    public List<StickersEntity> getStickersByCollection(String groupName) {
        return localDataSource.stickersDao.findByGroup(groupName);
    }

    /** Fetches the sticker set of the key from the store and keeps it. */
    List<StickersGroupEntity> fetch(String key) throws Exception {
        String base = SettingsProvider.DFS_URL;
        // The sticker set's address is the store base, a slash, then the key.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + key).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Any status outside 200–299 becomes an IOException, and nothing stored is changed.
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new java.io.IOException("sticker set " + key + ": " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        JSONArray array = new JSONArray(out.toString("UTF-8"));
        List<StickersGroupEntity> groups = new ArrayList<>();
        List<StickersEntity> stickers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject group = array.getJSONObject(i);
            // getString throws when a group has no name. Nothing has been saved yet at that point,
            // so the stored set stays as it was.
            String name = group.getString("name");
            JSONArray items = group.optJSONArray("stickers");
            // Every fetched sticker is marked new, so a group's new count is its number of
            // stickers, or 0 when "stickers" is missing.
            int count = items != null ? items.length() : 0;
            // When "order" is missing, the group's position in the array is used: the third group
            // gets 2.
            groups.add(new StickersGroupEntity(name, group.optInt("order", i), count));
            for (int j = 0; j < count; j++) {
                JSONObject item = items.getJSONObject(j);
                String url = item.optString("url");
                // Any url that does not start with "http" is joined to the store base. For
                // example, "g/a.png" becomes base + "/g/a.png".
                if (!url.startsWith("http")) {
                    url = base + "/" + url;
                }
                StickersEntity sticker = new StickersEntity(item.optString("name"), item.optString("code"), name, url);
                sticker.isNew = 1;
                stickers.add(sticker);
            }
        }
        // Replaces all stored groups and stickers, including the local paths of earlier downloads.
        localDataSource.save(groups, stickers);
        return groups;
    }

    /** Downloads the image of the sticker with this code into the sticker folder. */
    public Completable downloadSticker(final String code) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // An unknown code, or a sticker without an image address, fails the Completable
                // with FileNotFoundException.
                StickersEntity sticker = localDataSource.getStickerById(code);
                if (sticker == null || TextUtils.isEmpty(sticker.imageUrl)) {
                    throw new java.io.FileNotFoundException("sticker " + code);
                }
                // Creates the sticker folder if it is missing.
                File dir = new File(Constants.stickersDir);
                dir.mkdirs();
                // One file per code, so downloading again overwrites the earlier image.
                File file = new File(dir, code + ".png");
                HttpURLConnection connection = (HttpURLConnection) new URL(sticker.imageUrl).openConnection();
                // The nested finally blocks close the file, then the input stream, then the
                // connection, even when the copy throws.
                try {
                    InputStream in = connection.getInputStream();
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // The path is recorded only after the whole image has been written, and
                // setLocalPath also clears the sticker cache.
                localDataSource.stickersDao.setLocalPath(code, file.getPath());
            }
        });
    }
}
