package ph.privivex.nce.bitmapfun.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ph.privivex.nce.background.presence.ContactInfo;

/**
 * Fetches images for the ImageWorker: web addresses are downloaded into this fetcher's cache
 * folder, content URIs (contact photos included) are read through the content resolver and
 * anything else is a file path. Images are decoded down to the fetcher's size. Cached bitmaps are
 * also reachable by key (usually the file name).
 */
public class ImageFetcher extends ImageResizer {

    private static final String TAG = "ImageFetcher";

    private final Context context;
    private final File downloadDir;

    public ImageFetcher(Context context, int imageSize, String cacheName) {
        super(context, imageSize);
        this.context = context.getApplicationContext();
        // Downloads go to a separate folder, cacheName plus "_http", apart from ImageCache's PNG
        // folder.
        this.downloadDir = ImageCache.getDiskCacheDir(context, cacheName + "_http");
    }

    // ---- work control under the names the screens use ----

    public void setPaused(boolean paused) {
        // setPaused, setScrolling and setFetchingEnabled all drive the same pause flag, so the
        // latest call of any of them wins; setFetchingEnabled(false) pauses.
        setPauseWork(paused);
    }

    public void setScrolling(boolean scrolling) {
        setPauseWork(scrolling);
    }

    public void setFetchingEnabled(boolean enabled) {
        setPauseWork(!enabled);
    }

    public void setFadeIn(boolean fadeIn) {
        setImageFadeIn(fadeIn);
    }

    public void setFadeInBitmap(boolean fadeIn) {
        setImageFadeIn(fadeIn);
    }

    // ---- loading into views ----

    /** With showPlaceholder the loading image shows until the image arrives. */
    public void loadImage(String data, ImageView imageView, boolean showPlaceholder) {
        // The placeholder flag belongs to the whole worker and stays set for every later load, not
        // only this one.
        setPlaceholderEnabled(showPlaceholder);
        loadImage(data, imageView);
    }

    /** With thumbnail the image is decoded at half the fetcher's size. */
    public void loadImage(String data, ImageView imageView, boolean showPlaceholder, boolean thumbnail) {
        setPlaceholderEnabled(showPlaceholder);
        // Thumbnail's toString appends "#thumb", so with keyOf as String.valueOf the thumbnail and
        // the full image of the same data get separate cache keys.
        loadImage(thumbnail ? new Thumbnail(data) : data, imageView);
    }

    public void displayImage(String data, ImageView imageView, boolean showPlaceholder) {
        loadImage(data, imageView, showPlaceholder);
    }

