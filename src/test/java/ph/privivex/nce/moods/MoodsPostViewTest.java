/*
 * Robolectric tests for a single Moods post page: comments, emotes, post menus, saving a video, a
 * video link, groups renamed from their info, and audio posts. Most tests open the post from the
 * feed on `main`, acting on the page's views and polling `await`. State on the service is checked
 * through `otherPhone()` with blocking reads. The audio tests instead start
 * `MoodsViewPostActivity` directly with a post id, and register media details with Robolectric's
 * media shadows before the page creates its player.
 */
package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;

import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.activity.YoutubePlayerActivity;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.utils.NCEFileUtility;

/**
 * One post opened from the feed: its comments added, edited and removed, an emote given and listed,
 * its menus, its video saved, its YouTube link played, an audio post on its own page. A comment on a
 * post removed meanwhile shows as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsPostViewTest extends MoodsStandInTestBase {

    @Test
    public void aPostOpensFromTheFeedGetsTwoCommentsOneEditedOneDeletedAndAnEmote() throws Exception {
        moods.post(OTHER_NUMBER, content("Talk to me"));
        openMoodsTab();
        await("the post", () -> find(main.findViewById(R.id.moods_news_feed_list), "Talk to me") != null);
        tap(find(main.findViewById(R.id.moods_news_feed_list), "Talk to me"));
        await("the post open", () -> main.findViewById(R.id.et_compose_comment) != null);
        EditText compose = main.findViewById(R.id.et_compose_comment);
        // Two comments are typed and sent one after the other with the page's send button.
        compose.setText("First comment");
        tap(main.findViewById(R.id.button));
        compose.setText("Second comment");
        tap(main.findViewById(R.id.button));
        await("the comments", () -> comments().contains("Ana Cruz First comment")
                && otherPhone().getPost(OTHER_NUMBER, "1", 10).toBlocking().first().getActivity().getCommentList().size() == 2);
        // The comment's menu is opened by long press, and its edit item then shows the comment
        // text in an editable field.
        openMenuOf("Ana Cruz First comment", "Drop down item post edit new");
        tap(find(topWindow(), "Drop down item post edit new"));
        // The edit field is found by the comment text it is filled with.
        EditText edit = (EditText) find(topWindow(), "First comment");
        edit.setText("First, edited");
        tap(find(topWindow(), "Update post"));
        await("the edited comment", () -> comments().contains("Ana Cruz First, edited"));

        tap(main.findViewById(R.id.btn_expressions));
        // One tap on the expressions button must give an emote count of 1 on the service.
        await("the emote", () -> otherPhone().getEmotes(OTHER_NUMBER, "1").toBlocking().first().getEmoteCount() == 1);

        // The second comment may sit below the visible part of the page, so the scroll view is
        // dragged up until the row exists.
        await("the second comment scrolled to", () -> {
            if (find(main.findViewById(R.id.rv_comment_list), "Ana Cruz Second comment") == null) {
                dragUp(main.findViewById(R.id.scrollView), 180);
            }
            return find(main.findViewById(R.id.rv_comment_list), "Ana Cruz Second comment") != null;
        });
        openMenuOf("Ana Cruz Second comment", "Drop down item post delete new");
        tap(find(topWindow(), "Drop down item post delete new"));
        // Confirming the delete shows a popup, which the following OK closes.
        tap(find(topWindow(), "Moods comment delete"));
        // the "deleting comment" popup the delete shows stays until the user closes it
        tap(find(topWindow(), "OK"));
        await("the comment deleted", () -> !comments().contains("Ana Cruz Second comment")
                && otherPhone().getPost(OTHER_NUMBER, "1", 10).toBlocking().first().getActivity().getCommentList().size() == 1);

        View emoteSummary = main.findViewById(R.id.tv_emote_summary);
        await("the emote summary", () -> emoteSummary.isShown() && emoteSummary.getHeight() > 0);
        // Tapping the emote summary lists who gave an emote, which includes the own user's name.
        tap(emoteSummary);
        await("who gave it", () -> texts(main.findViewById(R.id.moods_screen)).contains("Ana Cruz"));
    }

    @Test
    public void aShortPostTappedOnItsTextOpensOnceSoBackLeavesIt() throws Exception {
        moods.post(OTHER_NUMBER, content("Just once"));
        openMoodsTab();
        await("the post", () -> find(main.findViewById(R.id.moods_news_feed_list), "Just once") != null);
        // `tapText` taps on the post's text itself, not elsewhere on the row.
        tapText((TextView) find(main.findViewById(R.id.moods_news_feed_list), "Just once"), "Just once");
        await("the post open", () -> main.findViewById(R.id.et_compose_comment) != null);
        main.onBackPressed();
        await("the feed again", () -> main.findViewById(R.id.et_compose_comment) == null
                && main.findViewById(R.id.moods_news_feed_list) != null);
    }

    @Test
    @Config(shadows = PhoneJobScheduler.class)
    public void aVideoPostsFileIsDownloadedFromItsMenu() throws Exception {
        // The id's own entry holds 3 bytes, while the entry under the id plus "_1" holds 20000
        // bytes of 7. The saved file must equal the latter.
        String fid = dfs.put("clip.mp4", "video/mp4", new byte[]{1, 2, 3});
        byte[] original = new byte[20000];
        Arrays.fill(original, (byte) 7);
        dfs.put(fid + "_1", "clip.mp4", "video/mp4", original);
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("My clip", null,
                Collections.singletonList(new MoodsMediaModel(fid, "video/mp4"))).toString());
        // the phone has the Facebook app
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing this package makes the post menu offer its share item, which starts the
        // download.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        // the phone right after sign-up: its access code step cleared the media folder that the
        // app made when it started
        NCEFileUtility.deleteDirectory(NCEFileUtility.getMediaDirectory().getAbsolutePath());
        openMoodsTab();
        View feed = main.findViewById(R.id.moods_news_feed_list);
        await("the post", () -> find(feed, "My clip") != null);
        View post = row(feed, "My clip");
        await("the video's picture", () -> post.findViewById(R.id.content_photo).getHeight() > 0);
        View more = post.findViewById(R.id.btnMore);
        await("the post's menu button scrolled to", () -> {
            // `getGlobalVisibleRect` returns false while the button is off screen, so the feed is
            // dragged until the button is visible.
            if (!more.getGlobalVisibleRect(new Rect())) {
                dragUp(feed, 150);
            }
            return more.getGlobalVisibleRect(new Rect());
        });
        tap(more);
        tap(find(topWindow(), "Facebook share"));
        // The file is expected at `Constants.videosDir` + fid + "_1.mp4".
        File saved = new File(Constants.videosDir + fid + "_1.mp4");
        await("the file saved", () -> saved.exists() && Arrays.equals(original, Files.readAllBytes(saved.toPath())));
        // The scheduler shadow is stopped so its work does not carry into the next test.
        PhoneJobScheduler.stop();
    }

    @Test
    public void aYouTubeLinkInAPostOpensThePlayerWithItsVideo() throws Exception {
        // The link preview supplies the title "A song", which is the row text tapped below. The
        // player must receive the video id taken from the link.
        MoodsSourceContentModel link = new MoodsSourceContentModel();
        link.setUrl("https://youtu.be/dQw4w9WgXcQ");
        link.setFinalUrl("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        link.setCannonicalUrl("youtube.com");
        link.setTitle("A song");
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("Listen https://youtu.be/dQw4w9WgXcQ", link, null).toString());
        openMoodsTab();
        View feed = main.findViewById(R.id.moods_news_feed_list);
        await("the link scrolled to", () -> {
            if (find(feed, "A song") == null) {
                dragUp(feed, 150);
            }
            return find(feed, "A song") != null;
        });
        tap(find(feed, "A song"));
        YoutubePlayerActivity player = UserTap.openStarted(screens, YoutubePlayerActivity.class);
        assertEquals("dQw4w9WgXcQ", player.getIntent().getStringExtra("videoId"));
        // The player's video view must be shown, not only present.
        assertTrue(player.findViewById(R.id.youtube_view).isShown());
    }

    @Test
    public void eachPostMenuOffersWhatTheCodeTurnsOnAndItsItemsWork() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben's news"));
        String mine = moods.post(OWN_NUMBER, content("My news"));
        openMoodsTab();
        View feed = main.findViewById(R.id.moods_news_feed_list);
        await("the posts", () -> texts(feed).containsAll(Arrays.asList("Ben's news", "My news")));
        tap(row(feed, "Ben's news").findViewById(R.id.btnMore));
        // Another user's post offers only "View post" in the feed menu.
        assertEquals(Collections.singletonList("View post"), texts(topWindow()));
        tap(find(topWindow(), "View post"));
        await("the post open", () -> main.findViewById(R.id.et_compose_comment) != null);
        // on its own page another user's post offers their wall
        tap(main.findViewById(R.id.btn_more));
        // On the post page, the other user's post offers only "Follow user", which opens their
        // wall.
        assertEquals(Collections.singletonList("Follow user"), texts(topWindow()));
        tap(find(topWindow(), "Follow user"));
        await("his wall", () -> main.findViewById(R.id.txt_name_userwall) != null
                && texts(main.findViewById(R.id.txt_name_userwall)).contains("Ben Reyes"));
        main.onBackPressed();
        // Two backs go from the wall to the post page, then to the feed.
        main.onBackPressed();

        // the feed reloads as it comes back, which closes a menu opened before
        tapUntil("my post's menu", () -> find(main.findViewById(R.id.moods_news_feed_list), "My news") == null ? null
                : row(main.findViewById(R.id.moods_news_feed_list), "My news").findViewById(R.id.btnMore),
                () -> find(topWindow(), "Edit") != null);
        // The own post's menu lists its four items in this order.
        assertEquals(Arrays.asList("Edit", "Delete", "View post", "Show on wall"), texts(topWindow()));
        tap(find(topWindow(), "Show on wall"));
        // "Show on wall" sets the post's broadcast flag to 1 on the service.
        await("shown on the wall", () -> otherPhone().getPost(OTHER_NUMBER, mine, 1).toBlocking().first()
                .getActivity().getPost().getBroadcast() == 1);
    }

    @Test
    public void ownPostDeletedFromItsPageLeavesItForTheFeedWithoutIt() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben stays"));
        moods.post(OWN_NUMBER, content("Delete me from my page"));
        openMoodsTab();
        tapUntil("my post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Delete me from my page"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        tap(main.findViewById(R.id.btn_more));
        tap(find(topWindow(), "Delete"));
        tap(find(topWindow(), "OK"));
        await("the feed without it", () -> main.findViewById(R.id.et_compose_comment) == null
                && main.findViewById(R.id.moods_news_feed_list) != null
                && texts(main.findViewById(R.id.moods_news_feed_list)).contains("Ben stays")
                && !texts(main.findViewById(R.id.moods_news_feed_list)).contains("Delete me from my page"));
        // Only the other user's post remains on the service.
        assertEquals(1, moods.postCount());
    }

    @Test
    public void aGroupPostNamesTheGroupAsItsInfoNamedItAndItsNameOpensTheInfoAsTyped() throws Exception {
        moods.group(OTHER_NUMBER, "Hikers", OWN_NUMBER);
        openMoodsTab();
        openGroupWall("Hikers");
        tap(main.composeButton);
        MoodsPostActivity post = UserTap.openStarted(screens, MoodsPostActivity.class);
        post.etMoodPost.setText("Trail at six");
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
        await("my post on the wall", () -> texts(main.findViewById(R.id.voopee_group_wall_list)).contains("Trail at six"));
        // renamed and described in the group's info, which saves both as the app stores them
        tapMenuItem(main.toolbar, "2131297541");
        await("the group info", () -> texts(main.findViewById(R.id.moods_screen)).contains("Ben Reyes"));
        // The group name is edited in a dialog and saved with `grp_name_save`, then the
        // description in a second dialog.
        tap(main.findViewById(R.id.group_info_group_name));
        ((EditText) find(topWindow(), "Hikers")).setText("Surf & Sun PH");
        tap(topWindow().findViewById(R.id.grp_name_save));
        tap(main.findViewById(R.id.group_info_about));
        EditText about = topWindow().findViewById(R.id.edit_groupname);
        // The description field must be reachable before it is typed into.
        UserTap.assertReachable(about);
        about.setText("Sea & sand trips");
        tap(topWindow().findViewById(R.id.grp_name_save));
        tapMenuItem(main.toolbar, "Save");
        await("the group post", () -> main.findViewById(R.id.voopee_group_wall_list) != null
                && find(main.findViewById(R.id.voopee_group_wall_list), "Trail at six") != null);
        tap(find(main.findViewById(R.id.voopee_group_wall_list), "Trail at six"));
        // The post page's header joins the author and the new group name with " in ".
        await("the group named", () -> texts(main.findViewById(R.id.moods_screen)).contains("Ana Cruz in Surf & Sun PH"));
        // the group's name in the page's header opens its wall, titled with the name, whose info reads the description as typed
        tapText(main.findViewById(R.id.tv_moods_username), "Surf & Sun PH");
        await("the group wall", () -> main.findViewById(R.id.et_compose_comment) == null
                && main.findViewById(R.id.voopee_group_wall_list) != null);
        assertEquals("Surf & Sun PH", String.valueOf(main.toolbar.getTitle()));
        main.onBackPressed();
        await("the post again", () -> main.findViewById(R.id.et_compose_comment) != null);
        // Back returns to the post page, whose title is the author's name with "'s Post".
        assertEquals("Ana Cruz's Post", String.valueOf(main.toolbar.getTitle()));
        tapText(main.findViewById(R.id.tv_moods_username), "Surf & Sun PH");
        await("the group wall again", () -> main.findViewById(R.id.et_compose_comment) == null
                && main.findViewById(R.id.voopee_group_wall_list) != null);
        tapMenuItem(main.toolbar, "2131297541");
        await("the group info again", () -> main.findViewById(R.id.group_info_about) != null);
        // The description reads back exactly as typed, ampersand included.
        assertEquals("Sea & sand trips", ((TextView) main.findViewById(R.id.group_info_about)).getText().toString());
    }

    @Test
    public void aPostOpenedAgainFromHisWallTakesACommentTypedInItsBox() throws Exception {
        moods.post(OTHER_NUMBER, content("Ben's news"));
        openMoodsTab();
        tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Ben's news"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        tap(main.findViewById(R.id.btn_more));
        tap(find(topWindow(), "Follow user"));
        await("his wall", () -> main.findViewById(R.id.txt_name_userwall) != null);
        // Coming back from the wall to the same post page, the compose box must still accept and
        // send a comment.
        main.onBackPressed();
        await("the post again", () -> main.findViewById(R.id.et_compose_comment) != null);
        EditText compose = main.findViewById(R.id.et_compose_comment);
        tap(compose);
        compose.setText("Back again");
        tap(main.findViewById(R.id.button));
        await("the comment", () -> comments().contains("Ana Cruz Back again"));
    }

    /** Long presses the comment until its menu shows: the list may rebind the row while it is held. */
    private void openMenuOf(String comment, String item) throws Exception {
        // Each round looks up the row again, because the list may have rebound it since the last
        // round.
        await("the menu of " + comment, () -> {
            View row = find(main.findViewById(R.id.rv_comment_list), comment);
            if (row == null) {
                return false;
            }
            try {
                // `longPress` throws an AssertionError if the row has left the screen meanwhile,
                // and that round just answers false so the await tries again.
                longPress(row);
            } catch (AssertionError rowGoneMeanwhile) {
                return false;
            }
            return find(topWindow(), item) != null;
        });
    }

    private List<String> comments() {
        return texts(main.findViewById(R.id.rv_comment_list));
    }

    @Test
    public void aCommentOnAPostRemovedMeanwhileIsKeptAsFailed() throws Exception {
        String postId = moods.post(OTHER_NUMBER, content("Soon gone"));
        openMoodsTab();
        tapUntil("the post open", () -> find(main.findViewById(R.id.moods_news_feed_list), "Soon gone"),
                () -> main.findViewById(R.id.et_compose_comment) != null);
        // The post is removed while its page is open, so the comment sent next reaches a post that
        // no longer exists.
        otherPhone().removePost(OTHER_NUMBER, postId).toBlocking().first();
        ((EditText) main.findViewById(R.id.et_compose_comment)).setText("Too late");
        tap(main.findViewById(R.id.button));
        // The comment stays in the list together with the failed-comment marker.
        await("the failed comment", () -> comments().containsAll(Arrays.asList("Ana Cruz Too late", "Moods failed comment")));
    }

    @Test
    public void anAudioPostWithoutItsLengthShowsOnItsPage() throws Exception {
        String fid = dfs.put("voice.m4a", "audio/mp4", new byte[]{1, 2, 3});
        // The media details are registered before the post exists, so the player the page creates
        // already has its data source.
        playersKnow(SettingsProvider.DFS_URL + "/" + fid);
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("Hear me", null,
                Collections.singletonList(new MoodsMediaModel(fid, "audio/mp4"))).toString());
        MoodsViewPostActivity page = openPostPage(moods.latestPostId());
        // A GONE progress bar marks the load as finished, and a GONE error layout marks it as
        // having succeeded.
        await("the post loaded", () -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, page.findViewById(R.id.error_layout).getVisibility());
        assertTrue(page.findViewById(R.id.audio_parent).isShown());
    }

    @Test
    public void anAudioPostPlayingStopsWhenItsPageIsLeft() throws Exception {
        String fid = dfs.put("voice.m4a", "audio/mp4", new byte[]{1, 2, 3});
        String url = SettingsProvider.DFS_URL + "/" + fid;
        // The duration metadata is 50000 ms.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "50000");
        playersKnow(url);
        moods.post(OTHER_NUMBER, MoodsPostPresenter.buildContent("Hear me", null,
                Collections.singletonList(new MoodsMediaModel(fid, "audio/mp4"))).toString());
        MoodsViewPostActivity page = openPostPage(moods.latestPostId());
        await("the post loaded", () -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The page's player is read from its private `mediaPlayer` field by reflection, so its
        // state can be checked after the page is gone.
        Field field = MoodsViewPostActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(page);
        tap(page.findViewById(R.id.audio_play));
        await("playing", () -> player.isPlaying());
        page.onBackPressed();
        await("the page left", () -> page.isDestroyed());
        // State END means the player was released when the page was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The clip plays for 50 s. A player with no source yet answers its length as a phone's does,
     * where this host's throws: each player gets the clip's details as it is made.
     */
    private static void playersKnow(String url) {
        // The clip is registered with a 50000 ms duration and 0 preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(50000, 0));
        // Every player gets the clip's data source as it is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource(url)));
    }

    /** The post's page as a posts list with no host screen part opens it, over the Moods tab. */
    private MoodsViewPostActivity openPostPage(String postId) throws Exception {
        openMoodsTab();
        // The page gets position 0 and the post id as extras and is started from `main`.
        main.startActivity(new Intent(main, MoodsViewPostActivity.class).putExtra("position", 0).putExtra("postId", postId));
        return UserTap.openStarted(screens, MoodsViewPostActivity.class);
    }
}
