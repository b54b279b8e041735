/*
 * Merges a fetched page of notifications into the list already on screen and hands the result to
 * the subscriber once, sorted newest first. It starts from a copy of the shown list for pages
 * after the first, and from nothing otherwise. It indexes that copy by notification id, then goes
 * through the received entries in order: an entry whose id is already present replaces the old one
 * in its slot, and any other entry is appended. The list is then sorted by creation time,
 * descending, and emitted, followed by completion.
 */
package ph.privivex.nce.moods.presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;

import rx.Observable;
import rx.Subscriber;

/**
 * Merges a page of notifications into the shown ones: page 1 replaces them, newer entries of the
 * same notification replace the older, and the list stays newest first.
 */
public class MoodsNotificationMergeOnSubscribe implements Observable.OnSubscribe<List<MoodsNotificationInfoModel>> {

    final MoodsNotificationPresenter presenter;
    final List<MoodsNotificationInfoModel> shown;
    final int loadedPage;
    final int currentPage;
    final List<MoodsNotificationInfoModel> received;

    public MoodsNotificationMergeOnSubscribe(MoodsNotificationPresenter presenter, List<MoodsNotificationInfoModel> shown,
                                             int loadedPage, int currentPage, List<MoodsNotificationInfoModel> received) {
        this.presenter = presenter;
        this.shown = shown;
        this.loadedPage = loadedPage;
        this.currentPage = currentPage;
        this.received = received;
    }

    @Override
    public void call(Subscriber<? super List<MoodsNotificationInfoModel>> subscriber) {
        Map<String, MoodsNotificationInfoModel> byId = new HashMap<>();
        List<MoodsNotificationInfoModel> merged = new ArrayList<>();
        // Page 1, or a null shown list, starts from an empty list, so the first page replaces what
        // was shown instead of adding to it. For example, currentPage 1 with 20 shown and 10
        // received gives a list of just the 10.
        if (currentPage > 1 && shown != null) {
            // The copy is taken while holding the lock of the shown list, so code that
            // synchronizes on the same list cannot change it halfway through the copy.
            synchronized (shown) {
                merged.addAll(shown);
            }
        }
        for (int i = 0; i < merged.size(); i++) {
            byId.put(merged.get(i).getNotifId(), merged.get(i));
        }
        for (MoodsNotificationInfoModel notification : received) {
            MoodsNotificationInfoModel old = byId.get(notification.getNotifId());
            if (old != null) {
                // indexOf finds the slot of the stored entry, and the newer entry is written
                // there. Example: merged [A1, B1] with received [A2, C1] becomes [A2, B1, C1]
                // before sorting.
                merged.set(merged.indexOf(old), notification);
            } else {
                merged.add(notification);
            }
            // The map is updated after each entry. A second entry with the same id in the same
            // page then finds and replaces this one instead of being appended.
            byId.put(notification.getNotifId(), notification);
        }
        Collections.sort(merged, new Comparator<MoodsNotificationInfoModel>() {
            @Override
            public int compare(MoodsNotificationInfoModel a, MoodsNotificationInfoModel b) {
                // Comparing b to a sorts by createdTs in descending order, so an entry at 300
                // comes before one at 100. Collections.sort is stable, so entries with equal times
                // keep their merged order.
                return Long.compare(b.getCreatedTs(), a.getCreatedTs());
            }
        });
        subscriber.onNext(merged);
        subscriber.onCompleted();
    }
}
