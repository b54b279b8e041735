package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;

/**
 * Another user's post reaches the feed on refresh and is on that user's wall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsFeedAndWallTest extends MoodsStandInTestBase {

    @Test
    public void anotherUsersPostShowsAfterARefreshAndOnTheirWall() throws Exception {
        RecordingViews.Post post = new RecordingViews.Post();
        new MoodsPostPresenter(post).createPost(-1L, null, "Mine", null, null, "");
        await("my post", () -> post.sent == 1);

        RecordingViews.Feed feed = new RecordingViews.Feed();
        MoodsNewsFeedPresenter presenter = new MoodsNewsFeedPresenter(feed);
        presenter.loadFeed("");
        await("the feed", () -> feed.response != null);
        List<MoodsActivityModel> shown = new ArrayList<>(feed.response.getMoodsActivityModel());
        assertEquals(1, shown.size());

        otherPhone().createPost(OTHER_NUMBER, content("Theirs"), null).toBlocking().first();

        feed.response = null;
        presenter.loadFeed("");
        await("the refreshed feed", () -> feed.response != null);
        presenter.mergeNewsFeed(feed.response, shown, feed.response.getLastFeed(), shown.get(0).getPost().getId());
        await("the merged feed", () -> feed.merged != null);
        assertEquals(2, feed.merged.size());
        assertEquals(1, feed.added);
        assertEquals(OTHER_NUMBER, feed.merged.get(0).getPost().getUser());
        assertEquals(Arrays.asList("Theirs", "Mine"), MoodsPostingTest.decoded(feed.texts()));

        RecordingViews.UserWall wall = new RecordingViews.UserWall();
        new MoodsUserWallPresenter(wall).loadUserWall("0", OTHER_NUMBER);
        await("the wall", () -> wall.wall != null);
        assertEquals(1, wall.wall.getMoodsActivityModel().size());
        assertEquals(OTHER_NUMBER, wall.wall.getMoodsActivityModel().get(0).getPost().getUser());
    }

    @Test
    public void theFeedReportsAnErrorWhenTheServiceIsDown() throws Exception {
        moods.stop();
        RecordingViews.Feed feed = new RecordingViews.Feed();
        new MoodsNewsFeedPresenter(feed).loadFeed("");
        await("the error", () -> feed.errors == 1);
        assertEquals(null, feed.response);
    }

    @Test
    public void anEmptyFeedHasNoPosts() throws Exception {
        RecordingViews.Feed feed = new RecordingViews.Feed();
        new MoodsNewsFeedPresenter(feed).loadFeed("");
        await("the feed", () -> feed.response != null);
        assertEquals(200, feed.response.getStatus());
        assertTrue(feed.texts().isEmpty());
    }
}
