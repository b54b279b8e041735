/*
 * Presenter for a posts list that reads either the news feed or one group's feed, chosen by
 * groupId, in pages of PAGE_SIZE. loadFeed, the polling in subscribeToFeed and subscribeToUploads
 * each pass raw pages to showNewsFeed; subscribeToUploads first shows the locally stored pending
 * rows. mergeNewsFeed folds a page into a given shown list, and handlePostEvent finds an event's
 * post in that list. Both share deletedIds: handlePostEvent fills it and merge leaves those ids
 * out.
 */
package ph.privivex.nce.moods.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.contract.MoodsNewsFeedContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.database.MoodsTable;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsNewsFeedResponse;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.utils.Common;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads the news feed, or the wall of one group when groupId is set, page by page from the newest
 * post; keeps the pending uploads shown above it.
 */
public class MoodsNewsFeedPresenter {

    static final String tag = MoodsNewsFeedPresenter.class.getSimpleName();
    static final int PAGE_SIZE = 10;
    /**
     * The polling period; Observable.interval also waits this long before its first tick.
     */
    static final long REFRESH_SECONDS = 60L;

    @Inject
    public MoodsServiceImpl moodsService;
    public final MoodsNewsFeedContract.View view;
    /**
     * Null or empty selects the news-feed endpoint, and any other value selects that group's feed.
     * It is read at every request, so a change applies to the next load or poll.
     */
    public String groupId;
    /** The posts this view was told are deleted. */
    final Set<String> deletedIds = new HashSet<>();

    public MoodsNewsFeedPresenter(MoodsNewsFeedContract.View view) {
        this.view = view;
        VoopeeApplication.getInstance().moodsComponent.inject(this);
    }

    /**
     * The single place that picks the endpoint. A null lastFeed is sent as the empty string, which
     * asks for the newest page.
     */
    Observable<MoodsNewsFeedResponse> feedPage(String lastFeed) {
        String last = lastFeed != null ? lastFeed : "";
        return TextUtils.isEmpty(groupId)
                ? moodsService.moodsApi.getNewsFeed(moodsService.authToken, last, PAGE_SIZE)
                : moodsService.moodsApi.getGroupFeed(moodsService.authToken, groupId, last, PAGE_SIZE);
    }

