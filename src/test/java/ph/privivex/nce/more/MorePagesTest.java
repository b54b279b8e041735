package ph.privivex.nce.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import ph.privivex.nce.Constants;
import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeAboutActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.more.settings.GeneralSettingsView;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * The More menu: each item opens its page under its own title, which the More tab shows again
 * after another tab, and back returns to the menu, Minimize's loading ends with the synchronize
 * service's answer, a ringtone of the phone is picked, kept on a later start and rung by an
 * incoming call, usage shows the app's counts and the month picked, About the version the server
 * offers with its update and legal links, general settings take effect and are kept on a later
 * start, the design arrow shows the next theme, each help topic shows alone and the help's back
 * button shows the topics again, as a later start on a topic does, the Contacts tab leaves the
 * More page, each tab shows its own toolbar through ten tab changes, Tell my friends shares on
 * Facebook, pushed news is listed,
 * a banner tapped on My Info opens the news, the debug screen (the Debug item) shows the
 * registrar the app is connected to and, below its action bar, emails a battery test from the
 * bar's overflow, the More page hides the page under it, a dial intent over the More page
 * shows the dial pad alone, marked on the bar, and the menu's presence switch shows the presence set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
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
    public void minimizeLoadsUntilTheAnswerNotUntilItsTimeOut() {
        tapMoreItem(4);
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // the answer ends it, long before the 30 s time-out
        await("the loading ended", new Condition() {
            @Override
            public boolean met() {
                return !loading.isShowing();
            }
        });
        idleFor(300);
        assertTrue(activity.findViewById(R.id.layout_minimize_start).isShown());
        assertNull(shownText(activity.getWindow().getDecorView(), context.getString(R.string.popup_update_request_timed_out)));
    }

    @Test
    public void aRingtoneOfThePhoneIsPickedKeptAndRungByACall() throws Exception {
        tapMoreItem(10);
        scrollToAndTap(activity.findViewById(R.id.sounds_ringtone));
        idleFor(300);
        Dialog tones = ShadowDialog.getLatestDialog();
        NumberPickerView picker = (NumberPickerView) tones.findViewById(R.id.picker);
        // the app's own tone, then the phone's ringtones: a tap two rows below the middle picks the second
        UserTap.assertReachable(picker);
        float middle = picker.getHeight() / 2f;
        float row = (picker.getHeight() - picker.getPaddingTop() - picker.getPaddingBottom()) / 3f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, middle, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, middle + 2 * row, 0));
        idleFor(300);
        assertEquals("Marimba", picker.getContentByCurrValue());
        UserTap.tap(tones.findViewById(R.id.yesButton_BTN));
        idleFor(300);
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2",
                PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone_uri", ""));
        // the next time, also after a later start, the ringtone is the one picked
        restartApp();
        tapMoreItem(10);
        scrollToAndTap(activity.findViewById(R.id.sounds_ringtone));
        idleFor(300);
        picker = (NumberPickerView) ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        assertEquals("Marimba", picker.getContentByCurrValue());
        UserTap.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton_BTN));
        // an incoming call rings with it
        SipTestUserAgent caller = new SipTestUserAgent(OTHER_NUMBER, SettingsProvider.sipDomain, SettingsProvider.sipDomain,
                SettingsProvider.sipPort);
        try {
            caller.register(3600);
            forgetStartedScreens();
            caller.call(OWN_NUMBER);
            openStarted(CallScreenActivity.class);
            assertNotNull("the call rings", CallScreenActivity.ringtonePlayer);
            assertEquals(DataSource.toDataSource(context, Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2")),
                    shadowOf(CallScreenActivity.ringtonePlayer).getDataSource());
        } finally {
            caller.close();
        }
    }

    @Test
    public void eachHelpTopicShowsAloneAndItsBackButtonShowsTheTopicsAgain() {
        tapMoreItem(14);
        HelpAndTutorialsView help = more().helpView;
        String[] topics = context.getResources().getStringArray(R.array.help_titles);
        for (int i = 0; i < topics.length; i++) {
            UserTap.tapRow(help.listView, i);
            idleFor(300);
            TextView title = (TextView) help.getView().findViewById(R.id.help_view_title);
            assertEquals(topics[i], title.getText().toString());
            assertTrue(UserTap.reachable(title));
            assertFalse(help.listView.isShown());
            UserTap.tap(help.getView().findViewById(R.id.help_back_button));
            idleFor(300);
            assertTrue(UserTap.reachable(help.listView));
            assertFalse(title.isShown());
        }
    }

    @Test
    public void aLaterStartOnAHelpTopicShowsTheTopicsAndBackTheMenu() throws Exception {
        tapMoreItem(14);
        UserTap.tapRow(more().helpView.listView, 1);
        idleFor(300);
        restartApp();
        await("the help topics", () -> more().helpView != null && more().helpView.listView != null
                && UserTap.reachable(more().helpView.listView));
        activity.onBackPressed();
        idleFor(300);
        assertTrue(UserTap.reachable(MoreManager.getMoreView().getView()));
    }

    @Test
    public void usageShowsTheAppsCountsAndTheMonthPicked() {
        tapMoreItem(6);
        View page = shownPage().getView();
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        String[] months = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        assertEquals(months[month] + " " + now.get(Calendar.YEAR), ((TextView) page.findViewById(R.id.usage_month)).getText().toString());
        TextView counts = (TextView) page.findViewById(R.id.usage_app_statistics);
        assertTrue(UserTap.reachable(counts));
        // the one start of a new install
        assertTrue(counts.getText().toString().contains("Launches: 1\n"));

        // the month row opens the months; a tap a row below the middle (above it in December)
        // picks the next one (the one before)
        UserTap.tap(page.findViewById(R.id.usage_month_layout));
        idleFor(300);
        Dialog picking = ShadowDialog.getLatestDialog();
        NumberPickerView picker = (NumberPickerView) picking.findViewById(R.id.list);
        UserTap.assertReachable(picker);
        int step = month == 11 ? -1 : 1;
        float middle = picker.getHeight() / 2f;
        float row = (picker.getHeight() - picker.getPaddingTop() - picker.getPaddingBottom()) / 3f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, middle, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, middle + step * row, 0));
        UserTap.tap(picking.findViewById(R.id.confirmButton));
        idleFor(300);
        assertEquals(months[month + step] + " " + now.get(Calendar.YEAR),
                ((TextView) shownPage().getView().findViewById(R.id.usage_month)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionTheServerOffersAndOpensTheUpdateAndTheLegalPages() throws Exception {
        // the server offers a newer version, which a later start learns as it registers
        server.setLatestVersion("9.9.9");
        restartApp();
        tapMoreItem(13);
        View page = shownPage().getView();
        assertEquals(VoopeeApplication.getAppVersionName(), ((TextView) page.findViewById(R.id.currentversion)).getText().toString());
        assertEquals("9.9.9", ((TextView) page.findViewById(R.id.latestversion)).getText().toString());
        forgetStartedScreens();
        Object[][] links = {{R.id.button_update_now, Constants.marketUri.toString()},
                {R.id.termsofviw, VoopeeAboutActivity.TERMS_URL}, {R.id.privacypolicyview, VoopeeAboutActivity.PRIVACY_URL}};
        for (Object[] link : links) {
            UserTap.tap(page.findViewById((Integer) link[0]));
            idleFor(300);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test
    public void generalSettingsTakeEffectAndAreKeptOnALaterStart() throws Exception {
        tapMoreItem(12);
        // the screen kept on, no haptic feedback, reports of secure MMS, no message text in notifications,
        // no contacts sync
        for (int id : new int[] {R.id.wakelock, R.id.haptic, R.id.reportSwitch, R.id.previewSwitch, R.id.contactSyncSwitch}) {
            scrollToAndTap(more().generalSettingsView.getView().findViewById(id));
        }
        idleFor(300);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(activity.getWindow().getDecorView().isHapticFeedbackEnabled());
        await("the report setting on the server", () -> "Opt1=1".equals(server.getSetting(OWN_NUMBER, "SET_SECURE_MMS")));

        restartApp();
        tapMoreItem(12);
        View page = more().generalSettingsView.getView();
        assertTrue(((CompoundButton) page.findViewById(R.id.wakelock)).isChecked());
        assertFalse(((CompoundButton) page.findViewById(R.id.haptic)).isChecked());
        assertTrue(((CompoundButton) page.findViewById(R.id.reportSwitch)).isChecked());
        assertFalse(((CompoundButton) page.findViewById(R.id.previewSwitch)).isChecked());
        assertFalse(((CompoundButton) page.findViewById(R.id.contactSyncSwitch)).isChecked());
    }

    @Test
    public void theCoreSwitchShowsWhatWasSavedOnALaterStart() throws Exception {
        tapMoreItem(12);
        CompoundButton core = (CompoundButton) more().generalSettingsView.getView().findViewById(R.id.coreToggleSwitch);
        boolean saved = !core.isChecked();
        scrollToAndTap(core);
        idleFor(300);

        restartApp();
        tapMoreItem(12);
        assertEquals(saved, ((CompoundButton) more().generalSettingsView.getView().findViewById(R.id.coreToggleSwitch)).isChecked());
    }

    private Fragment shownPage() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theDesignArrowShowsTheNextThemeWhichIsSaved() {
        tapMoreItem(9);
        DesignView design = (DesignView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = (ViewPager) design.getView().findViewById(R.id.pager);
        int shown = pager.getCurrentItem();
        UserTap.tap(design.getView().findViewById(R.id.next_button_layout));
        idleFor(300);
        assertEquals(shown + 1, pager.getCurrentItem());
        UserTap.tap(design.getView().findViewById(R.id.btn_save));
        idleFor(300);
        assertEquals(shown + 1, Common.getInstance().getThemeIndex());
    }

    @Test
    public void theContactsTabLeavesTheMorePage() {
        moreMenu();
        assertTrue(activity.moreContainer.isShown());
        UserTap.tap(activity.bottomBar.getTabWithId(2131296450));
        idleFor(300);
        assertEquals(1, activity.currentPage);
        assertFalse(activity.moreContainer.isShown());
    }

    @Test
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDialIntentOverTheMorePageShowsTheDialPadAloneMarkedOnTheBar() {
        // the dial pad is the pager's page under the More page
        UserTap.tap(activity.bottomBar.getTabWithId(2131296451));
        idleFor(300);
        UserTap.tap(activity.bottomBar.getTabWithId(2131296454));
        idleFor(300);
        View menu = MoreManager.getMoreView().getView();
        assertTrue(shows(menu));
        activityController.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:09171112222")));
        await("the number on the dial pad", new Condition() {
            @Override
            public boolean met() {
                View number = shownText(activity.getWindow().getDecorView(), "09171112222");
                return number != null && shows(number);
            }
        });
        assertFalse(shows(menu));
        assertTrue(activity.bottomBar.getTabWithId(2131296451).isSelected());
        // a tap on More shows the More menu again
        UserTap.tap(activity.bottomBar.getTabWithId(2131296454));
        idleFor(300);
        assertTrue(shows(MoreManager.getMoreView().getView()));
    }

    @Test
    public void eachTabShowsItsOwnToolbarAfterTenSwitches() {
        int contacts = 2131296450, dialPad = 2131296451, messages = 2131296453, more = 2131296454;
        int[] tabs = {contacts, dialPad, messages, more, contacts, dialPad, more, messages, dialPad, contacts};
        for (int tab : tabs) {
            UserTap.tap(activity.bottomBar.getTabWithId(tab));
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
    public void theMenusPresenceSwitchShowsThePresenceSet() {
        await("registered at the server", () -> server.isRegistered(OWN_NUMBER));
        moreMenu();
        assertTrue(menuPresenceSwitch().isChecked());
        // off after its confirmation, on again at once
        UserTap.tap(menuPresenceSwitch());
        idleFor(300);
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        await("offline on the server", () -> "closed".equals(server.getPresence(OWN_NUMBER)));
        idleFor(300);
        assertFalse(menuPresenceSwitch().isChecked());
        UserTap.tap(menuPresenceSwitch());
        await("online on the server", () -> "open".equals(server.getPresence(OWN_NUMBER)));
        idleFor(300);
        assertTrue(menuPresenceSwitch().isChecked());
    }

    /** The switch of the More menu's presence row (the second row under the header). */
    private static CompoundButton menuPresenceSwitch() {
        RecyclerView list = (RecyclerView) MoreManager.getMoreView().getView().findViewById(R.id.more_list);
        return (CompoundButton) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.novoopeeSwitch);
    }

    @Test
    public void theDrawersAccountFooterOpensMyInfo() {
        activity.drawerLayout.openDrawer(Gravity.START);
        idleFor(300);
        UserTap.tap(activity.findViewById(R.id.footer));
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
        scrollToAndTap(facebook);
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
    public void newsKeptWithTheOldMobilePageOpensTheOneTapped() {
        // a row kept from before with the old mobile page, then a newer one listed above it
        NewsTable.insert("Acme", "Acme", "http://www.acme.example/mobile/index.html", "", "default", "0");
        NewsTable.insert("Free calls", "All weekend", "http://news.example/weekend", "", "", "0");
        tapMoreItem(15);
        await("news listed", () -> more().newsActivity.newsAdapter != null && more().newsActivity.newsAdapter.getCount() == 2);
        forgetStartedScreens();
        UserTap.tapRow(more().newsActivity.newsList, 1);
        assertEquals("http://www.acme.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBannerTappedOnMyInfoOpensTheNews() throws Exception {
        File picture = new File(context.getCacheDir(), "banner.png");
        ImageIO.write(new BufferedImage(80, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        server.addBanner("Free calls", picture.toURI().toString(), System.currentTimeMillis() + 3600000L);
        assertTrue(server.pushBanners(OWN_NUMBER));
        signedUpAsAna();
        tapMoreItem(0);
        // once the server's answer has ended my info's Loading dialog
        await("the banner over My Info", new Condition() {
            @Override
            public boolean met() {
                handOnToTheMainScreen();
                return !ShadowDialog.getLatestDialog().isShowing() && activity.bannerView.isShown() && activity.bannerView.getDrawable() != null;
            }
        });
        UserTap.tap(activity.bannerView);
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

    @Test
    public void debugScreensOverflowEmailsTheBatteryTestAsAnAttachmentAndLeavesTheOtherTabs() throws Exception {
        // the phone's shared storage, mounted as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DebugInfoActivity debug = debugScreenWithABatteryTest();

        // the screen's action bar, its content below it, and its overflow
        View bar = debug.findViewById(R.id.action_bar);
        int[] barAt = new int[2];
        int[] contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        debug.findViewById(android.R.id.content).getLocationInWindow(contentAt);
        assertTrue(contentAt[1] >= barAt[1] + bar.getHeight());
        View overflow = first(bar, view -> view.isShown() && "More options".contentEquals(String.valueOf(view.getContentDescription())));
        assertNotNull("the overflow shows", overflow);
        emailBatteryTestAsAnAttachment(debug, overflow);
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Battery Test Result", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(attached.toPath()), StandardCharsets.UTF_8).contains("VoopeeMem(MB)"));

        // the other tabs have no menu, so no overflow
        for (int tab : new int[] {R.id.summaryTab, R.id.detailsTab, R.id.statsTab}) {
            touchTab(debug, tab);
            assertNull(first(bar, view -> view.isShown() && "More options".contentEquals(String.valueOf(view.getContentDescription()))));
        }
    }

    @Test
    public void debugScreensBatteryTestEmailedAsAnAttachmentWithoutSharedStorageStartsNoMail() throws Exception {
        // the phone's shared storage is not mounted, and no file of the test was saved before
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        DebugInfoActivity debug = debugScreenWithABatteryTest();
        emailBatteryTestAsAnAttachment(debug, first(debug.findViewById(R.id.action_bar),
                view -> view.isShown() && "More options".contentEquals(String.valueOf(view.getContentDescription()))));
        // no mail without the file; the screen stays and says why
        assertNull(shadowOf(debug).getNextStartedActivity());
        assertFalse(debug.isFinishing());
        assertEquals(debug.getString(R.string.sd_card_not_available), String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** The debug screen opened from More, with the phone's battery as it reports it and a battery test of a minute started on the graph tab. */
    private DebugInfoActivity debugScreenWithABatteryTest() {
        forgetStartedScreens();
        tapMoreItem(16);
        DebugInfoActivity debug = screen(Robolectric.buildActivity(DebugInfoActivity.class,
                shadowOf(activity).getNextStartedActivity())).setup().get();
        idleFor(300);
        // the phone's battery, as it reports it; the graph tab, then a battery test of a minute
        debug.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        touchTab(debug, R.id.graphTab);
        ((TextView) debug.findViewById(R.id.interval_hours)).setText("1");
        ((TextView) debug.findViewById(R.id.duration_hours)).setText("1");
        UserTap.tap(debug.findViewById(R.id.start_test));
        idleFor(300);
        return debug;
    }

    /** The overflow's "Email battery test", then the dialog's attachment button. */
    private void emailBatteryTestAsAnAttachment(DebugInfoActivity debug, View overflow) {
        UserTap.tap(overflow);
        idleFor(300);
        ListView items = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(debug.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            items = items != null ? items : listShowing(window, "Email battery test");
        }
        int email = 0;
        while (!"Email battery test".equals(String.valueOf(items.getItemAtPosition(email)))) {
            email++;
        }
        UserTap.tapRow(items, email);
        idleFor(300);
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE));
        idleFor(300);
    }

    /** A tab of the debug screen, touched as a finger does (the tabs act on the touch's end). */
    private static void touchTab(DebugInfoActivity debug, int id) {
        View tab = debug.findViewById(id);
        UserTap.assertReachable(tab);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(300);
    }

    /** The list under root that shows an item of that text, or null. */
    private static ListView listShowing(View root, String text) {
        return (ListView) first(root, view -> view instanceof ListView && view.isShown() && IntStream.range(0, ((ListView) view).getCount())
                .anyMatch(i -> text.equals(String.valueOf(((ListView) view).getItemAtPosition(i)))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDialIntentWithoutANumberOverTheMorePageShowsTheEmptyDialPad() {
        UserTap.tap(activity.bottomBar.getTabWithId(2131296454));
        idleFor(300);
        final View menu = MoreManager.getMoreView().getView();
        assertTrue(shows(menu));
        activityController.newIntent(new Intent(Intent.ACTION_DIAL));
        await("the dial pad", new Condition() {
            @Override
            public boolean met() {
                return activity.bottomBar.getTabWithId(2131296451).isSelected() && !shows(menu);
            }
        });
        assertEquals("", ((TextView) activity.findViewById(R.id.dialNumber)).getText().toString());
    }
}
