/*
 * Keeps bitmaps by string key at two levels: a memory LruCache measured in kilobytes, and one PNG
 * file per key in a cache folder. Writes go to both levels. A disk read puts the decoded bitmap
 * back in memory. Mutable bitmaps that the LruCache evicts are held through soft references in a
 * synchronized set, and getReusableBitmap hands one out and removes it from the set.
 */
package ph.privivex.nce.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A two-level bitmap cache: a memory LRU cache sized to part of the heap, and a folder of PNG
 * files in the app's cache. Bitmaps dropped from memory are kept softly for reuse by decoders.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    /** Where and how much to cache. */
    public static class ImageCacheParams {
        public File diskCacheDir;
        /**
         * In kilobytes, the same unit that sizeOf reports.
         */
        public int memCacheSize;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
            // One eighth of the heap limit, in kilobytes: a 64 MiB limit gives 67108864 / 1024 / 8
            // = 8192 KB.
            memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        }
    }

    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final Set<SoftReference<Bitmap>> reusableBitmaps =
            Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        // LruCache rejects a maximum size of zero or less, hence the floor of 1.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 100x100 bitmap at 4 bytes per pixel (40000 bytes) counts as 39, and anything
                // under 1024 bytes counts as 1, so every entry weighs at least 1.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // evicted is true when the cache trims to size, evictAll included, and false for
                // remove or a replacing put, so only those drops feed the reuse set.
                if (evicted && oldValue.isMutable()) {
                    reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
                }
            }
        };
    }

    public ImageCache(Context context, ImageCacheParams params) {
        this(params);
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    private File diskFile(String key) {
        // Keys with the same hashCode map to the same file.
        return new File(diskCacheDir, String.valueOf(key.hashCode()) + ".png");
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // Memory is updated even when the disk already holds the key; an existing file is left as
        // it is, so the disk keeps the first bitmap written for a key.
        memoryCache.put(key, bitmap);
        File file = diskFile(key);
        if (file.exists()) {
            return;
        }
        if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public Bitmap get(String key) {
        return getBitmapFromMemCache(key);
    }

    /** The bitmap of the key from memory, or else from disk; null when not cached. */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = getBitmapFromMemCache(key);
        return bitmap != null ? bitmap : getBitmapFromDiskCache(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        addBitmapToCache(key, bitmap);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public void removeBitmapFromMemCache(String key) {
        if (key != null) {
            memoryCache.remove(key);
        }
    }

    public void deleteFromCache(String key) {
        remove(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        File file = diskFile(key);
        if (!file.exists()) {
            return null;
        }
        // Decodes at full size with no sampling; a file that fails to decode gives null and stays
        // on disk.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /** A dropped mutable bitmap at least as large as the one the options describe, or null. */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // Holds the set's own lock for the whole walk, because a synchronizedSet does not guard
        // its iterator.
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                if (candidate == null || !candidate.isMutable() || candidate.isRecycled()) {
                    iterator.remove();
                } else if (candidate.getByteCount() >= options.outWidth * options.outHeight * 4) {
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        memoryCache.remove(key);
        File file = diskFile(key);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
        // Deletes the files but not the folder; listFiles gives null when the folder is missing.
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.w(TAG, "cannot delete " + file);
                }
            }
        }
    }

    public void clearMemory() {
        // Disk files stay, and evicted mutable bitmaps still enter the reuse set.
        memoryCache.evictAll();
    }
}
