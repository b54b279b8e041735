/*
 * Maps sticker text to built-in Sticker constants, turns message text that matches a sticker into
 * an image span, loads remote sticker images and decides whether a text denotes a sticker. The
 * single instance only holds the application context for drawable lookups. The text map and group
 * lists are static and are filled by cacheStickers on a background thread. initInstance must run
 * before cacheStickers, because the caching thread locks on the instance. Until that thread has
 * run, the getters return null and toStickerSpan has no map to read. isSticker tries the in-memory
 * map first, then the enum values, then the local sticker store.
 */
package ph.privivex.nce.messages.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.sip.SettingsProvider;

public class StickerParser {

    private final Context context;

    /**
     * Keyed by both text and alt text, so one sticker can appear under two keys; a later sticker
     * with the same key replaces the earlier one.
     */
    private static ConcurrentHashMap<String, Sticker> stickersByText;
    private static List<Sticker> allStickers;
    private static List<Sticker> stickojiStickers;
    private static List<Sticker> pigsaStickers;
    private static List<Sticker> chaiStickers;

    private static StickerParser instance;

    private StickerParser() {
        this.context = VoopeeApplication.getAppContext();
    }

    /**
     * Null until initInstance has been called.
     */
    public static StickerParser getInstance() {
        return instance;
    }

    public static List<Sticker> getPigsaStickers() {
        return pigsaStickers;
    }

    public static List<Sticker> getChaiStickers() {
        return chaiStickers;
    }

    /**
     * Builds a new list on every call from the option stickers of the group, in enum order,
     * without reading the cached lists.
     */
    public static List<Sticker> getStickersInGroup(StickerGroup stickerGroup) {
        List<Sticker> list = Collections.synchronizedList(new ArrayList<Sticker>());
        Sticker[] stickers = Sticker.values();
        int count = stickers.length;
        for (int i = 0; i < count; i++) {
            Sticker sticker = stickers[i];
            if ((sticker.isOption()) && (sticker.getGroup() == stickerGroup)) {
                list.add(sticker);
            }
        }
        return list;
    }

    /**
     * Creates the instance on the first call; later calls keep it.
     */
    public static void initInstance() {
        if (instance == null) {
            instance = new StickerParser();
        }
    }

