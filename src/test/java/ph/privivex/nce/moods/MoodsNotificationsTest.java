package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.Collections;

import ph.privivex.nce.R;

import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.presenter.MoodsNotificationPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * A comment from another user raises a Moods notification, and the notification opens the post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsNotificationsTest extends MoodsStandInTestBase {

    @Test
    public void aCommentFromAnotherUserRaisesANotificationThatOpensThePost() throws Exception {
        RecordingViews.Post post = new RecordingViews.Post();
        new MoodsPostPresenter(post).createPost(-1L, null, "Tell me", null, null, "");
        await("my post", () -> post.sent == 1);
        String postId = moods.latestPostId();
        otherPhone().postComment(OTHER_NUMBER, postId, content("Told you")).toBlocking().first();

        RecordingViews.Notifications notifications = new RecordingViews.Notifications();
        MoodsNotificationPresenter presenter = new MoodsNotificationPresenter(notifications);
        presenter.fetchNotifications(1, "50");
        await("the notifications", () -> notifications.response != null);
        MoodsNotificationInfoModel notification = notifications.response.getMoodsNotifModel().getList().get(0);
        assertEquals("COMMENT", notification.getSourceType());
        assertEquals(OTHER_NUMBER, notification.getFirst().getUser());
        assertEquals(postId, notification.getPostId());
        assertEquals(0, notification.getReadStatus());

        RecordingViews.ViewPost view = new RecordingViews.ViewPost();
        MoodsViewPostPresenter viewPost = new MoodsViewPostPresenter(view, view);
        viewPost.init();
        Bundle arguments = new Bundle();
        arguments.putInt("position", -1);
        arguments.putString("postId", notification.getPostId());
        arguments.putString("notifId", notification.getNotifId());
        arguments.putString("sourceId", notification.getSourceId());
        arguments.putString("sourceType", notification.getSourceType());
        viewPost.parseArguments(arguments);
        viewPost.loadPostFromNotification();
        await("the post", () -> view.shown != null);
        assertEquals(Collections.singletonList("Told you"), MoodsPostingTest.decoded(view.comments()));

        notifications.response = null;
        presenter.fetchNotifications(1, "50");
        await("the notifications again", () -> notifications.response != null);
        assertEquals(1, notifications.response.getMoodsNotifModel().getList().get(0).getReadStatus());
    }

    @Override
    protected void beforeStart() {
        PhoneProviders.addContact("Benny Reyes", "0" + OTHER_NUMBER.substring(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theNotificationsListNamesTheContactAndATapOpensThePost() throws Exception {
        String mine = moods.post(OWN_NUMBER, content("Mine to talk about"));
        otherPhone().postComment(OTHER_NUMBER, mine, content("Nice one")).toBlocking().first();
        otherPhone().sendEmote(OTHER_NUMBER, mine, 1).toBlocking().first();
        openMoodsTab();
        tap(main.findViewById(R.id.id_2131297548));
        await("the notifications", () -> texts(main.findViewById(R.id.recycler)).containsAll(Arrays.asList(
                "Benny Reyes reacted to your post", "Benny Reyes commented on your post")));
        tap(find(main.findViewById(R.id.recycler), "Benny Reyes commented on your post"));
        await("the post", () -> main.findViewById(R.id.rv_comment_list) != null
                && texts(main.findViewById(R.id.moods_screen)).contains("Mine to talk about"));
    }

    @Test
    public void myOwnCommentRaisesNoNotification() throws Exception {
        RecordingViews.Post post = new RecordingViews.Post();
        new MoodsPostPresenter(post).createPost(-1L, null, "Talking to myself", null, null, "");
        await("my post", () -> post.sent == 1);
        RecordingViews.ViewPost view = new RecordingViews.ViewPost();
        MoodsViewPostPresenter viewPost = new MoodsViewPostPresenter(view, view);
        viewPost.init();
        Bundle arguments = new Bundle();
        arguments.putString("postId", moods.latestPostId());
        viewPost.parseArguments(arguments);
        viewPost.postComment("Me again");
        await("the comment", () -> view.addedCommentId != null);

        RecordingViews.Notifications notifications = new RecordingViews.Notifications();
        new MoodsNotificationPresenter(notifications).fetchNotifications(1, "50");
        await("the notifications", () -> notifications.response != null);
        assertEquals(null, notifications.response.getMoodsNotifModel());
    }
}
