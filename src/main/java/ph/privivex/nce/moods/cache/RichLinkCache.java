/*
 * Turns a link into preview data for a card, fetching each page at most once while its result
 * stays cached. load answers at once for an empty url or a cached hit; otherwise fetch runs on a
 * worker thread, and deliver hands the result back through the main-thread handler. fetch reads
 * the start of the page and pulls the fields out of meta tags, the title tag and the canonical
 * link with regular expressions. Every path through load and deliver ends with onRichLinkLoaded,
 * after either onRichLinkResult or onRichLinkError.
 */
package ph.privivex.nce.moods.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rich.link.SourceContent;

/**
 * Fetches the page behind a link once and keeps what a preview card shows: title, description,
 * the address reached after redirects, the canonical address and images.
 */
public class RichLinkCache {

    /**
     * The limit is checked after each read, so the last chunk is written whole and the page can
     * exceed the limit by up to 8191 bytes.
     */
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern META = Pattern.compile("(?is)<meta\\s+[^>]*>");
    /**
     * Group 1 is the attribute name and group 2 its quoted value.
     */
    private static final Pattern ATTR = Pattern.compile("(?is)(property|name|content)\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * This only matches when rel comes before href inside the tag.
     */
    private static final Pattern CANONICAL = Pattern.compile("(?is)<link\\s+[^>]*rel\\s*=\\s*[\"']canonical[\"'][^>]*href\\s*=\\s*[\"']([^\"']*)[\"']");

    private static RichLinkCache instance;

    /**
     * Holds up to 50 urls; a failed fetch stores nothing, so the next load of that url tries
     * again.
     */
    private final LruCache<String, SourceContent> cache = new LruCache<>(50);
    /**
     * At most two pages are fetched at once; further loads wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paused;

    public interface RichlinkLoadingListener {
        void onRichLinkResult(String url, Object data, SourceContent content);

        default void onRichLinkError() {
        }

        default void onRichLinkLoaded() {
        }
    }

    /**
     * A load in progress; cancel() drops its result.
     */
    public static class AsyncString {
        volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new RichLinkCache();
        }
    }

    public static RichLinkCache getInstance() {
        if (instance == null) {
            instance = new RichLinkCache();
        }
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Loads the preview of url and answers listener on the main thread; data travels back as is.
     */
    public AsyncString load(final String url, final Object data, final RichlinkLoadingListener listener) {
        final AsyncString task = new AsyncString();
        // A null or empty url gets error and then loaded, synchronously, without touching the
        // cache.
        if (TextUtils.isEmpty(url)) {
            listener.onRichLinkError();
            listener.onRichLinkLoaded();
            return task;
        }
        SourceContent cached = cache.get(url);
        // A hit is answered on the caller's thread, without the pause check used in deliver.
        if (cached != null) {
            listener.onRichLinkResult(url, data, cached);
            listener.onRichLinkLoaded();
            return task;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SourceContent content = null;
                // Any IOException or RuntimeException leaves content null, which deliver reports
                // as an error.
                try {
                    content = fetch(url);
                    cache.put(url, content);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                deliver(task, url, data, content, listener);
            }
        });
        return task;
    }

    private void deliver(final AsyncString task, final String url, final Object data, final SourceContent content,
                         final RichlinkLoadingListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked before the pause, so cancelling stops the 200 ms
                // re-posting.
                if (task.cancelled) {
                    return;
                }
                // While paused the result is held and checked again every 200 ms.
                if (paused) {
                    mainHandler.postDelayed(this, 200L);
                    return;
                }
                if (content != null) {
                    listener.onRichLinkResult(url, data, content);
                } else {
                    listener.onRichLinkError();
                }
                listener.onRichLinkLoaded();
            }
        });
    }

    static SourceContent fetch(String address) throws IOException {
        String url = address.startsWith("http://") || address.startsWith("https://") ? address : "http://" + address;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String page;
        String finalUrl;
        try {
            InputStream in = connection.getInputStream();
            // Read after getInputStream, so it is the address reached after any redirects.
            finalUrl = connection.getURL().toString();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1 && bytes.size() < MAX_PAGE_BYTES) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the page declares.
            page = bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }

        SourceContent content = new SourceContent();
        content.url = address;
        content.finalUrl = finalUrl;
        // cannonicalUrl starts as the final address; og:url and then the canonical link tag can
        // replace it.
        content.cannonicalUrl = finalUrl;
        List<String> images = new ArrayList<>();
        Matcher meta = META.matcher(page);
        while (meta.find()) {
            String key = null;
            String value = null;
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                // The content attribute gives the value, and the last property or name attribute
                // gives the key.
                if (attr.group(1).equalsIgnoreCase("content")) {
                    value = attr.group(2);
                } else {
                    key = attr.group(2).toLowerCase();
                }
            }
            if (key == null || value == null) {
                continue;
            }
            // HTML entities in the value are decoded.
            value = Html.fromHtml(value).toString();
            // A later og:title or twitter:title overwrites an earlier one, the first description
            // is kept, and images are added in page order with duplicates kept.
            if (key.equals("og:title") || key.equals("twitter:title")) {
                content.title = value;
            } else if ((key.equals("og:description") || key.equals("description")) && TextUtils.isEmpty(content.description)) {
                content.description = value;
            } else if (key.equals("og:image") || key.equals("twitter:image")) {
                images.add(value);
            } else if (key.equals("og:url")) {
                content.cannonicalUrl = value;
            }
        }
        // The title tag is used only when no meta tag gave a title, and only that fallback is
        // trimmed.
        if (TextUtils.isEmpty(content.title)) {
            Matcher title = TITLE.matcher(page);
            if (title.find()) {
                content.title = Html.fromHtml(title.group(1)).toString().trim();
            }
        }
        // A canonical link tag overrides og:url wherever either appears in the page.
        Matcher canonical = CANONICAL.matcher(page);
        if (canonical.find()) {
            content.cannonicalUrl = canonical.group(1);
        }
        content.images = images;
        return content;
    }
}
