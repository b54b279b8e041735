package ph.privivex.nce.moods.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ph.privivex.nce.messages.emoticons.EmoticonParser;

/**
 * Prepares post, comment and group texts for display off the main thread and keeps the results.
 * A text made only of emojis is shown larger. Results are handed back on the main thread; while
 * the list scrolls or the screen is paused they wait until it stops.
 */
public class EmojiCache {

    private static final float EMOJI_ONLY_SCALE = 1.5f;

    private static EmojiCache instance;

    private final LruCache<String, CharSequence> cache = new LruCache<>(200);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean scrolling;
    private boolean paused;
    private boolean cancelled;
    private boolean forceReload;

    public interface EmojiLoadingListener {
        void onEmojisLoaded(CharSequence text);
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
            instance = new EmojiCache();
        }
    }

    public static EmojiCache getInstance() {
        if (instance == null) {
            instance = new EmojiCache();
        }
        return instance;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * Prepares text and hands it to listener. flags and owner are the caller's row state; they are
     * not read here.
     */
    public AsyncString loadEmojis(final CharSequence text, Object flags, Object owner, final EmojiLoadingListener listener) {
        final AsyncString task = new AsyncString();
        if (text == null || listener == null) {
            return task;
        }
        final String key = text.toString();
        CharSequence cached = forceReload ? null : cache.get(key);
        if (cached != null) {
            listener.onEmojisLoaded(cached);
            return task;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final CharSequence prepared = prepare(key);
                cache.put(key, prepared);
                deliver(task, prepared, listener);
            }
        });
        return task;
    }

    /**
     * Prepares text and sets it into target, unless target was given another text meanwhile.
     */
    public AsyncString loadEmojiText(final String text, Object holder, int position, final TextView target) {
        if (text == null || target == null) {
            return new AsyncString();
        }
        target.setTag(text);
        return loadEmojis(text, holder, position, new EmojiLoadingListener() {
            @Override
            public void onEmojisLoaded(CharSequence prepared) {
                if (text.equals(target.getTag())) {
                    target.setText(prepared);
                }
            }
        });
    }

    private void deliver(final AsyncString task, final CharSequence prepared, final EmojiLoadingListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task.cancelled || cancelled) {
                    return;
                }
                if (scrolling || paused) {
                    mainHandler.postDelayed(this, 100L);
                    return;
                }
                listener.onEmojisLoaded(prepared);
            }
        });
    }

    static CharSequence prepare(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (text.length() > 0 && EmoticonParser.countEmojis(text) > 0) {
            builder.setSpan(new RelativeSizeSpan(EMOJI_ONLY_SCALE), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
