/*
 * Robolectric tests for the groups of the Moods tab: the groups list, a group's wall, its info
 * page with settings, leaving a group, and posting to and deleting from its wall. Groups and posts
 * are created in `moods` or through `otherPhone()` before `openMoodsTab()`. Results are then
 * checked twice: in the views, by polling `await`, and on the service, by blocking reads through
 * `otherPhone()`. Menu items are reached with `tapMenuItem` on `main.toolbar` by their label
 * strings.
 */
package ph.privivex.nce.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;

import ph.privivex.nce.moods.model.MoodsSetGroupSettingsModel;
import ph.privivex.nce.moods.presenter.MoodsGroupInfoPresenter;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;

/**
 * The groups of the Moods tab: a group's wall, info and settings, leaving it, and a post on its wall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class MoodsGroupsTest extends MoodsStandInTestBase {

    @Test
    public void theGroupsListShowsTwoGroupsOneOpensWithItsSettingsAndIsLeft() throws Exception {
        // The group id is kept for the later settings read and the membership check.
        String hikers = moods.group(OTHER_NUMBER, "Hikers", OWN_NUMBER);
        moods.group(OTHER_NUMBER, "Cooks", OWN_NUMBER);
        // silenced by this user before, so the page shows once the group's settings have come
        MoodsSetGroupSettingsModel silenced = new MoodsSetGroupSettingsModel();
        silenced.setALLOW_MEMBERS_TO_POST(1);
        silenced.setSILENCE_GROUP(1);
        // The settings are saved on the own number's behalf before the tab opens, so the first
        // load of the info page reads them.
        otherPhone().updateGroupByMember(OWN_NUMBER, hikers, "", null, "", silenced.toString()).toBlocking().first();
        openMoodsTab();
        tap(main.findViewById(R.id.btnGroup));
        await("the groups", () -> texts(main.findViewById(R.id.group_list)).containsAll(Arrays.asList("Hikers", "Cooks")));
        tap(find(main.findViewById(R.id.group_list), "Hikers"));
        await("the group wall", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
        // This toolbar item opens the group's info page, as the next wait checks.
        tapMenuItem(main.toolbar, "2131297541");
        SwitchCompat silence = main.findViewById(R.id.sc_silence);
        // The wait needs both a member's name and the checked switch, because the switch reflects
        // settings that arrive separately from the member list.
        await("the group info", () -> texts(main.findViewById(R.id.moods_screen)).contains("Ben Reyes")
                && silence.isChecked());
        assertEquals("Hikers", ((TextView) main.findViewById(R.id.group_info_group_name)).getText().toString());
        assertTrue(silence.isShown());
        // A non-zero height shows that the settings section has been laid out and not just
        // inflated.
        assertTrue(main.findViewById(R.id.rl_settings).getHeight() > 0);
        // Tapping the switch turns silence off before Save sends the settings.
        tap(silence);
        tapMenuItem(main.toolbar, "Save");
        // saved, the group's wall shows again, with no error
        await("the group wall again", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
        // No view in the decor view shows this text once the save has gone through.
        assertNull(find(main.getWindow().getDecorView(), "2131624982"));
        // The service now holds 0 for silence, read back for the own number.
        assertEquals(0, otherPhone().getGroupSettings(OWN_NUMBER, hikers).toBlocking().first().getUser().getSILENCE_GROUP());
        tapMenuItem(main.toolbar, "2131297541");
        // the page loads under a dialog, which takes the taps (and keeps Leave from sending) until it is gone
        await("the group info again", () -> find(topWindow(), "2131624963") == null);

        // Each round drags only if the button exists but cannot be reached, and the await repeats
        // until it can be.
        await("the leave button scrolled to", () -> {
            View leave = main.findViewById(R.id.moods_info_leave_button);
            if (leave != null && !UserTap.reachable(leave)) {
                // the page scrolls: its list's parent, the scroll view, is dragged
                dragUp((View) leave.getParent().getParent(), 150);
            }
            return UserTap.reachable(leave);
        });
        // The leave button opens a confirmation, which is answered on the next line in the top
        // window.
        tap(main.findViewById(R.id.moods_info_leave_button));
        tap(find(topWindow(), "2131624907"));
        await("the groups left", () -> texts(main.findViewById(R.id.group_list)).contains("Cooks")
                && !texts(main.findViewById(R.id.group_list)).contains("Hikers"));
        // Membership is checked on the service as well as in the list.
        assertFalse(moods.groupMembers(hikers).contains(OWN_NUMBER));
    }

    @Test
    public void aGroupWallOpensItsInfoAfterAPostOfAnotherMemberWasOpened() throws Exception {
        // named on Ben's phone, which sends the name encoded
        String groupId = moods.group(OTHER_NUMBER, URLEncoder.encode("Surf & Sun PH", "UTF-8"), OWN_NUMBER);
        otherPhone().createPost(OTHER_NUMBER, content("Trail at six"), groupId).toBlocking().first();
        openMoodsTab();
        tap(main.findViewById(R.id.btnGroup));
        await("the groups", () -> find(main.findViewById(R.id.group_list), "Surf & Sun PH") != null);
        tap(find(main.findViewById(R.id.group_list), "Surf & Sun PH"));
        await("the group post", () -> main.findViewById(R.id.voopee_group_wall_list) != null
                && find(main.findViewById(R.id.voopee_group_wall_list), "Trail at six") != null);
        // The wall's toolbar title is the decoded group name.
        assertEquals("Surf & Sun PH", main.toolbar.getTitle().toString());
        tap(find(main.findViewById(R.id.voopee_group_wall_list), "Trail at six"));
        await("the post open", () -> main.findViewById(R.id.et_compose_comment) != null);
        main.onBackPressed();
        await("the group wall again", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
        assertEquals("Surf & Sun PH", main.toolbar.getTitle().toString());
        // After returning from a post, the info item has to be both visible and enabled again.
        MenuItem info = main.toolbar.getMenu().findItem(R.id.id_2131297541);
        assertTrue(info.isVisible() && info.isEnabled());
        tapMenuItem(main.toolbar, "2131297541");
        await("the group info", () -> main.findViewById(R.id.group_info_group_name) != null);
        // Back goes first from the info page to the wall, then from the wall to the groups list,
        // where the title reverts to "Moods".
        main.onBackPressed();
        await("the group wall from its info", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
        assertEquals("Surf & Sun PH", main.toolbar.getTitle().toString());
        main.onBackPressed();
        await("the groups again", () -> find(main.findViewById(R.id.group_list), "Surf & Sun PH") != null);
        assertEquals("Moods", main.toolbar.getTitle().toString());
    }

    @Test
    public void aGroupsInfoLeftWithNoChangeLeavesNothingOnTheEventBus() throws Exception {
        moods.group(OTHER_NUMBER, "Hikers", OWN_NUMBER);
        openMoodsTab();
        openGroupWall("Hikers");
        tapMenuItem(main.toolbar, "2131297541");
        await("the group info", () -> main.findViewById(R.id.group_info_group_name) != null);
        // The presenter is taken while the info fragment is still open, so it can be checked after
        // the page is left.
        MoodsGroupInfoPresenter presenter = main.moodsManager.getGroupInfoFragment().presenter;
        main.onBackPressed();
        await("the group wall from its info", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
        // Leaving with no change must not keep the presenter registered on the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(presenter));
    }

    @Test
    public void aMemberPostsOnTheGroupWallFromItsComposeButton() throws Exception {
        String groupId = moods.group(OTHER_NUMBER, "Hikers", OWN_NUMBER);
        // One post by another member plus two by the own number make three, so the new post brings
        // the group feed to four.
        otherPhone().createPost(OTHER_NUMBER, content("Trail at six"), groupId).toBlocking().first();
        // two posts the user made on the wall before
        otherPhone().createPost(OWN_NUMBER, content("Meet at the gate"), groupId).toBlocking().first();
        otherPhone().createPost(OWN_NUMBER, content("Bring water"), groupId).toBlocking().first();
        openMoodsTab();
        openGroupWall("Hikers");
        // The compose button on a group's wall starts the post activity that `openStarted` picks
        // up.
        tap(main.composeButton);
        MoodsPostActivity post = UserTap.openStarted(screens, MoodsPostActivity.class);
        post.etMoodPost.setText("Hi team");
        tapMenuItem(post.findViewById(R.id.toolbar), "Post");
        await("the group post", () -> texts(main.findViewById(R.id.voopee_group_wall_list)).contains("Hi team"));
        // 3 seeded posts + 1 new = 4 in the group feed, read with a page size of 10.
        assertEquals(4, otherPhone().getGroupFeed(OTHER_NUMBER, groupId, "", 10).toBlocking().first()
                .getMoodsActivityModel().size());
        // a group's post stays out of the news feed
        assertNull(otherPhone().getNewsFeed(OTHER_NUMBER, "", 10).toBlocking().first().getMoodsActivityModel());

        // two of the user's posts deleted from the wall, one after the other: each row leaves at once
        for (String deleted : Arrays.asList("Bring water", "Hi team")) {
            await("the row of " + deleted, () -> find(main.findViewById(R.id.voopee_group_wall_list), deleted) != null);
            // the wall redraws its rows when a page comes, which swaps a row's views
            tapUntil("the menu of " + deleted, () -> row(main.findViewById(R.id.voopee_group_wall_list), deleted)
                    .findViewById(R.id.btnMore), () -> find(topWindow(), "Delete") != null);
            tap(find(topWindow(), "Delete"));
            // The first OK confirms the delete, and the second closes the popup that follows.
            tap(find(topWindow(), "OK"));
            // the "deleting post" popup
            tap(find(topWindow(), "OK"));
            // Each row has to leave the wall before the loop moves to the next post.
            await("the deleted post " + deleted, () -> !texts(main.findViewById(R.id.voopee_group_wall_list)).contains(deleted));
        }
        List<String> shown = texts(main.findViewById(R.id.voopee_group_wall_list));
        assertTrue(shown.containsAll(Arrays.asList("Meet at the gate", "Trail at six")));
        assertFalse(shown.contains("Bring water") || shown.contains("Hi team"));
        // 4 posts - 2 deleted = 2 left in the group feed on the service.
        assertEquals(2, otherPhone().getGroupFeed(OTHER_NUMBER, groupId, "", 10).toBlocking().first()
                .getMoodsActivityModel().size());
    }
}