    /** The photo of a phone contact, by its contact id. */
    public void displayAvatar(ContactInfo contact, ImageView imageView, boolean showPlaceholder) {
        String contactId = contact == null ? null : String.valueOf(contact.getContactId());
        if (TextUtils.isEmpty(contactId) || !TextUtils.isDigitsOnly(contactId)) {
            return;
        }
        loadImage(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)).toString(),
                imageView, showPlaceholder);
    }

    /** A sticker drawn from the app's resources, by its resource id. */
    public void loadSticker(String resId, ImageView imageView, boolean showPlaceholder) {
        // decode parses the text after "res:" as an int resource id; text that is not a number
        // makes it return null.
        loadImage("res:" + resId, imageView, showPlaceholder);
    }

    // ---- direct cache access ----

    public Bitmap getBitmapFromMemCache(String key) {
        return imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
    }

    /** The cached bitmap of the key, from memory or disk; null when not cached. */
    public Bitmap getBitmap(String key) {
        // The same memory-then-disk lookup as ImageCache.getBitmap, with a guard for a fetcher
        // that has no cache.
        if (imageCache == null || key == null) {
            return null;
        }
        Bitmap bitmap = imageCache.getBitmapFromMemCache(key);
        return bitmap != null ? bitmap : imageCache.getBitmapFromDiskCache(key);
    }

    public Bitmap getCachedBitmap(String key) {
        return getBitmap(key);
    }

    /** The bitmap of the data, from the cache or decoded now (on the calling thread) and cached. */
    public Bitmap loadBitmap(String data) {
        // Keyed by keyOf(data), the same key loadImage uses, so both paths share cache entries.
        Bitmap bitmap = getBitmap(keyOf(data));
        if (bitmap == null) {
            // Runs on the caller's thread: a download started on the main thread throws
            // NetworkOnMainThreadException, which decode catches, so the result is null.
            bitmap = processBitmap(data);
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToCache(keyOf(data), bitmap);
            }
        }
        return bitmap;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (imageCache != null) {
            imageCache.addBitmapToMemoryCache(key, bitmap);
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (imageCache != null) {
            imageCache.addBitmapToCache(key, bitmap);
        }
    }

    public void remove(String key) {
        if (imageCache != null) {
            imageCache.remove(key);
        }
    }

    /** Decodes a picture file and caches it under its file name, ready for the thread view. */
    public void cachePreview(String path, boolean hasSubject, ImageView imageView) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The key is the last path part: "/sdcard/Pictures/a.jpg" gives "a.jpg", so files of the
        // same name in different folders share one entry.
        String key = new File(path).getName();
        if (imageView != null) {
            // With a view, the load goes through loadImage, which keys by keyOf(path) rather than
            // by the file name.
            loadImage(path, imageView);
        } else if (getBitmap(key) == null) {
            // Without a view, decoding runs on the calling thread, and only when the name is not
            // cached yet.
            Bitmap bitmap = processBitmap(path);
            if (bitmap != null) {
                putBitmap(key, bitmap);
            }
        }
    }

    /** Makes sure the picture of the file name is in the cache. */
    public void fetchFile(String path) {
        cachePreview(path, false, null);
    }

    // ---- decoding ----

    private static final class Thumbnail {
        final String data;

        Thumbnail(String data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return data + "#thumb";
        }
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        if (data instanceof Thumbnail) {
            // Half the size, with a floor of 1, so an imageSize of 1 stays 1.
            return decode(((Thumbnail) data).data, Math.max(1, imageSize / 2));
        }
        return decode(String.valueOf(data), imageSize);
    }

    private Bitmap decode(String data, int size) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            if (data.startsWith("res:")) {
                // Resource images are decoded whole; size is not applied.
                return BitmapFactory.decodeResource(resources, Integer.parseInt(data.substring(4)));
            }
            if (data.startsWith("http://") || data.startsWith("https://")) {
                File file = download(data);
                return file == null ? null : decodeFile(file.getAbsolutePath(), size);
            }
            if (data.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
                return decodeContent(Uri.parse(data), size);
            }
            return decodeFile(data, size);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot decode " + data, e);
            return null;
        }
    }

    private Bitmap decodeFile(String path, int size) {
        if (!new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private Bitmap decodeContent(Uri uri, int size) {
        InputStream in = null;
        try {
            // Matches exactly two path segments with "contacts" first, such as contacts/42; any
            // other content URI goes to openInputStream.
            if (ContactsContract.AUTHORITY.equals(uri.getAuthority())
                    && uri.getPathSegments().size() == 2 && "contacts".equals(uri.getPathSegments().get(0))) {
                in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
            } else {
                in = context.getContentResolver().openInputStream(uri);
            }
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Scales only when the longer side is more than twice size: with size 100 a 300x150
            // photo becomes 100x50 (ratio 1/3), while 180x90 is kept as it is.
            if (bitmap != null && size > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > size * 2) {
                float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
                        Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
            }
            return bitmap;
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    private static int sampleSize(BitmapFactory.Options options, int size) {
        int sample = 1;
        // A size of zero or less means no sampling.
        if (size <= 0) {
            return sample;
        }
        // Doubles while both sides still reach size at the next step: 1000x800 with size 200 goes
        // to 2, then 4 (250x200), and stops before 8 because 1000/8 = 125 < 200.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    private File download(String address) {
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            return null;
        }
        // Named by the address hashCode with no extension. An existing non-empty file is reused
        // without contacting the server.
        File file = new File(downloadDir, String.valueOf(address.hashCode()));
        if (file.exists() && file.length() > 0) {
            return file;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 gives null and writes no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "cannot download " + address, e);
            // Removes a partly written file so that the non-empty check above won't reuse it
            // later.
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
