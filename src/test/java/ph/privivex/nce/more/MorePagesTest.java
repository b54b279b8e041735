package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.more.settings.GeneralSettingsView;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * The More menu: each item opens its page under its own title, which the More tab shows again
 * after another tab, and back returns to the menu, a ringtone of the phone is picked and kept,
 * the design arrow shows the next theme, the Contacts tab leaves the More page, each tab shows its
 * own toolbar through ten tab changes, Tell my friends shares on Facebook, pushed news is listed,
 * a banner tapped on My Info opens the news, the debug screen (the Debug item) shows the
 * registrar the app is connected to, the More page hides the page under it, and a dial intent
 * over the News shows the dial pad alone.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest extends MoreTestBase {

    @Test
    public void eachMoreItemOpensItsScreenAndBackReturnsToTheMenu() {
        // row of the menu -> the page it shows and its title (0 is the header's picture)
        Object[][] items = {{0, MyInfoFragment.class, "My info"}, {3, TopUpManagerFragment.class, "Top up"},
                {5, GreetingVoicemailFragment.class, "Greeting and voicemail"}, {6, UsageFragment.class, "Usage"},
                {7, StopThisPersonFragment.class, "Stop this person"}, {8, CallForwardingView.class, "Call forwarding"},
                {9, DesignView.class, "Design"}, {10, SoundsFragment.class, "Sounds"},
                {12, GeneralSettingsView.class, "Settings"}, {13, AboutFragment.class, "About"},
                {14, HelpAndTutorialsView.class, "Help"}, {15, NewsActivity.class, "News"},
                {11, TellMyFriendsView.class, null}};
        for (Object[] item : items) {
            int position = (Integer) item[0];
            forgetStartedScreens();
            tapMoreItem(position);
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertNotNull("menu row " + position, page);
            assertEquals("menu row " + position, item[1], page.getClass());
            assertTrue("menu row " + position, page.isVisible());
            if (item[2] != null) {
                assertEquals("menu row " + position, item[2], String.valueOf(activity.toolbarManager.toolbar.getTitle()));
            }
            // another tab, then More again: the page is shown again
            activity.bottomBar.getTabWithId(2131296450).performClick();
            idleFor(150);
            activity.bottomBar.getTabWithId(2131296454).performClick();
            idleFor(300);
            page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals("More again at row " + position, item[1], page.getClass());
            assertTrue("More again at row " + position, page.isVisible());
            pressBackToTheMenu(position);
        }
        // "Tell my friends" also offers the apps to share with
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // "Minimize my bill" is a layout of its own
        tapMoreItem(4);
        View minimize = activity.findViewById(R.id.abroadLayout);
        assertNotNull(minimize);
        assertTrue(minimize.isShown());
        pressBackToTheMenu(4);
        assertFalse(minimize.isShown());
    }

    private void pressBackToTheMenu(int position) {
        activity.onBackPressed();
        idleFor(300);
        assertEquals("back from row " + position, 1, more().state);
        assertTrue("back from row " + position, MoreManager.getMoreView().isVisible());
        assertTrue("back from row " + position, activity.moreContainer.isShown());
    }

    @Test
    public void aRingtoneOfThePhoneIsPickedAndKept() {
        tapMoreItem(10);
        activity.findViewById(R.id.sounds_ringtone).performClick();
        idleFor(300);
        Dialog tones = ShadowDialog.getLatestDialog();
        NumberPickerView picker = (NumberPickerView) tones.findViewById(R.id.picker);
        // the app's own tone, then the phone's ringtones: a tap two rows below the middle picks the second
        float middle = picker.getHeight() / 2f;
        float row = (picker.getHeight() - picker.getPaddingTop() - picker.getPaddingBottom()) / 3f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, middle, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, middle + 2 * row, 0));
        idleFor(300);
        assertEquals("Marimba", picker.getContentByCurrValue());
        tones.findViewById(R.id.yesButton_BTN).performClick();
        idleFor(300);
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2",
                PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone_uri", ""));
        // the next time the ringtone is the one picked
        activity.findViewById(R.id.sounds_ringtone).performClick();
        idleFor(300);
        picker = (NumberPickerView) ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        assertEquals("Marimba", picker.getContentByCurrValue());
    }

    @Test
    public void theDesignArrowShowsTheNextThemeWhichIsSaved() {
        tapMoreItem(9);
        DesignView design = (DesignView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = (ViewPager) design.getView().findViewById(R.id.pager);
        int shown = pager.getCurrentItem();
        design.getView().findViewById(R.id.next_button_layout).performClick();
        idleFor(300);
        assertEquals(shown + 1, pager.getCurrentItem());
        design.getView().findViewById(R.id.btn_save).performClick();
        idleFor(300);
        assertEquals(shown + 1, Common.getInstance().getThemeIndex());
    }

    @Test
    public void theContactsTabLeavesTheMorePage() {
        moreMenu();
        assertTrue(activity.moreContainer.isShown());
        activity.bottomBar.getTabWithId(2131296450).performClick();
        idleFor(300);
        assertEquals(1, activity.currentPage);
        assertFalse(activity.moreContainer.isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMorePageHidesTheContactsPageUnderIt() {
        await("Ben on the contacts page", new Condition() {
            @Override
            public boolean met() {
                View ben = shownText(activity.getWindow().getDecorView(), "Ben Reyes");
                return ben != null && shows(ben);
            }
        });
        View ben = shownText(activity.getWindow().getDecorView(), "Ben Reyes");
        moreMenu();
        assertFalse(shows(ben));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDialIntentOverTheNewsShowsTheDialPadAlone() {
        tapMoreItem(15);
        View news = more().newsActivity.getView();
        assertTrue(shows(news));
        activityController.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:09171112222")));
        await("the number on the dial pad", new Condition() {
            @Override
            public boolean met() {
                View number = shownText(activity.getWindow().getDecorView(), "09171112222");
                return number != null && shows(number);
            }
        });
        assertFalse(shows(news));
    }

    @Test
    public void eachTabShowsItsOwnToolbarAfterTenSwitches() {
        int contacts = 2131296450, dialPad = 2131296451, messages = 2131296453, more = 2131296454;
        int[] tabs = {contacts, dialPad, messages, more, contacts, dialPad, more, messages, dialPad, contacts};
        for (int tab : tabs) {
            activity.bottomBar.getTabWithId(tab).performClick();
            idleFor(300);
            Menu menu = activity.toolbar.getMenu();
            String at = "tab " + tab + " at page " + activity.currentPage;
            assertEquals(at, tab == contacts, menu.findItem(R.id.action_go_to_nce_contacts) != null);
            assertEquals(at, tab == more, activity.moreContainer.isShown());
            assertEquals(at, tab == more, StringUtils.getString(2131624673).equals(String.valueOf(activity.toolbar.getTitle())));
            if (tab == dialPad || tab == more) {
                assertEquals(at, 0, menu.size());
            }
        }
    }

    @Test
    public void theDrawersAccountFooterOpensMyInfo() {
        activity.drawerLayout.openDrawer(Gravity.START);
        idleFor(300);
        activity.findViewById(R.id.footer).performClick();
        idleFor(600);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(page), page instanceof MyInfoFragment && page.isVisible());
    }

    @Test
    public void tellMyFriendsStartsTheFacebookShare() {
        tapMoreItem(11);
        TellMyFriendsView tell = more().tellMyFriendsView;
        forgetStartedScreens();
        View facebook = tell.getView().findViewById(R.id.Share_via_Facebook_TellMyFriendsView);
        assertTrue(facebook.isShown());
        facebook.performClick();
        idleFor(300);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(share);
        assertTrue(share.toString(), share.getComponent().getClassName().startsWith("com.facebook."));
    }

    @Test
    public void pushedNewsIsListed() {
        assertTrue(server.pushNews(OWN_NUMBER, "insert", "Free calls", "All weekend", "http://news.example/weekend", ""));
        await("news stored", new Condition() {
            @Override
            public boolean met() {
                return NewsTable.getCount() == 1;
            }
        });
        tapMoreItem(15);
        await("news listed", new Condition() {
            @Override
            public boolean met() {
                return more().newsActivity.newsAdapter != null && more().newsActivity.newsAdapter.getCount() == 1;
            }
        });
        assertEquals("http://news.example/weekend", more().newsActivity.newsAdapter.extras[0]);
    }

    @Test
    public void aBannerTappedOnMyInfoOpensTheNews() throws Exception {
        File picture = new File(context.getCacheDir(), "banner.png");
        ImageIO.write(new BufferedImage(80, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        server.addBanner("Free calls", picture.toURI().toString(), System.currentTimeMillis() + 3600000L);
        assertTrue(server.pushBanners(OWN_NUMBER));
        tapMoreItem(0);
        await("the banner over My Info", new Condition() {
            @Override
            public boolean met() {
                return activity.bannerView.isShown() && activity.bannerView.getDrawable() != null;
            }
        });
        activity.bannerView.performClick();
        idleFor(300);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(page), page instanceof NewsActivity && page.isVisible());
    }

    @Test
    public void debugScreenShowsTheRegistrarConnection() {
        forgetStartedScreens();
        tapMoreItem(16);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugInfoActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DebugInfoActivity> controller = screen(Robolectric.buildActivity(DebugInfoActivity.class, started)).setup();
        String connection = ((TextView) controller.get().findViewById(R.id.connText)).getText().toString();
        assertEquals("Connection: REPRO: " + PriorityRegList.currentIp + ":" + PriorityRegList.currentPort, connection);
    }
}
