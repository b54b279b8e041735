/*
 * Shows one followee's mood posts as a paged list and keeps it in step with post changes reported
 * through EventBus. onCreate reads the followee and an optional post model from the intent,
 * injects the presenter and adapter, registers for events and requests the first page. The
 * presenter answers through showWall, which merges new posts into wallPosts on an io thread, then
 * updates page cursors and the adapter on the main thread. Scrolling to the end requests the page
 * after lastWall. Sticky MoodsPostEvents change or drop posts and reload the affected ten-post
 * page through pageCursors.
 */
package ph.privivex.nce.moods.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import ph.privivex.nce.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.adapter.MoodsPostsAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.component.DaggerMoodsUserWallComponent;
import ph.privivex.nce.moods.contract.MoodsUserWallContract;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsPostEventResultModel;
import ph.privivex.nce.moods.model.MoodsUserWallResponse;
import ph.privivex.nce.moods.module.MoodsUserWallModule;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;
import ph.privivex.nce.utils.ThemeUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/*moods user wall post for followee*/
public class MoodsUserWallActivity extends NCEBaseActivity implements Toolbar.OnMenuItemClickListener,
        MoodsUserWallContract.View {

    @Inject
    MoodsUserWallPresenter presenter;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @Inject
    MoodsPostsAdapter postsAdapter;
    LinearLayoutManager layoutManager;

    @BindView(R.id.moods_userwall_recycler)
    RecyclerView moodsUserWallRecycler;

    @BindView(R.id.no_news_feed)
    LinearLayout noNewsFeed;

    /**
     * Holds the latest request made through the presenter; each new load overwrites it, and
     * onDestroy cancels only the one held at that time.
     */
    Subscription subscription;
    private EventBus eventBus;
    /**
     * The model passed in by the launching screen, and a second instance parsed from it; both are
     * sent in the sticky event posted from onDestroy.
     */
    private MoodsActivityModel oldActivityModel;
    private MoodsActivityModel oldActivityModelCopy;

    String initialWall = "0";
    /**
     * Cursor of the next page to request. "0" means no page has arrived yet, and showWall checks
     * for that value to recognise the first response.
     */
    String lastWall = "0";
    /**
     * Synchronized because showWall appends on an io thread while the main thread reads and edits
     * the list; an entry's index divided by ten gives the page it belongs to.
     */
    List<MoodsActivityModel> wallPosts     = Collections.synchronizedList(new ArrayList<MoodsActivityModel>());
    /**
     * True between onStart and onStop, false otherwise.
     */
    public boolean started3;
    /**
     * pageCursors.get(n) is the cursor that loads page n; entry 0 is "0", added when the first
     * page arrives.
     */
    List<String> pageCursors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays empty if the intent has no extras, and is then sent to the presenter as it is.
     */
    String followeeId = "";
    private String userName = "";
    private String userPhoto = "";


    //for moods wall post for followee
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_moods_user_wall);
        ButterKnife.bind(this);
        // Both the list and the empty-state view stay hidden until the first response decides
        // which one to show.
        moodsUserWallRecycler.setVisibility(View.GONE);
        noNewsFeed.setVisibility(View.GONE);

        // Injection must come after ButterKnife.bind because the module is given the bound
        // RecyclerView, which is still null before binding.
        DaggerMoodsUserWallComponent
                .builder()
                .moodsUserWallModule(
                        new MoodsUserWallModule(
                                this, moodsUserWallRecycler)
                )
                .build()
                .inject(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            followeeId = extras.getString("userFollowee");
            userName = extras.getString("userName");
            userPhoto = extras.getString("userPhoto");
            // If the extra is missing, oldActivityModel is null and no copy is made. Otherwise the
            // copy is a separate instance parsed from the model's toString() output, so later
            // changes to one do not show in the other.
            oldActivityModel = new Gson().fromJson(extras.getString("oldMoodsActivityModel"), MoodsActivityModel.class);
            if(oldActivityModel != null) oldActivityModelCopy = new Gson().fromJson(oldActivityModel.toString(),MoodsActivityModel.class);
        }

        eventBus = EventBus.getDefault();
        // EventBus rejects registering the same subscriber twice, hence the check. Registering
        // also delivers any pending sticky MoodsPostEvent to onEvent straight away.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // The first request passes "0" as the cursor.
        subscription = presenter.loadUserWall(lastWall, followeeId);
        mToolbar.setTitle(userName);
        mToolbar.hideOverflowMenu();
        supportInvalidateOptionsMenu();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Items are inflated into the toolbar's own menu, not the one passed in. Both menus are
        // cleared first so repeated menu invalidation does not add the chat item twice.
        menu.clear();
        mToolbar.getMenu().clear();

        getMenuInflater().inflate( R.menu.moods_user_wall_menu, mToolbar.getMenu());

        mToolbar.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only action_chat does anything, but every click is reported as handled.
        switch (item.getItemId()) {
            case R.id.action_chat:
                Intent intent = new Intent(getApplicationContext(), HalfPriceAndroidClientActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // This wall is finished once the chat screen has been started.
                finish();
                break;
        }
        return true;
    }

    public final void loadRecycler(final List<MoodsActivityModel> posts) {
        // A one-column GridLayoutManager is used; it still provides findFirstVisibleItemPosition,
        // which the scroll check below needs. This method runs for the first page and for a 403
        // response, and each call adds one more scroll listener.
        layoutManager = new GridLayoutManager(this, 1);

        moodsUserWallRecycler.setHasFixedSize(false);
        moodsUserWallRecycler.setLayoutManager(layoutManager);
        //clear the recycler pool every page
        moodsUserWallRecycler.getRecycledViewPool().clear();
        // swapAdapter with true recycles the views already shown before the posts are handed to
        // the adapter.
        moodsUserWallRecycler.swapAdapter(postsAdapter, true);
        postsAdapter.setPosts(posts);
        moodsUserWallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The end-of-list check runs on every scroll state change, not on every scrolled
                // pixel. For example, first visible 5, 5 visible and 10 items gives 5 + 5 >= 10,
                // so the page after lastWall is requested. Repeated requests for the same cursor
                // bring back posts that showWall skips because they are already listed.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if(pastVisiblesItems + visibleItemCount >= totalItemCount){
                    subscription = presenter.loadUserWall(lastWall, followeeId);
                }

                // While the list moves, the adapter is flagged as loading and avatar, rich-link
                // and emoji fetching are paused; they all resume when the list goes idle. Nothing
                // changes once the activity is finishing.
                if( !isFinishing() ) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        postsAdapter.isLoading = false;
                        VoopeeApplication.avatarFetcher.setPaused(false);
                        postsAdapter.richLinkCache.setPaused(false);
                        EmojiCache.getInstance().setPaused(false);
                    } else {
                        postsAdapter.isLoading = true;
                        VoopeeApplication.avatarFetcher.setPaused(true);
                        postsAdapter.richLinkCache.setPaused(true);
                        EmojiCache.getInstance().setPaused(true);
                    }
                }
            }
        });
    }

    private void showNoNewsFeed() {
        noNewsFeed.setVisibility(View.VISIBLE);
        moodsUserWallRecycler.setVisibility(View.GONE);
    }

    /**
     * Sticky, so an event posted before this screen registered is still delivered when onCreate
     * registers. State 0 reloads the page holding the old model, states 1 and 3 replace a post in
     * place, and state 2 removes one; each case then reloads the affected page from the server.
     */
    @Subscribe(sticky = true)
    public void onEvent(MoodsPostEvent postEvent) {
        int state = postEvent.state;
        int postPosition = postEvent.postPosition;

        new StringBuilder("onEvent MoodsPostEvent userwall publisher :: ").append(postEvent.publisher);
        new StringBuilder("onEvent MoodsPostEvent userwall state :: ").append(state);
        new StringBuilder("onEvent MoodsPostEvent userwall postPosition:: ").append(postPosition);
        if(postEvent.oldMoodsActivityModel != null) new StringBuilder("onEvent MoodsPostEvent userwall getOldMoodsActivityModel:: ").append(postEvent.oldMoodsActivityModel.toString());
        if(postEvent.moodsActivityModel != null) new StringBuilder("onEvent MoodsPostEvent userwall getMoodsActivityModel:: ").append(postEvent.moodsActivityModel.toString());

        MoodsActivityModel oldActivityModel = postEvent.oldMoodsActivityModel;
        MoodsActivityModel moodsActivityModel = postEvent.moodsActivityModel;

        if(state == 0) {
            // Here the old model is found with equals, not by post id. If it is not in the list,
            // indexOf returns -1, and -1 / 10 is 0 in Java, so the first page is reloaded with
            // "0".
            int currPage = wallPosts.indexOf(oldActivityModel) / 10;
            subscription = presenter.loadUserWall(currPage == 0 ? "0" : pageCursors.get(currPage), followeeId);
        }
        else if ((state == 1 || state == 3) && oldActivityModel != null && moodsActivityModel != null) {
            // Matched by post id, so the new model replaces whichever entry shows the same post.
            // For example, index 23 is page 2, which is reloaded with pageCursors.get(2).
            int x = indexOfPost(moodsActivityModel);
            if (x != -1 ) {
                wallPosts.set(x, moodsActivityModel);
                wallPosts.get(x).setCommentList(moodsActivityModel.getCommentList());
                wallPosts.get(x).setMyEmote(moodsActivityModel.getMyEmote());
                // The recycled view pool is cleared so views recycled before the change are not
                // reused.
                moodsUserWallRecycler.getRecycledViewPool().clear();
                postsAdapter.setPosts(wallPosts);
                int currPage = x / 10;
                subscription = presenter.loadUserWall(currPage == 0 ? "0" : pageCursors.get(currPage), followeeId);
            }
        }
        else if (state == 2 && oldActivityModel != null) {
            int x = indexOfPost(oldActivityModel);
            if (x != -1) {
                // The page is worked out before the removal shifts later entries down by one.
                int currPage = x / 10;
                wallPosts.remove(x);
                moodsUserWallRecycler.getRecycledViewPool().clear();
                postsAdapter.setPosts(wallPosts);

                subscription = presenter.loadUserWall(currPage == 0 ? "0" : pageCursors.get(currPage), followeeId);
            }
        }
    }

    //check for same post
    private int indexOfPost(MoodsActivityModel select) {
        // Linear scan that returns the index of the first entry whose post id equals select's, or
        // -1. Entries with a null post or id are skipped but still counted, and a null select,
        // post or id gives -1. It takes the list's own lock so the scan does not interleave with
        // appends from showWall; the lock is reentrant, so showWall can call this while already
        // holding it.
        int ctr = 0;
        synchronized (wallPosts) {
            for (MoodsActivityModel item :wallPosts) {
                if ( item != null && item.getPost() != null && select != null && select.getPost() != null) {
                    if ( item.getPost().getId() != null && select.getPost().getId() != null ) {
                        if (item.getPost().getId().equals(select.getPost().getId())) {
                            return ctr;
                        }
                    }
                }
                ctr++;
            }
        }
        return -1;
    }

    @Override
    public final void showWall(final MoodsUserWallResponse response) {
        // The list is made visible before the status is checked; the branches below then adjust
        // this.
        moodsUserWallRecycler.setVisibility(View.VISIBLE);
        noNewsFeed.setVisibility(View.GONE);
        if(response.getStatus() == 200) {
            // A 200 response without a post list changes nothing.
            if (response.getMoodsActivityModel() != null) {
                // Merging runs on an io thread and its one emission is handled on the main thread.
                // The empty onError ignores any failure and leaves the list as it was.
                Observable.create(new Observable.OnSubscribe<List>() {
                    @Override
                    public void call(Subscriber<? super List> subscriber) {
                        // Posts already present (matched by post id) are skipped; the others
                        // are appended.
                        synchronized (wallPosts) {
                            for (MoodsActivityModel model : response.getMoodsActivityModel()) {
                                if (indexOfPost(model) == -1) {
                                    wallPosts.add(model);
                                }
                            }
                        }
                        // The whole shared list is emitted, not just the new posts, and
                        // onCompleted is never signalled.
                        subscriber.onNext(wallPosts);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @SuppressWarnings("rawtypes")
                    @Override
                    public void onNext(Object object) {
                        List newList = (List) object;
                        new StringBuilder("newList size:").append(newList.size());
                        //check if first time
                        if ( lastWall.equals("0") ) {
                            // The first page's cursor "0" becomes entry 0 of pageCursors, and
                            // lastWall moves to the response's cursor for page 1.
                            pageCursors.add(lastWall);
                            lastWall = response.getLastWall();
                            new StringBuilder("updated-lastwall: ").append(lastWall);
                            //load recycler
                            loadRecycler(wallPosts);
                        } else {
                            // Only a new page that ends the list moves the cursor on; an earlier
                            // page reloaded leaves it.
                            List<MoodsActivityModel> page = response.getMoodsActivityModel();
                            // For example, with 20 posts listed, a new page that appends 10 puts
                            // its last post at index 29 = 30 - 1, so the cursor for page 2 is
                            // stored and lastWall advances. Reloading page 0 after an edit finds
                            // its last post at index 9, so nothing moves. An unchanged lastWall
                            // also stops a repeated end-of-list response from storing the same
                            // cursor twice.
                            if (!page.isEmpty() && !lastWall.equals(response.getLastWall())
                                    && indexOfPost(page.get(page.size() - 1)) == wallPosts.size() - 1) {
                                pageCursors.add(lastWall);
                                lastWall = response.getLastWall();
                            }
                            new StringBuilder("updated-lastwall2: ").append(lastWall);
                            //clear the recycler pool every page
                            moodsUserWallRecycler.getRecycledViewPool().clear();
                            //update page
                            int position = wallPosts.size();
                            // The adapter gets the full list together with its current size.
                            postsAdapter.refreshPosts(wallPosts, position);
                        }
                    }
                });
            }
        } else if(response.getStatus() == 403) {
            // On 403 the list is still built from the posts already held. The followee's name, id
            // and photo are then saved to the MoodsUser preferences with unknown set to true.
            loadRecycler(wallPosts);
            SharedPreferences preferences = getSharedPreferences("MoodsUser",MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("name", userName);
            editor.putString("number", followeeId);
            editor.putString("photo", userPhoto);
            editor.putBoolean("unknown", true);
            editor.apply();
        } else if(response.getStatus() != 200) {
            // Any other status shows the empty-state view in place of the list.
            showNoNewsFeed();
        }
    }

    @Override public final void showLoading() {
    }
    @Override public final void onLoadFailed() {
        // A failed load shows the same empty-state view as an unexpected status.
        showNoNewsFeed();
    }
    @Override public final void hideLoading() {
    }
    @Override public final void showContents(List<MoodsContentModel> moodsContentModelList) {
    }
    @Override public final void onPostSaved() {

    }
    @Override public final void onPostDeleted() {

    }
    @Override public final void showActivities(final List<MoodsActivityModel> activityModelList, final String template, final String message) {
    }
    @Override public final void showPostEventResult(final int position, final MoodsPostEventResultModel postEventResultModel) {
    }
    @Override public final void onPostShared() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started3 = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        started3 = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before posting, so this activity does not receive its own sticky event.
        eventBus.unregister(this);
        if(oldActivityModel != null && oldActivityModelCopy != null) {
            // Sent only when the launch intent carried a model; the model and its stored copy go
            // together. Because the event is sticky, it stays available to subscribers that
            // register later.
            eventBus.postSticky(new MoodsPostEvent(2, 3, -1, null, oldActivityModel, oldActivityModelCopy));
        }
        // Only the most recent request is cancelled; earlier ones were overwritten in this field.
        if (subscription != null && !subscription.isUnsubscribed()) subscription.unsubscribe();
    }
}
