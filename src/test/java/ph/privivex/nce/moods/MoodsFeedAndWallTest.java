package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;

/**
 * Another user's post reaches the feed on refresh and is on that user's wall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsFeedAndWallTest extends MoodsStandInTestBase {

    @Test
    public void theFeedListsTwoUsersPostsAndAPullBringsANewOne() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben was here"));
        moods.post(THIRD_NUMBER, content("Cora was here"));
        openMoodsTab();
        View list = main.findViewById(R.id.moods_news_feed_list);
        await("both posts", () -> texts(list).containsAll(Arrays.asList("Ben was here", "Cora was here")));
        moods.post(OTHER_NUMBER, content("Ben again"));
        pullDown(list);
        await("the new post", () -> texts(list).contains("Ben again"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void anEmptyFeedIsPulledAndAnotherUsersLaterPostShows() throws Exception {
        openMoodsTab();
        View empty = main.findViewById(R.id.tvEmptyState);
        await("the empty feed", () -> texts(empty).contains("Moods field nofriend"));
        moods.post(OTHER_NUMBER, content("Ben was here"));
        pullDown(empty);
        await("the new post", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Ben was here"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aPostOpensFromTheFeedTenTimesInARow() throws Exception {
        moods.post(OTHER_NUMBER, content("Open me"));
        openMoodsTab();
        for (int i = 0; i < 10; i++) {
            tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Open me"),
                    () -> main.findViewById(R.id.et_compose_comment) != null);
            main.onBackPressed();
            await("the feed again", () -> main.findViewById(R.id.et_compose_comment) == null);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aUsersWallOpensFromTheirNameInTheFeed() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben was here"));
        moods.post(THIRD_NUMBER, content("Cora was here"));
        openMoodsTab();
        await("the posts", () -> texts(main.findViewById(R.id.moods_news_feed_list)).contains("Cora Diaz"));
        tap(find(main.findViewById(R.id.moods_news_feed_list), "Cora Diaz"));
        await("her wall", () -> texts(main.findViewById(R.id.moods_screen)).contains("Cora was here"));
        assertEquals("Cora Diaz", ((TextView) main.findViewById(R.id.txt_name_userwall)).getText().toString());
        assertFalse(texts(main.findViewById(R.id.moods_screen)).contains("Ben was here"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aPictureInAPostOpensInTheViewer() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String fid = dfs.put("beach.jpg", "image/jpeg", jpeg.toByteArray());
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("At the beach", null,
                Collections.singletonList(new MoodsMediaModel(fid, "image/jpeg"))).toString());
        openMoodsTab();
        View feed = main.findViewById(R.id.moods_news_feed_list);
        await("the picture", () -> texts(feed).contains("At the beach")
                && row(feed, "At the beach").findViewById(R.id.content_photo).getHeight() > 0);
        tap(row(feed, "At the beach").findViewById(R.id.content_photo));
        MoodsImageViewerActivity viewer = openStarted(MoodsImageViewerActivity.class);
        ViewGroup picture = viewer.findViewById(R.id.imageParent);
        await("the picture in the viewer", () -> picture.isShown()
                && ((ImageView) ((ViewGroup) picture.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        assertTrue(texts(viewer.findViewById(R.id.toolbar)).contains("Ben Reyes"));
    }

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

    @Test
    public void theirWallPageShowsTheirNameAndPost() throws Exception {
        otherPhone().createPost(OTHER_NUMBER, content("On my wall"), null).toBlocking().first();
        // opened as the comments list opens a commenter's wall
        Intent intent = new Intent(context, MoodsUserWallActivity.class);
        intent.putExtra("userFollowee", OTHER_NUMBER);
        intent.putExtra("userName", "Ben");
        intent.putExtra("oldMoodsActivityModel", "");
        MoodsUserWallActivity activity = Robolectric.buildActivity(MoodsUserWallActivity.class, intent).setup().get();
        RecyclerView wall = activity.findViewById(R.id.moods_user_wall_recycler);
        List<String> texts = new ArrayList<>();
        await("the post on the wall page", () -> {
            wall.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            wall.layout(0, 0, 1080, 1920);
            texts.clear();
            collectTexts(wall, texts);
            return texts.contains("On my wall");
        });
        assertTrue(texts.contains("Ben Reyes"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
