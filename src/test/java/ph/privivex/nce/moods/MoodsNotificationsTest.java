/*
 * Robolectric tests of the Moods notifications list, which is opened from a toolbar button on the
 * Moods tab. Comments, emotes and group posts are made through `otherPhone()` before the tab
 * opens, so the list's first load has entries. A contact added in `beforeStart` makes entries read
 * with the contact's name. Tapping an entry should open the matching post, the post's error, or
 * the group's wall.
 */
package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.net.URLEncoder;
import java.util.Arrays;

import ph.privivex.nce.R;
import ph.privivex.nce.stubs.phone.PhoneProviders;

/**
 * Another user's comment and emote raise Moods notifications, listed by the contact's name; a tap
 * opens the post with the comment and marks the notification read; the post removed meanwhile, it
 * opens the post's error. A member's post on the wall of the user's group raises one too, whose tap
 * opens the group's wall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsNotificationsTest extends MoodsStandInTestBase {

    @Override
    protected void beforeStart() {
        // The contact's number is OTHER_NUMBER with its first two characters replaced by "0".
        // Notifications from that number are expected to show the contact's name instead of the
        // account's.
        PhoneProviders.addContact("Benny Reyes", "0" + OTHER_NUMBER.substring(2));
    }

    @Test
    public void theNotificationsListNamesTheContactAndATapOpensThePost() throws Exception {
        String mine = moods.post(OWN_NUMBER, content("Mine to talk about"));
        otherPhone().postComment(OTHER_NUMBER, mine, content("Nice one")).toBlocking().first();
        // Emote type 1 is sent on the own post, so the list gets a reaction entry next to the
        // comment entry.
        otherPhone().sendEmote(OTHER_NUMBER, mine, 1).toBlocking().first();
        openMoodsTab();
        // This toolbar button opens the notifications list into `R.id.recycler`.
        tap(main.findViewById(R.id.id_2131297548));
        await("the notifications", () -> texts(main.findViewById(R.id.recycler)).containsAll(Arrays.asList(
                "Benny Reyes reacted to your post", "Benny Reyes commented on your post")));
        tap(find(main.findViewById(R.id.recycler), "Benny Reyes commented on your post"));
        await("the post", () -> main.findViewById(R.id.rv_comment_list) != null
                && texts(main.findViewById(R.id.moods_screen)).contains("Mine to talk about"));
        // Comment rows read as the author's name followed by the comment text.
        await("the comment with it", () -> texts(main.findViewById(R.id.rv_comment_list)).contains("Benny Reyes Nice one"));
        // opened, the comment's notification is read
        await("read", () -> otherPhone().getNotifications(OWN_NUMBER, 1, "50").toBlocking().first()
                .getMoodsNotifModel().getList().get(1).getReadStatus() == 1);
    }

    @Test
    public void aNotificationOfAPostRemovedMeanwhileOpensTheError() throws Exception {
        String mine = moods.post(OWN_NUMBER, content("Soon gone"));
        otherPhone().postComment(OTHER_NUMBER, mine, content("Nice one")).toBlocking().first();
        // The post is removed before the tab opens, so the notification stays in the list while
        // its post is gone.
        otherPhone().removePost(OWN_NUMBER, mine).toBlocking().first();
        openMoodsTab();
        tap(main.findViewById(R.id.id_2131297548));
        await("the notification", () -> find(main.findViewById(R.id.recycler), "Benny Reyes commented on your post") != null);
        tap(find(main.findViewById(R.id.recycler), "Benny Reyes commented on your post"));
        // The error layout must be both present and shown, not just inflated.
        await("the error", () -> main.findViewById(R.id.lnr_error) != null && main.findViewById(R.id.lnr_error).isShown());
    }

    @Test
    public void aPostOnTheWallOfTheUsersGroupIsNotifiedAndATapOpensTheWall() throws Exception {
        // named on Ben's phone, which sends the name encoded
        String groupId = moods.group(OTHER_NUMBER, URLEncoder.encode("Surf & Sun PH", "UTF-8"), OWN_NUMBER);
        otherPhone().createPost(OTHER_NUMBER, content("Trail at six"), groupId).toBlocking().first();
        openMoodsTab();
        tap(main.findViewById(R.id.id_2131297548));
        String posted = "Benny Reyes posted a new post in Surf & Sun PH";
        await("the notification", () -> find(main.findViewById(R.id.recycler), posted) != null);
        tap(find(main.findViewById(R.id.recycler), posted));
        await("the group wall", () -> main.findViewById(R.id.voopee_group_wall_list) != null
                && find(main.findViewById(R.id.voopee_group_wall_list), "Trail at six") != null);
        // The wall opened from the notification has the decoded group name as its title.
        assertEquals("Surf & Sun PH", main.toolbar.getTitle().toString());
    }
}
