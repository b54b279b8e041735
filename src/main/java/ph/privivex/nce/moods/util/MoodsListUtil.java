/*
 * List helpers for a post's media. Each one returns a new list and treats a null list as empty.
 * copyMediaList builds new model objects, while the two filters keep the original objects.
 */
package ph.privivex.nce.moods.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.moods.model.MoodsMediaModel;

public class MoodsListUtil {

    public static List<MoodsMediaModel> copyMediaList(List<MoodsMediaModel> mediaList) {
        List<MoodsMediaModel> copy = new ArrayList<>();
        if (mediaList != null) {
            for (MoodsMediaModel media : mediaList) {
                // Copies just fid, ct, tfid, zw and zh into the new model.
                MoodsMediaModel mediaCopy = new MoodsMediaModel(media.getFid(), media.getCt());
                mediaCopy.setTfid(media.getTfid());
                mediaCopy.setZw(media.getZw());
                mediaCopy.setZh(media.getZh());
                copy.add(mediaCopy);
            }
        }
        return copy;
    }

    /**
     * The media that are still on the phone, i.e. not yet stored under a server file id.
     */
    public static List<MoodsMediaModel> getNewMediaModels(List<MoodsMediaModel> mediaList) {
        List<MoodsMediaModel> newMedia = new ArrayList<>();
        if (mediaList != null) {
            for (MoodsMediaModel media : mediaList) {
                if (isLocal(media.getFid()) || (TextUtils.isEmpty(media.getFid()) && isLocal(media.getTfid()))) {
                    newMedia.add(media);
                }
            }
        }
        return newMedia;
    }

    /**
     * A sticker or an audio clip stands alone in a post, so they leave when other media are added.
     */
    public static List<MoodsMediaModel> removeStickersAndAudio(List<MoodsMediaModel> mediaList) {
        List<MoodsMediaModel> kept = new ArrayList<>();
        if (mediaList != null) {
            for (MoodsMediaModel media : mediaList) {
                String ct = media.getCt();
                // A null content type is kept; "audio/mp4" and any type containing "sticker" are
                // dropped.
                if (ct == null || (!ct.contains("sticker") && !ct.contains("audio"))) {
                    kept.add(media);
                }
            }
        }
        return kept;
    }

    private static boolean isLocal(String fid) {
        return !TextUtils.isEmpty(fid) && (fid.startsWith("/") || fid.startsWith("file:") || fid.startsWith("content:"));
    }
}
