/*
 * Robolectric tests with a paused main looper that drive the Moods tab of the `main` screen: the
 * home feed, a pull to refresh, a user's wall, and the picture viewer. Each test first seeds posts
 * into `moods`, and pictures into `dfs`, before `openMoodsTab()`, so the tab's first load already
 * sees them. Posts added later show only after a pull. The tests then act on views with tap, pull
 * and back, and poll `await` conditions over the texts the views show. `otherPhone()` changes data
 * on the service behind the app's back, and `screens` yields activities that a tap started.
 */
package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;

/**
 * The feed: other users' posts, a pull that brings a new one (also on an empty feed), the feed left
 * before its pull is answered, the service down, a post opened, a user's wall and a picture in the
 * viewer, closed back to its post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsFeedAndWallTest extends MoodsStandInTestBase {

    @Test
    public void theFeedListsTwoUsersPostsAndAPullBringsANewOne() throws Exception {
        // Two authors are seeded so the feed has to list posts from more than one account.
        moods.post(OTHER_NUMBER, content("Ben was here"));
        moods.post(THIRD_NUMBER, content("Cora was here"));
        openMoodsTab();
        View list = main.findViewById(R.id.moods_news_feed_list);
        // `containsAll` keeps the check independent of the order in which the feed lists the two
        // posts.
        await("both posts", () -> texts(list).containsAll(Arrays.asList("Ben was here", "Cora was here")));
        // This post is added after the first load, so only the pull on the next line can bring it
        // in, which tests the refresh path rather than the initial load.
        moods.post(OTHER_NUMBER, content("Ben again"));
        pullDown(list);
        await("the new post", () -> texts(list).contains("Ben again"));
    }

    @Test
    public void theFeedLeftForTheGroupsBeforeItsPullIsAnsweredDoesNotCrash() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben was here"));
        // The group includes the own number as a member, so the groups list has an entry that the
        // wait after the tab switch can find.
        moods.group(OTHER_NUMBER, "Hikers", OWN_NUMBER);
        openMoodsTab();
        View list = main.findViewById(R.id.moods_news_feed_list);
        await("the post", () -> texts(list).contains("Ben was here"));
        // what ends the app on a phone: an error thrown on the main thread that nothing handles
        List<Throwable> crashes = new ArrayList<>();
        // The handler is set on the current thread, which under Robolectric also runs the main
        // looper's callbacks, so an error from a late pull answer is collected here instead of
        // aborting the run.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the service is slow: it answers the pull only once the user has left for the groups
            synchronized (moods) {
                pullDown(list);
                tap(main.findViewById(R.id.btnGroup));
            }
            await("the groups", () -> find(main.findViewById(R.id.group_list), "Hikers") != null);
        } finally {
            // The handler is cleared in `finally` so that later tests on this thread do not keep
            // collecting into this test's list.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // Comparing against an empty list puts any collected throwables into the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void anEmptyFeedIsPulledAndAnotherUsersLaterPostShows() throws Exception {
        openMoodsTab();
        View empty = main.findViewById(R.id.tvEmptyState);
        // The empty-state view carries its own text, so the wait reads that view rather than the
        // list.
        await("the empty feed", () -> texts(empty).contains("Moods field nofriend"));
        moods.post(OTHER_NUMBER, content("Ben was here"));
        // The pull is made on the empty-state view, because the feed list has no rows to drag yet.
        pullDown(empty);
        // The list is looked up again inside the condition, since the shown view changes once the
        // post arrives.
        await("the new post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Ben was here"));
    }

    @Test
    public void withTheServiceDownTheFeedShowsItsEmptyStateAndTheError() throws Exception {
        // The service is stopped before the tab opens, so the very first load fails.
        moods.stop();
        openMoodsTab();
        // Both must hold: the empty-state text in the tab, and an error message found in
        // `topWindow()`, the topmost window, above the screen.
        await("the error", () -> texts(main.findViewById(R.id.tvEmptyState)).contains("Moods field announcementsempty")
                && find(topWindow(), "News feed empty") != null);
    }

    @Test
    public void aPostOpensFromTheFeedTenTimesInARow() throws Exception {
        moods.post(OTHER_NUMBER, content("Open me"));
        openMoodsTab();
        // Ten rounds check that opening a post and going back leaves the feed able to open it
        // again each time.
        for (int i = 0; i < 10; i++) {
            // `tapUntil` taps again until the compose field of the post page exists, since a row
            // may be rebound between a lookup and its tap.
            tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Open me"),
                    () -> main.findViewById(R.id.et_compose_comment) != null);
            main.onBackPressed();
            // The compose field exists only on the post page, so a null lookup marks the page as
            // closed.
            await("the feed again", () -> main.findViewById(R.id.et_compose_comment) == null);
        }
    }

    @Test
    public void anEmoteOnAPostRemovedMeanwhileTakesThatPostOffTheWall() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben stays"));
        // The returned id is kept so the same post can later be removed from the other phone.
        String gone = moods.post(OTHER_NUMBER, content("Ben soon gone"));
        openMoodsTab();
        // The wait is on the author's name, which is what the next tap opens.
        await("the posts", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Ben Reyes"));
        tap(find(main.findViewById(R.id.moods_news_feed_list), "Ben Reyes"));
        await("his wall", () -> main.findViewById(R.id.txt_name_userwall) != null
                && texts(main.findViewById(R.id.moods_screen)).contains("Ben soon gone"));
        View wall = find(main.findViewById(R.id.moods_screen), "Ben soon gone");
        // Walking up the parents from the post's text view reaches the RecyclerView that holds the
        // wall's rows. It also serves as the list for the later checks.
        while (!(wall instanceof RecyclerView)) {
            wall = (View) wall.getParent();
        }
        // The removal goes through `otherPhone()` and blocks until done, so the service no longer
        // has the post while the wall still shows its row.
        otherPhone().removePost(OTHER_NUMBER, gone).toBlocking().first();
        // The emote is given on the row of the post that no longer exists on the service.
        tap(row(wall, "Ben soon gone").findViewById(R.id.btnExpressionEmotes));
        // An effectively final copy of `wall` is needed because the lambda below cannot capture
        // the reassigned loop variable.
        View list = wall;
        await("the removed post gone", () -> !texts(list).contains("Ben soon gone") && texts(list).contains("Ben stays"));
        // the other post shows once, under the wall's header
        assertEquals(1, Collections.frequency(texts(list), "Ben stays"));
        assertTrue(main.findViewById(R.id.txt_name_userwall).isShown());
    }

    @Test
    public void aUsersWallOpensFromTheirNameInTheFeed() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben was here"));
        moods.post(THIRD_NUMBER, content("Cora was here"));
        openMoodsTab();
        await("the posts", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Cora Diaz"));
        // Tapping the author's name on a feed row opens that author's wall.
        tap(find(main.findViewById(R.id.moods_news_feed_list), "Cora Diaz"));
        await("her wall", () -> texts(main.findViewById(R.id.moods_screen)).contains("Cora was here"));
        assertEquals("Cora Diaz", ((TextView) main.findViewById(R.id.txt_name_userwall)).getText().toString());
        // The wall has to hold only that author's posts, so the other author's post must be
        // absent.
        assertFalse(texts(main.findViewById(R.id.moods_screen)).contains("Ben was here"));
    }

    /** Another user's post with a picture, then the Moods tab. */
    private void openWithPicturePost() throws Exception {
        // A real 64 by 48 bitmap compressed to JPEG at quality 90 gives bytes that the app can
        // decode as an image.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // `dfs.put` returns the file id that the media model refers to.
        String fid = dfs.put("beach.jpg", "image/jpeg", jpeg.toByteArray());
        // The content is built by the presenter's own `buildContent`, so its format matches what
        // the feed parses.
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("At the beach", null,
                Collections.singletonList(new MoodsMediaModel(fid, "image/jpeg"))).toString());
        openMoodsTab();
    }

    @Test
    public void aPictureInAPostOpensInTheViewer() throws Exception {
        openWithPicturePost();
        View feed = main.findViewById(R.id.moods_news_feed_list);
        // A height above zero means the photo has been laid out, so the tap below lands on it.
        await("the picture", () -> texts(feed).contains("At the beach")
                && row(feed, "At the beach").findViewById(R.id.content_photo).getHeight() > 0);
        tap(row(feed, "At the beach").findViewById(R.id.content_photo));
        // `openStarted` takes the activity that the tap started from `screens`.
        MoodsImageViewerActivity viewer = UserTap.openStarted(screens, MoodsImageViewerActivity.class);
        ViewGroup picture = viewer.findViewById(R.id.imageParent);
        // The image sits two levels down inside `imageParent`. A non-null drawable means the
        // picture has loaded in the viewer.
        await("the picture in the viewer", () -> picture.isShown()
                && ((ImageView) ((ViewGroup) picture.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // The viewer's toolbar shows the post author's name.
        assertTrue(texts(viewer.findViewById(R.id.toolbar)).contains("Ben Reyes"));
    }

    @Test
    public void theViewerOpenedFromAPostsPageClosesBackToThePost() throws Exception {
        openWithPicturePost();
        tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "At the beach"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        // The photo is taken from the post page's `gridView`, not from the feed row.
        View photo = main.findViewById(R.id.gridView).findViewById(R.id.content_photo);
        await("the picture", () -> photo.getHeight() > 0);
        tap(photo);
        Toolbar bar = UserTap.openStarted(screens, MoodsImageViewerActivity.class).findViewById(R.id.toolbar);
        // The toolbar's up button has no id of its own, so each `ImageButton` child of the toolbar
        // is tapped.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                tap(bar.getChildAt(i));
            }
        }
        // The post text together with a shown compose field means the app returned to the post
        // page, not to the feed.
        await("the post again", () -> texts(main.findViewById(R.id.moods_screen)).contains("At the beach")
                && main.findViewById(R.id.et_compose_comment) != null && main.findViewById(R.id.et_compose_comment).isShown());
    }
}
