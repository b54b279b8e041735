/*
 * Loads contact photo thumbnails from the phone book off the main thread and shows them in image
 * views, caching each decoded bitmap in ContactManager.photoCache by contact id. loadPhoto serves
 * a cached bitmap at once; otherwise it tags the view with the contact id and queues readPhoto on
 * a single worker thread. The result is posted back through a main-looper handler and set only if
 * the view still carries that tag. getInstance returns null until obtain has created the loader;
 * stop replaces the worker, and clearCache empties the shared cache.
 */
package ph.privivex.nce.contacts;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Loads the phone book's photo thumbnails of contacts off the main thread into image views,
 * keeping them in ContactManager.photoCache by contact id.
 */
public class ContactPhotoLoader {

    private static final String TAG = ContactPhotoLoader.class.getSimpleName();

    private static ContactPhotoLoader instance;

    /**
     * Bound to the main looper so every view update runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread reads photos one at a time in queue order; not final because stop replaces
     * it.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();

    private ContactPhotoLoader() {
    }

    /** The running loader, or null when none was started. */
    public static synchronized ContactPhotoLoader getInstance() {
        return instance;
    }

    /** The running loader, started on first use. */
    public static synchronized ContactPhotoLoader obtain() {
        if (instance == null) {
            instance = new ContactPhotoLoader();
        }
        return instance;
    }

    /** Shows the contact's photo in the view; the view keeps its image when the contact has none. */
    public final void loadPhoto(final ImageView view, final String contactId) {
        if (view == null || contactId == null) {
            return;
        }
        Bitmap cached = ContactManager.getInstance().photoCache.get(contactId);
        if (cached != null) {
            // The tag is set on a cache hit too, so a load still queued for an earlier contact on
            // this recycled view finds a different tag and leaves the image alone.
            view.setTag(contactId);
            view.setImageBitmap(cached);
            return;
        }
        view.setTag(contactId);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap photo = readPhoto(contactId);
                // A contact without a photo is not cached, so the view keeps its image and the
                // next call for that contact reads the phone book again.
                if (photo == null) {
                    return;
                }
                ContactManager.getInstance().photoCache.put(contactId, photo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops results for views reused meanwhile: a view tagged "12" and then
                        // "34" ignores the photo of 12, since "12".equals("34") is false.
                        if (contactId.equals(view.getTag())) {
                            view.setImageBitmap(photo);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap readPhoto(String contactId) {
        InputStream in = null;
        try {
            // The id must parse as a long; "abc" throws NumberFormatException, a RuntimeException,
            // so the failure is logged and null is returned.
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            in = ContactsContract.Contacts.openContactPhotoInputStream(
                    VoopeeApplication.getAppContext().getContentResolver(), contact);
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "photo of " + contactId, e);
            return null;
        } finally {
            // Runs on every path, including after the return above, so the stream is closed once
            // it was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "closing photo of " + contactId, e);
                }
            }
        }
    }

    /** Stops loading; photos still queued are dropped. */
    public final synchronized void stop() {
        // shutdownNow interrupts the running read and discards queued ones; a fresh executor lets
        // later loadPhoto calls still work.
        worker.shutdownNow();
        worker = Executors.newSingleThreadExecutor();
    }

    public final void clearCache() {
        ContactManager.getInstance().photoCache.evictAll();
    }
}