    /**
     * The synchronized modifier covers only starting the thread, so this returns before caching is
     * done. Each run assigns fresh collections, so calling it again rebuilds the lists instead of
     * appending to them.
     */
    public static synchronized void cacheStickers() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                    stickersByText = new ConcurrentHashMap<>();
                    allStickers = Collections.synchronizedList(new ArrayList<Sticker>());
                    stickojiStickers = Collections.synchronizedList(new ArrayList<Sticker>());
                    pigsaStickers = Collections.synchronizedList(new ArrayList<Sticker>());
                    chaiStickers = Collections.synchronizedList(new ArrayList<Sticker>());
                    // Locking on the instance requires initInstance to have run first, since
                    // locking on null throws.
                    synchronized (StickerParser.getInstance()) {
                        for (Sticker sticker : Sticker.values()) {
                            new StringBuilder("setStickerList... ").append(sticker.name());
                            if (!TextUtils.isEmpty(sticker.getText())) {
                                stickersByText.put(sticker.getText(), sticker);
                            }
                            if (!TextUtils.isEmpty(sticker.getAltText())) {
                                stickersByText.put(sticker.getAltText(), sticker);
                            }
                            if (!allStickers.contains(sticker)) {
                                allStickers.add(sticker);
                            }
                            // Option stickers go into at most one of the three group lists;
                            // stickers of any other group end up only in allStickers.
                            if (sticker.isOption()) {
                                if (sticker.getGroup() == StickerGroup.STICKOJI) {
                                    if (!stickojiStickers.contains(sticker)) {
                                        stickojiStickers.add(sticker);
                                    }
                                } else if (sticker.getGroup() == StickerGroup.CHAI) {
                                    if (!chaiStickers.contains(sticker)) {
                                        chaiStickers.add(sticker);
                                    }
                                } else if ((sticker.getGroup() == StickerGroup.PIGSA) &&
                                        (!pigsaStickers.contains(sticker))) {
                                    pigsaStickers.add(sticker);
                                }
                            }
                        }
                        // Counts down the shared start-up loading steps once, after all stickers
                        // are cached.
                        VoopeeApplication.initialLoadingStep -= 1;
                        new StringBuilder("stickers caching done:: ").append(VoopeeApplication.initialLoadingStep);
                    }
            }
        }).start();
    }

    public static Map<String, Sticker> getStickersByText() {
        return stickersByText;
    }

    public CharSequence toStickerSpan(CharSequence text) {

        // The condition reduces to: text is non-null and not equal to the empty string.
        if ((text != null) && ((!(text != null)) || (!text.equals("")))) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            // On an exact key match, the whole text is covered by one image span drawn at 100 dp
            // square.
            if (stickersByText.get(text) != null) {
                Drawable drawable = this.context.getResources().getDrawable(stickersByText.get(text).getResId());
                drawable.setBounds(0, 0, Utils.dpToPx(100), Utils.dpToPx(100));
                spannableStringBuilder.setSpan(new ImageSpan(drawable), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else{
                // Without an exact match, the enum is scanned in order. The first sticker whose
                // pattern is found anywhere in the text wins, and its span still covers the whole
                // text, not just the matched part.
                try {
                    for (Sticker sticker : Sticker.values()) {
                        // Re-adds each scanned sticker's own keys to the map; the input text
                        // itself is never added.
                        stickersByText.put(sticker.getText(), sticker);
                        stickersByText.put(sticker.getAltText(), sticker);
                        Matcher matcher = sticker.getPattern().matcher(text);
                        if (matcher.find()) {
                            Drawable drawable = this.context.getResources().getDrawable(sticker.getResId());
                            drawable.setBounds(0, 0, Utils.dpToPx(100), Utils.dpToPx(100));
                            spannableStringBuilder.setSpan(new ImageSpan(drawable), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            return spannableStringBuilder;
                        }
                    }
                } catch (Exception e) {
                    // Any exception during the scan is printed, and the plain text is returned.
                    e.printStackTrace();
                }
                // Reached when no pattern matched, leaving the text unchanged.
                return text;
            }
            return spannableStringBuilder;
        }
        return text;
    }

    /**
     * While the URL loads, a spinning progress drawable is shown; a failed load shows the default
     * sticker.
     */
    public static void loadStickerImage(String imageUrl, AppCompatImageView imageViewTarget) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(imageViewTarget.getContext());
        circularProgressDrawable.setColorSchemeColors(Common.getInstance().getProgressColor());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        if (imageUrl != null) {
            GlideApp.with(imageViewTarget.getContext())
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.sticker_default)
                    .placeholder(circularProgressDrawable)
                    .into(imageViewTarget);
        } else {
            // A null URL skips Glide and shows the default sticker directly.
            imageViewTarget.setImageResource(R.drawable.sticker_default);
        }
    }

    // A stored sticker, or a remote sticker URL whose id part is not 4 characters long, counts as an entry.
    public static boolean hasStickerEntry(String text) {
        boolean flag = false;
        StickersEntity stickersEntity = StickersLocalDataSource.Companion.getInstance(VoopeeApplication.getAppContext()).getSticker(text);
        // split treats the prefix as a regular expression. For a text made of the prefix followed
        // by "abcde", split[1] is "abcde", whose 5 characters make it an entry even when nothing
        // is stored. With "abcd", it is an entry only if the store has it.
        String[] split = text.split(SettingsProvider.DFS_URL + "/");
        if (split.length > 1) {
            if (stickersEntity != null || split[1].length() != 4) {
                flag = true;
            }
        } else if (stickersEntity != null) {
            flag = true;
        }
        return flag;
    }

    /** A built-in sticker's text, or a sticker known to {@link #hasStickerEntry}. */
    public static boolean isSticker(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // The map may still be null if caching has not run, so it is checked before use.
        if (stickersByText != null && stickersByText.get(text) != null) {
            return true;
        }
        // Covers the time before the cache exists by comparing against every constant's text and
        // alt text directly.
        for (Sticker sticker : Sticker.values()) {
            if (text.equals(sticker.getText()) || text.equals(sticker.getAltText())) {
                return true;
            }
        }
        return hasStickerEntry(text);
    }

    /**
     * True only when the stickers table holds no rows.
     */
    public static boolean isStickerTableEmpty() {
        return StickersLocalDataSource.Companion.getInstance(VoopeeApplication.getAppContext()).stickersDao.count() == 0;
    }
}
