package ph.privivex.nce;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.roughike.bottombar.BottomBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadAddContactMaterialBottomSheet;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.dialogs.NCEFavoritesDialog;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.fragment.MoodsGroupInfoFragment;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity
        implements
        AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * handleContactChange and setMoreView use instance rather than this, so it must be set before
     * they run.
     */
    static HalfPriceAndroidClientActivity instance;
    public static int valueC;
    public static int valueA = 0;
    public static int valueB = 0;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static boolean flagL = false;
    public static boolean flagM = true;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagQ = false;
    public static boolean isFragmentRestored = false;
    public static boolean flagS = false;
    public static boolean isBadgeShown = false;
    public static boolean flagV = false;
    public static boolean flagY = false;
    private static boolean hasProfileIntent = false;
    private static HalfPriceService halfPriceService = null;
    public boolean isAnchored;
    Uri contactUri;
    public MyConnectionsDialog myConnectionsDialog;
    public GenericDialog genericDialog;
    public Toolbar toolbar;
    public NCEFavoritesDialog favoritesDialog;
    public NotificationManager notificationManager;

    public PeopleManager peopleManager;
    public MessagesManager messagesManager;
    public MoreManager moreManager;
    public FabButtonManager fabButtonManager;
    public ToolbarManager toolbarManager;

    public FrameLayout contentFrame;
    public BottomBar bottomBar;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public SlidingUpPanelLayout slidingPanel;
    private LinearLayout footerLayout;
    private ImageView footerImage;
    private TextView footerTitle, footerSubtitle;
    private DialPadAddContactMaterialBottomSheet addContactBottomSheet;
    private ServiceConnection serviceConnection;
    public String contactNumber;
    public String contactName;
    public Uri sharedUri;
    public int currentPage;
    public String contactId;
    public String lastAddress;
    private boolean isSearching;
    /**
     * Starts at 0, so the first tap is accepted once more than a second has passed since boot.
     */
    private long lastOptionsClickTime;

    /**
     * The toolbar scrolls away with content, re-enters on any reverse scroll and snaps fully in or
     * out. The cast requires the toolbar's parent to be an AppBarLayout.
     */
    public final void setToolbarScrollFlags() {
        if (toolbar != null) {
            AppBarLayout.LayoutParams localLayoutParams = (AppBarLayout.LayoutParams)
                    toolbar.getLayoutParams();
            localLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean flag;
        // Until contentFrame exists the menu is left alone and false is returned. After that,
        // toolbar, drawerToggle and the managers are used without null checks.
        if (contentFrame == null) {
            flag = false;
        } else {
            new StringBuilder("onCreateOptionsMenu:: START :: ").append(currentPage);
            // Menus are inflated into the toolbar's own menu, and this runs each time the menu is
            // prepared. Both menus are cleared so items are not duplicated.
            toolbar.getMenu().clear();
            menu.clear();

            // Toolbar navigation taps act as a back press. The listener is set again on every
            // prepare.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The label lets the nested More-page switch leave the whole page switch with flag
            // still true via "break pageSwitch". A plain break there falls through to "flag =
            // false" instead.
            pageSwitch:
            switch (currentPage) {
                case 1: {
                    ToolbarManager manager = toolbarManager;
                    new StringBuilder("contactToolbar: ").append("HalfPriceAndroidClientActivity").append(" : ")
                            .append(manager.contactsState);
                    manager.resetToolbar();
                    manager.toolbar.setTitle(StringUtils.getString(2131624223));
                    switch (manager.contactsState) {
                        case 1: {
                            manager.toolbar.inflateMenu(2131492903);
                            // The search item is looked up in menu, not in the toolbar menu. When
                            // it is missing, the search view setup is skipped.
                            MenuItem item = menu.findItem(2131297981);
                            if (item != null) {
                                manager.searchView = (SearchView) MenuItemCompat.getActionView(item);
                                manager.searchView.setQueryHint("Search");
                                manager.searchView.setFocusable(true);
                                manager.searchView.setOnQueryTextListener(manager.activity);
                                manager.searchView.setOnSearchClickListener(
                                        new ToolbarManager.SearchClickListener(manager));
                                manager.searchView.setOnCloseListener(
                                        new ToolbarManager.SearchCloseListener(manager));
                                MenuItemCompat.setOnActionExpandListener(item,
                                        new ToolbarManager.SearchExpandListener(manager));
                            }
                            flag = true;
                            break;
                        }
                        case 2:
                            flag = false;
                            break;
                        case 3:
                            manager.toolbar.inflateMenu(2131492899);
                            flag = true;
                            break;
                        default:
                            manager.toolbar.inflateMenu(2131492903);
                            manager.toolbar.setOnMenuItemClickListener(
                                    new ToolbarManager.ContactsMenuClickListener(manager));
                            flag = true;
                            break;
                    }
                    break;
                }

                case 2:
                    // Page 2 only resets the FAB and leaves the toolbar menu cleared.
                    fabButtonManager.resetFab();

                    flag = true;
                    break;

                case 3:
                    // Page 3 returns whatever the toolbar manager decides.
                    flag = toolbarManager.updateToolbarMenu("HalfPriceAndroidClientActivity", menu);
                    break;

                case 4: {
                    ToolbarManager manager = toolbarManager;
                    manager.resetToolbar();
                    Common.getInstance();
                    Common.loadSettings();
                    // Settings are reloaded before reading the user number. "-1" marks a number
                    // that is invalid or has no contact.
                    String userNumber = Common.getInstance().getUserNumber();
                    String phoneContactId;
                    if (ContactDetailsManager.isValidNumber(userNumber)
                            && ContactDetailsManager.hasContact(userNumber)) {
                        phoneContactId = ContactDetailsManager.getContactId(userNumber);
                    } else {
                        phoneContactId = "-1";
                    }
                    if (!phoneContactId.equals("-1")) {
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(phoneContactId))
                                .toString();
                    }
                    switch (manager.moodsState) {
                        case 1:
                        case 7: {
                            manager.toolbar.inflateMenu(2131492900);
                            MenuItem item = manager.toolbar.getMenu().findItem(2131297548);
                            // This assumes the inflated item has a RelativeLayout action view
                            // containing the badge image.
                            RelativeLayout actionView = (RelativeLayout) item.getActionView();
                            ImageView badge = (ImageView) actionView.findViewById(2131297646);
                            // badge is shown only while there are pending items
                            if (Common.getInstance().getPendingCount() > 0) {
                                badge.setVisibility(0);
                            } else {
                                badge.setVisibility(8);
                            }
                            actionView.setOnClickListener(new ToolbarManager.BadgeClickListener(manager, item));
                            // States 1 and 7 inflate two menus. The badge menu goes first so its
                            // items come before the shared ones.
                            manager.toolbar.inflateMenu(2131492894);
                            flag = true;
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 9:
                            manager.toolbar.inflateMenu(2131492894);
                            flag = true;
                            break;
                        case 5:
                            manager.toolbar.inflateMenu(2131492894);
                            // The item is disabled only when mood details exist and are marked not
                            // editable. A missing moodsManager or details leaves it enabled.
                            if (manager.moodsManager != null && manager.moodsManager.moodDetails != null
                                    && !manager.moodsManager.moodDetails.isEditable) {
                                manager.toolbar.getMenu().findItem(2131297541).setEnabled(false);
                            } else {
                                manager.toolbar.getMenu().findItem(2131297541).setEnabled(true);
                            }
                            flag = true;
                            break;
                        case 6:
                            // State 6 gets no inflated menu here; the group info fragment's
                            // refreshMenu is called when the fragment exists.
                            manager.activity.prepareMoodsSubPage();
                            if (manager.moodsManager.groupInfoFragment != null) {
                                MoodsGroupInfoFragment fragment = manager.moodsManager.groupInfoFragment;
                                MoodsGroupInfoFragment.refreshMenu();
                            }
                            flag = true;
                            break;
                        case 8:
                            manager.activity.prepareMoodsSubPage();
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        default:
                            flag = false;
                            break;
                    }
                    break;
                }

                case 5: {
                    ToolbarManager manager = toolbarManager;
                    manager.resetToolbar();
                    // This More-page click listener is set before the state switch. States 5 (mode
                    // 3 with status 2) and 6 replace it with their own listener.
                    manager.toolbar.setOnMenuItemClickListener(new ToolbarManager.MoreMenuClickListener(manager));
                    switch (manager.moreState) {
                        case 1:
                            manager.toolbar.setTitle(StringUtils.getString(2131624673));
                            flag = true;
                            break;
                        case 3:
                        case 12:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        case 4:
                            // No menu is added and false is returned when selectedItem is null or
                            // its type is not 0, 1 or 2. Only the labelled breaks above skip that.
                            if (manager.moreManager.selectedItem != null) {
                                switch (manager.moreManager.selectedItem.type) {
                                    case 0:
                                        manager.toolbar.inflateMenu(2131492891);
                                        flag = true;
                                        break pageSwitch;
                                    case 1:
                                        manager.toolbar.inflateMenu(2131492887);
                                        flag = true;
                                        break pageSwitch;
                                    case 2:
                                        flag = true;
                                        break pageSwitch;
                                    default:
                                        break;
                                }
                            }
                            flag = false;
                            break;
                        case 5: {
                            // Account menus: mode 3 with status 2 gets its own menu, the first
                            // common menu and a separate listener. Status 1 or mode 4 gets both
                            // common menus. Any other case gets the first common menu, preceded by
                            // the second when status is 4.
                            int mode = manager.moreManager.accountView.mode;
                            int status = manager.moreManager.accountView.account.status;
                            if (mode == 3 && status == 2) {
                                manager.toolbar.inflateMenu(2131492879);
                                manager.toolbar.inflateMenu(2131492891);
                                manager.toolbar.setOnMenuItemClickListener(
                                        new ToolbarManager.AccountMenuClickListener(manager));
                                flag = true;
                                break;
                            }
                            if (status != 1 && mode != 4) {
                                if (status == 4) {
                                    manager.toolbar.inflateMenu(2131492887);
                                }
                                manager.toolbar.inflateMenu(2131492891);
                                flag = true;
                                break;
                            }
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        }
                        case 6:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492880);
                            manager.toolbar.setOnMenuItemClickListener(
                                    new ToolbarManager.ExtraMenuClickListener(manager));
                            flag = true;
                            break;
                        case 7:
                        case 8:
                        case 20:
                        case 21:
                            manager.toolbar.inflateMenu(2131492891);
                            flag = true;
                            break;
                        case 11:
                            manager.toolbar.inflateMenu(2131492891);
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        case 18:
                        case 19:
                            manager.toolbar.inflateMenu(2131492887);
                            flag = true;
                            break;
                        case 22: {
                            manager.toolbar.inflateMenu(2131492889);
                            menu.findItem(2131297529).setVisible(true);
                            // A null greeting counts as an empty id. When the greeting is not
                            // active, the third item is shown only if the id is non-empty and
                            // differs from the stored "GreetingVoicemailView" preference, which
                            // defaults to Constants.DEFAULT_GREETING.
                            if (manager.moreManager.voicemailGreeting != null
                                    && manager.moreManager.voicemailGreeting.isActive) {
                                menu.findItem(2131297519).setVisible(true);
                                menu.findItem(2131297504).setVisible(false);
                            } else {
                                menu.findItem(2131297504).setVisible(true);
                                String greeting;
                                if (manager.moreManager.voicemailGreeting != null) {
                                    greeting = manager.moreManager.voicemailGreeting.greetingId;
                                } else {
                                    greeting = "";
                                }
                                if (!TextUtils.isEmpty(greeting)) {
                                    CallScreenActivity callScreen = CallScreenActivity.instance;
                                    if (!Prefs.getString("GreetingVoicemailView", Constants.DEFAULT_GREETING)
                                            .equals(greeting)) {
                                        menu.findItem(2131297527).setVisible(true);
                                    } else {
                                        menu.findItem(2131297527).setVisible(false);
                                    }
                                } else {
                                    menu.findItem(2131297527).setVisible(false);
                                }
                            }
                            flag = true;
                            break;
                        }
                        default:
                            flag = false;
                            break;
                    }
                    break;
                }

                default:
                    flag = false;
                    break;
            }
        }
        // Returning false keeps the options menu from being displayed.
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        boolean flag;

        new StringBuilder("johntag: optionsselected: ").append(menuitem);
        // ignore taps that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastOptionsClickTime < 1000L)
            flag = false;
        else {
            lastOptionsClickTime = SystemClock.elapsedRealtime();
            // The drawer toggle gets the first chance at the item, such as the navigation icon.
            if (drawerToggle.onOptionsItemSelected(menuitem))
                flag = true;
            else
                flag = toolbarManager.handleMenuItemClick(menuitem, contentFrame);
        }
        return flag;
    }

    public final void setToolbarTitle(String s) {
        toolbar.setTitle(s);
    }

    @SuppressLint("InlinedApi")
    private void startHalfPriceService() {
        // start only when the service is missing or not yet registering, and no call is running
        if (halfPriceService == null || halfPriceService != null
                && HalfPriceService.getSipState() != SipManagerState.READY
                && HalfPriceService.getSipState() != SipManagerState.REGISTERING
                && !CallScreenActivity.isActive) {
            NetworkInfo networkinfo = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());
            Intent intent = new Intent(HalfPriceAndroidClientActivity.this, HalfPriceService.class);
            // The start and stop intents carry the same current network info and
            // connectivity-change action.
            intent.putExtra("networkInfo", networkinfo);
            intent.setAction("android.net.conn.CONNECTIVITY_CHANGE");
            if (android.os.Build.VERSION.SDK_INT <= 12)
                intent.setFlags(32);
            else
                intent.setFlags(32);
            try {
                // From API 26 the service is started in the foreground only when the app setting
                // enables it. Any exception from starting it is printed and swallowed, so callers
                // never see a failure.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    if (NceAppSettings.Core.isForegroundServiceEnabled())
                        startForegroundService(intent);
                    else
                        startService(intent);
                } else
                    startService(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void stopHalfPriceService() {
        NetworkInfo networkinfo = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());
        Intent intent = new Intent(HalfPriceAndroidClientActivity.this, HalfPriceService.class);
        intent.putExtra("networkInfo", networkinfo);
        intent.setAction("android.net.conn.CONNECTIVITY_CHANGE");
        stopService(intent);
    }

    private void bindHalfPriceService() {
        // Binding happens only while isSearching is false, and unbinding only while it is true.
        // After unbinding, isSearching is reset so a second unbind is skipped.
        if (!isSearching) {
            Intent intent = new Intent(this, HalfPriceService.class);
            bindService(intent, serviceConnection, 1);
        }
    }

    private void unbindHalfPriceService() {
        if (isSearching) {
            unbindService(serviceConnection);
            isSearching = false;
        }
    }

    /**
     * A number whose prefix-stripped form maps to a contact card with a positive contact id opens
     * that profile. Any other number falls through to the quick-add bottom sheet. A non-numeric
     * card id makes Long.valueOf throw NumberFormatException.
     */
    public final void handleContactChange(String number, String cardId) {
        long l = 0L;

        // we have a contactCard
        if ((ContactManager.getInstance().contactCards != null) && (ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)) != null) && (ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)).getContactId() != null
                && Long.valueOf(ContactManager.getInstance().contactCards
                .get(StringUtils.removePrefix(number)).getContactId()) > l)) {

            new StringBuilder("StringUtils.removePrefix(prevContactCardNumber):: ")
                    .append(StringUtils.removePrefix(lastAddress));
            new StringBuilder("StringUtils.removePrefix(number): ")
                    .append(StringUtils.removePrefix(number));

            // With no explicit cardId, contactId changes only when the prefix-stripped number
            // differs from lastAddress, so repeating the same number keeps the previous contactId.
            // lastAddress is updated in both cases.
            if (cardId == null) {
                if ((lastAddress == null) || (lastAddress != null &&
                        !StringUtils.removePrefix(lastAddress).equals(StringUtils
                                .removePrefix(number)))) {

                    contactId = new String[]{ContactManager.getInstance().contactCards.get(StringUtils.removePrefix
                                    (number))
                                    .getContactId(), "0"}[0];

                }
            } else {
                contactId = cardId;
            }

            lastAddress = number;

            new StringBuilder("contactId -> ").append(contactId);
            new StringBuilder("messagesManager.getState()  -> ").append(messagesManager.state);
            new StringBuilder("state :: ").append(currentPage)
                    .append(";")
                    .append(messagesManager.state);

            // Pages 3 and 4 open the profile directly, and page 1 shows the banner first. On other
            // pages nothing is shown, but contactId and lastAddress are still updated.
            if (currentPage == 3 || currentPage == 4) {
                peopleManager.showContactProfile(contactId);
            } else if (currentPage == 1) {
                showBanner();
                showContactScreen(contactId);
            }

            return;
        }

        // no valid contact card
        // go to quick add

        if (SmsMmsUtils.isCurrentConversation() || messagesManager.state == 10)
            flagP = true;

        // The sheet is built once and reused. Its dismiss listener clears the static shown marker
        // so a later call can show it again.
        if (addContactBottomSheet == null) {
            addContactBottomSheet = new
                    DialPadAddContactMaterialBottomSheet(instance);

            addContactBottomSheet.onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // set showing to false
                    DialPadAddContactMaterialBottomSheet.clearShown();
                }
            };
        }

        new StringBuilder("isOnscreen :: ")
                .append(DialPadAddContactMaterialBottomSheet.isOnscreen);
        // isOnscreen is static, so while any sheet instance is on screen the title, menu and
        // listener are left untouched.
        if (!DialPadAddContactMaterialBottomSheet.isOnscreen) {

            new StringBuilder("messagesManager.getState() :: ")
                    .append(messagesManager.state);
            // On page 3 with a conversation that has an address, the sheet gets the first menu and
            // listener mode 3. Otherwise it gets the second menu and mode 2. Both titles are a
            // string followed by the number with a plus prefix.
            if (HalfPriceAndroidClientActivity.instance.currentPage == 3 && (messagesManager.state
                    != 4 || messagesManager.state != 7 || messagesManager.state != 6 || messagesManager.state != 13
                    || messagesManager.state != 14)
                    && messagesManager.smsDetailsView.messageThread != null && !TextUtils.isEmpty
                    (messagesManager.smsDetailsView.messageThread.address)) {

                addContactBottomSheet.title = (new StringBuilder(String.valueOf(StringUtils.getString(2131624943))))
                        .append(Constants.withPlusPrefix(number)).toString();
                addContactBottomSheet.setMenu(2131492871);

                addContactBottomSheet.sheetListener = new DialPadAddContactMaterialBottomSheet
                        .dialpadMaterialSheetListener(3, PhoneUtils
                        .formatPhoneNumber(Constants.withPlusPrefix(number)));

                if (addContactBottomSheet != null && !DialPadAddContactMaterialBottomSheet.isShown())
                    addContactBottomSheet.showSheet();

            } else {
                addContactBottomSheet.title = (new StringBuilder(String.valueOf(StringUtils.getString(2131624943))))
                        .append(Constants.withPlusPrefix(number)).toString();
                addContactBottomSheet.setMenu(2131492873);

                addContactBottomSheet.sheetListener = new DialPadAddContactMaterialBottomSheet
                        .dialpadMaterialSheetListener(2, PhoneUtils
                        .formatPhoneNumber(Constants.withPlusPrefix(number)));

                if (addContactBottomSheet != null && !DialPadAddContactMaterialBottomSheet.isShown())
                    addContactBottomSheet.showSheet();
            }
        }
    }

    public final void showContactScreen(String contactId) {

        // flagP and flagQ are one-shot: each is cleared as it restores the messages state to 3 or
        // 4. An open conversation then overrides the state to 1 and sets flagP again, so the
        // following call restores state 3.
        if (flagP) {
            flagP = false;
            messagesManager.state = 3;
        } else if (flagQ) {
            flagQ = false;
            messagesManager.state = 4;
        }

        if (SmsMmsUtils.isCurrentConversation()) {

            hidePendingBar();
            flagP = true;
            messagesManager.state = 1;

        } else if (messagesManager.state == 10) {

            hidePendingBar();
            isBadgeShown = true;
            peopleManager.viewState = 2;
            messagesManager.state = 1;

        } else if (currentPage == 4)
            isFragmentRestored = true;

        // The page is forced to 1 only after the branches above have read the previous page.
        currentPage = 1;
        peopleManager.showContactProfile(contactId);
    }

    public final void toggleContactSheet() {

        // A set flagF suppresses exactly one toggle and clears itself. A visible keyboard also
        // suppresses the toggle and clears flagF.
        if (!flagF && !(isKeyboardVisible())) {

            new StringBuilder("johntag: showHideContactSheet(), state: ").append(currentPage);
            new StringBuilder("isContactInfoFromConnections ::").append(hasProfileIntent);
            new StringBuilder("isAnchored ::").append(isAnchored);
            // Given the operator grouping, the panel toggles on every page except 5, and on page 5
            // only when hasProfileIntent is set. That intent flag is consumed by the toggle.
            if ((slidingPanel != null) && (currentPage == 3 && (messagesManager != null &&
                    !SMSDetailsView.isViewActive && messagesManager.state != 9 && messagesManager.state != 11)
                    || currentPage != 5 || hasProfileIntent)) {
                hasProfileIntent = false;
                slidingPanel.setEnabled(true);
                // isAnchored alternates: an anchored panel is collapsed with touch re-enabled and
                // its list reloaded; otherwise the panel is expanded.
                if (isAnchored) {
                    isAnchored = false;
                    slidingPanel.setTouchEnabled(true);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    if (currentPage == 1 && peopleManager.viewState != 3) {
                        peopleManager.viewState = 1;
                        peopleManager.showMultiContactView();
                    } else if (currentPage == 3 && messagesManager.state == 2) {
                        messagesManager.state = 2;
                        messagesManager.loadLastMessagesPage();
                    }
                } else {
                    isAnchored = true;
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        } else {
            flagF = false;
        }
    }

    public void setMoreView(View view) {

        footerLayout = (LinearLayout) view.findViewById(R.id.footer);
        footerImage = (ImageView) view.findViewById(R.id.profile_image);
        footerTitle = (TextView) view.findViewById(R.id.deal_user_name);
        footerSubtitle = (TextView) view.findViewById(R.id.my_conection_account_info);

        // The Handler is bound to the calling thread's looper. The footer and nav header refresh
        // runs 500 ms later.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProfilePicture();
                updateNameDisplay();
                updateConnectionSwitch();
                updateNavHeader();
            }
        }, 500);

        // The debug switch is read from its own preference file. It defaults to false, which hides
        // the overflow item.
        boolean isDebugEnabled = HalfPriceAndroidClientActivity.instance.getApplicationContext()
                .getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java", 0).getBoolean
                        ("isDebugEnabled", false);
        setOverflowItemVisible(isDebugEnabled);

        footerLayout.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public final boolean onGuardedClick(View nextView) {
                // The More state is set before the drawer closes, and the page is shown 250 ms
                // later while the drawer is closing.
                moreManager.state = 3;
                drawerLayout.closeDrawers();
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMorePage();
                    }
                }, 250);
                return false;
            }
        });
    }

}
