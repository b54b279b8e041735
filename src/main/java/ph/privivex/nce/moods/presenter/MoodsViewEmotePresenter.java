/*
 * Fetches who gave which emote to a post and splits the list by emote type for the view. On a 200
 * reply the view gets the whole list followed by one filtered list for each type code "1" to "5",
 * in that order. Being offline, a network error or any other status shows the error instead.
 */
package ph.privivex.nce.moods.presenter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsViewEmoteContract;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsViewEmoteList;
import ph.privivex.nce.moods.service.MoodsServiceImpl;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads who gave which emote to a post: all of them, then one list per emote (1 heart, 2 smile,
 * 3 laugh, 4 sad, 5 wow).
 */
public class MoodsViewEmotePresenter {

    @Inject
    public MoodsServiceImpl moodsService;
    final MoodsViewEmoteContract.View view;

    public MoodsViewEmotePresenter(MoodsViewEmoteContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    public final Subscription loadEmotes(String postId) {
        // When offline no request is made and the same error view is shown as for a failed load.
        if (!moodsService.canSend()) {
            view.showError();
            return null;
        }
        return moodsService.moodsApi.getEmotes(moodsService.authToken, postId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsEmoteResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.showError();
                    }

                    @Override
                    public void onNext(MoodsEmoteResponse response) {
                        // A non-200 status stops here, so showEmoteLists only ever gets data from
                        // a successful reply.
                        if (response.getStatus() != 200) {
                            view.showError();
                            return;
                        }
                        // A null emote list becomes an empty one, so ofType can loop over it and
                        // the view gets six empty lists instead of null.
                        List<MoodsViewEmoteList> all = response.getEmotes() != null
                                ? response.getEmotes() : new ArrayList<MoodsViewEmoteList>();
                        view.showEmoteLists(all, ofType(all, "1"), ofType(all, "2"), ofType(all, "3"),
                                ofType(all, "4"), ofType(all, "5"));
                    }
                });
    }

    /**
     * Builds a new list of the entries whose type equals type, keeping their order. type.equals
     * skips entries with a null type. For example, entries typed "1", "3", "1" and type "1" give
     * the first and third entries. Entries with a code outside "1" to "5" appear only in the whole
     * list.
     */
    static List<MoodsViewEmoteList> ofType(List<MoodsViewEmoteList> all, String type) {
        List<MoodsViewEmoteList> list = new ArrayList<>();
        for (MoodsViewEmoteList emote : all) {
            if (type.equals(emote.getEmoteType())) {
                list.add(emote);
            }
        }
        return list;
    }
}