    /**
     * Loads the page after lastFeed, or the newest page for "".
     */
    public final Subscription loadFeed(String lastFeed) {
        // With canSend false, the view gets showError at once and null is returned, so callers
        // must null-check; subscribeToUploads does.
        if (!moodsService.canSend()) {
            view.showError();
            return null;
        }
        return feedPage(lastFeed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MoodsNewsFeedResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.showError();
                    }

                    @Override
                    public void onNext(MoodsNewsFeedResponse response) {
                        view.showNewsFeed(response);
                    }
                });
    }

    /**
     * Looks for new posts every minute while the feed is shown.
     */
    public final void subscribeToFeed() {
        // interval emits its first tick only after a full period, so the first poll happens 60
        // seconds after subscribing, not at once.
        Subscription subscription = Observable.interval(REFRESH_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long tick) {
                        // Ticks while canSend is false are dropped, so no request goes out until a
                        // later tick.
                        return moodsService.canSend();
                    }
                })
                .concatMap(new Func1<Long, Observable<MoodsNewsFeedResponse>>() {
                    @Override
                    public Observable<MoodsNewsFeedResponse> call(Long tick) {
                        // A failed poll becomes an empty stream, so one error does not end the
                        // interval. concatMap starts each request only after the previous one
                        // finishes, so polls never overlap.
                        return feedPage("").onErrorResumeNext(Observable.<MoodsNewsFeedResponse>empty());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MoodsNewsFeedResponse>() {
                    @Override
                    public void call(MoodsNewsFeedResponse response) {
                        view.showNewsFeed(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
        // The view owns this subscription and must unsubscribe it to stop polling; the presenter
        // keeps no reference.
        view.setFeedSubscription(subscription);
    }

    /**
     * Shows the posts still being uploaded to wallId ("" for the news feed), then loads the newest
     * page, which holds the posts whose upload has ended. The page's load is kept in the returned
     * subscription, so the view that ends it (when its views are destroyed) gets no answer after.
     */
    public final Subscription subscribeToUploads(String wallId) {
        // One composite holds the database stream and every page load it starts, so a single
        // unsubscribe cancels them all.
        final CompositeSubscription subscriptions = new CompositeSubscription();
        subscriptions.add(MoodsDatabaseVariable.getPosts(Common.getInstance().getMyNumber(), wallId != null ? wallId : "")
                .map(new Func1<List<MoodsTable>, List<MoodsContentModel>>() {
                    @Override
                    public List<MoodsContentModel> call(List<MoodsTable> rows) {
                        return toContents(rows);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MoodsContentModel>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<MoodsContentModel> uploads) {
                        // Every emission of the database stream replaces the upload list, then
                        // starts another newest-page load.
                        view.setUploadList(uploads);
                        Subscription page = loadFeed("");
                        // A null from loadFeed means showError was already called; otherwise the
                        // page load joins the composite, so the same unsubscribe cancels it.
                        if (page != null) subscriptions.add(page);
                    }
                }));
        return subscriptions;
    }

    /**
     * Rebuilds content models from stored rows, copying the plain columns and parsing the two JSON
     * columns; a null row list gives an empty list.
     */
    static List<MoodsContentModel> toContents(List<MoodsTable> rows) {
        List<MoodsContentModel> contents = new ArrayList<>();
        if (rows == null) {
            return contents;
        }
        Gson gson = new Gson();
        for (MoodsTable row : rows) {
            MoodsBodyModel body = new MoodsBodyModel();
            body.setId(row.getId());
            body.setTxt(row.getTxt());
            body.setGroupId(row.getGroupId());
            body.setPostId(row.getPostId());
            body.setStatus(row.getStatus());
            if (!TextUtils.isEmpty(row.getMedia())) {
                // The TypeToken carries the generic element type that a plain List class would
                // lose, so Gson builds MoodsMediaModel items instead of maps.
                List<MoodsMediaModel> media = gson.fromJson(row.getMedia(), new TypeToken<List<MoodsMediaModel>>() {
                }.getType());
                body.setMoodsMediaModel(media);
            }
            if (!TextUtils.isEmpty(row.getContent())) {
                body.setMoodsSourceContentModel(gson.fromJson(row.getContent(), MoodsSourceContentModel.class));
            }
            MoodsContentModel content = new MoodsContentModel();
            content.setBody(body);
            contents.add(content);
        }
        return contents;
    }

    /**
     * Merges a page into the shown posts, newest first, and shows the result. A newest page puts
     * its new posts on top and replaces the ones shown; a shown post it lacks keeps its place (a
     * removal's post event takes it out) and a deleted one stays out; an older page goes below.
     */
    public final Subscription mergeNewsFeed(final MoodsNewsFeedResponse response, final List<MoodsActivityModel> feeds,
                                            final String lastFeed, final String latestFeed) {
        return Observable.just(response)
                // merged where it is shown, so a removal made meanwhile stays made
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<MoodsNewsFeedResponse, Object[]>() {
                    @Override
                    public Object[] call(MoodsNewsFeedResponse page) {
                        // feeds is copied when this runs on the main thread, not at the call, so
                        // merge sees the list as it is then and never changes the caller's list.
                        return merge(page, new ArrayList<>(feeds), lastFeed, deletedIds);
                    }
                })
                .subscribe(new Action1<Object[]>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void call(Object[] merged) {
                        // merged[1] says whether posts were added, and merged[2] is the count
                        // whose meaning follows that flag; the markers come straight from the
                        // response.
                        view.showUpdatedNewsFeed((List<MoodsActivityModel>) merged[0], response.getFirstFeed(),
                                response.getLastFeed(), (Boolean) merged[1], (Integer) merged[2]);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        view.showError();
                    }
                });
    }

    /**
     * Returns the merged list, whether posts were added, and how many.
     */
    static Object[] merge(MoodsNewsFeedResponse page, List<MoodsActivityModel> shown, String lastFeed, Set<String> deletedIds) {
        // A page with no list here makes the loops throw NullPointerException, which mergeNewsFeed
        // turns into showError.
        List<MoodsActivityModel> received = page.getMoodsActivityModel();
        Set<String> shownIds = new HashSet<>();
        for (MoodsActivityModel model : shown) {
            shownIds.add(postId(model));
        }
        // A page counts as older only when both markers are set and the page's first marker is
        // numerically below lastFeed. With lastFeed "120", a firstFeed of "110" is older and "130"
        // is not; a non-numeric firstFeed parses as 0 and so counts as older.
        boolean olderPage = !TextUtils.isEmpty(lastFeed) && !TextUtils.isEmpty(page.getFirstFeed())
                && toInt(page.getFirstFeed()) < toInt(lastFeed);
        List<MoodsActivityModel> merged = new ArrayList<>();
        int added = 0;
        // Older pages go after all shown posts, in page order, skipping shown and deleted ids; the
        // flag is TRUE even when nothing was added.
        if (olderPage) {
            merged.addAll(shown);
            for (MoodsActivityModel model : received) {
                if (!shownIds.contains(postId(model)) && !deletedIds.contains(postId(model))) {
                    merged.add(model);
                    added++;
                }
            }
            return new Object[]{merged, Boolean.TRUE, added};
        }
        // Otherwise the page leads: its posts, minus deleted ids, come first in page order, and
        // added counts those not already shown.
        Set<String> receivedIds = new HashSet<>();
        for (MoodsActivityModel model : received) {
            // a page made before a delete still holds the post
            if (deletedIds.contains(postId(model))) continue;
            receivedIds.add(postId(model));
            if (!shownIds.contains(postId(model))) {
                added++;
            }
            merged.add(model);
        }
        // Each shown post missing from the page is reinserted before the first merged post whose
        // numeric id is not greater. With merged ids 30, 25, 20, a shown post 22 lands between 25
        // and 20.
        for (MoodsActivityModel model : shown) {
            if (!receivedIds.contains(postId(model))) {
                int at = 0;
                while (at < merged.size() && toInt(postId(merged.get(at))) > toInt(postId(model))) at++;
                merged.add(at, model);
            }
        }
        // The third value is the number of new posts when there are any, else the whole merged
        // size: 2 new posts give TRUE and 2, while none among 12 gives FALSE and 12.
        return added > 0 ? new Object[]{merged, Boolean.TRUE, added} : new Object[]{merged, Boolean.FALSE, merged.size()};
    }

    static String postId(MoodsActivityModel model) {
        return model != null && model.getPost() != null ? model.getPost().getId() : null;
    }

    /**
     * Null, non-numeric and out-of-int-range ids all become 0, so in the reinsertion step they
     * fall after every positive id.
     */
    static int toInt(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Finds the post of a post event in the shown posts and hands the view the result to apply.
     */
    public final Subscription handlePostEvent(final MoodsPostEvent event, final List<MoodsActivityModel> feeds) {
        // The sticky copy is removed first, so EventBus does not hand this event again to a later
        // sticky subscriber.
        EventBus.getDefault().removeStickyEvent(event);
        return Observable.just(event)
                .map(new Func1<MoodsPostEvent, MoodsPostEventResultModel>() {
                    @Override
                    public MoodsPostEventResultModel call(MoodsPostEvent postEvent) {
                        String id = postEvent.postId;
                        if (TextUtils.isEmpty(id)) {
                            // Without an explicit postId, the id comes from the new model, or from
                            // the old one when the new model is null.
                            id = postId(postEvent.moodsActivityModel != null ? postEvent.moodsActivityModel : postEvent.oldMoodsActivityModel);
                        }
                        // State 2 records the id in deletedIds, so later merges leave that post
                        // out of received pages; a null id is recorded as null.
                        if (postEvent.state == 2) deletedIds.add(id);
                        int index = -1;
                        // The first match by id wins; index stays -1 when feeds is null, the id is
                        // null or no shown post has that id.
                        for (int i = 0; feeds != null && i < feeds.size(); i++) {
                            if (id != null && id.equals(postId(feeds.get(i)))) {
                                index = i;
                                break;
                            }
                        }
                        return new MoodsPostEventResultModel(index, postEvent.moodsActivityModel);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MoodsPostEventResultModel>() {
                    @Override
                    public void call(MoodsPostEventResultModel result) {
                        view.onPostEventResult(event.state, result);
                    }
                });
    }
}
