/*
 * Runs the contacts page of the main activity. It puts the contact list, the contact card and the
 * share screen into the activity's frames through fragment transactions. Each fragment is reused
 * while it is held, and a new one is built after removeFragments or release drops it. The card is
 * held in five fields that setProfileView keeps pointing to one fragment, and showContactList,
 * showContactDetails and showContactConversation set state before they delegate. GeneralEvents
 * from the default EventBus, registered in the constructor and unregistered in release, set the
 * sign-up flags and the fromState that showShareContact reads. The static updateSignUpNotification
 * works only on shared singletons: it stores the sign-up count, updates the launcher and tab
 * badges, and posts or cancels the new sign-up notification.
 */
package ph.privivex.nce.contacts;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NotificationReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.contacts.adapters.ContactCardAdapter;
import ph.privivex.nce.contacts.adapters.ShareContactAdapter;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.events.GeneralEvent;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Built with the main activity and a container layout. It holds the fragments of the contacts
 * page, so later calls can reuse them instead of building new ones each time.
 */
public class PeopleManager implements View.OnClickListener {

    private static final String TAG = PeopleManager.class.getSimpleName();

    /**
     * Static, so this list is shared by every instance and lives as long as the process.
     */
    public static ArrayList<CharSequence> displayNames = new ArrayList<>();
    /**
     * Static like displayNames, so it is shared across instances.
     */
    public static ArrayList<String> pendingNumbers = new ArrayList<>();

    /**
     * The contact list fragment. showMultiContactView creates it when it is null, and
     * removeFragments and release set it back to null, so the next show after either of them
     * builds a fresh list.
     */
    public MultiContactView_ multiContactView;
    /**
     * The contact card fragment. Assign it only through setProfileView, so the alias fields
     * further down keep pointing to the same fragment.
     */
    public ContactsProfileView contactsProfileView;
    public HalfPriceAndroidClientActivity activity;
    /**
     * Set back to 1 whenever the list is put on screen and whenever the search is cleared.
     */
    public int viewState = 1;
    public View contentView;
    public boolean profileEditable = true;
    /**
     * Written by FROM_STATE events. showShareContact reads it to choose which page's fragments to
     * remove first (1 this manager's, 3 the messages manager's) and passes it to the share screen
     * in its arguments.
     */
    public int fromState;
    /**
     * Written by MESSAGE_STATE events, which also set the toolbar title to the messages text.
     */
    public int messageState;
    /**
     * Where the contacts page is: 1 the list, 2 a contact card, 3 the share screen opened from a
     * card. The main screen saves and restores it.
     */
    public int state = 1;
    /** 2 while a card's conversation is being composed, 3 once it was sent to messages. */
    public int mode;
    /** What the contacts page lists: 1 the contacts. */
    public int displayMode = 1;
    /** The tab of the contacts page the notifications open (1 the new sign-ups). */
    public int pageTag;
    /** The messages state to go back to when a conversation opened from a card is left. */
    public int previousMessagesState = 1;
    /** The contact card again, under the names the main screen uses for it. */
    public ContactsProfileView contactsView;
    /**
     * loadContactProfile reads this alias to take over a card that the main screen restored.
     * setProfileView then makes the other names match it.
     */
    public ContactsProfileView contactProfileView;
    public ContactsProfileView profileView;
    public ContactsProfileView detailsFragment;
    /** The search of the contacts page, kept across restarts. */
    public SearchState searchState = new SearchState();

    /** The text searched for and the contact selected among the results. */
    public static class SearchState {
        /**
         * Written by setFilter. It may be null or empty.
         */
        public String keyword;
        public String selection;
    }
    SelectContactsDialog contactsDialog;
    /**
     * The share screen fragment. showShareContact creates it when it is null, and removeFragments
     * and release drop it.
     */
    public ShareContactFragment shareContactFragment;
    private LinearLayout container;
    /**
     * The default bus, kept so that release can unregister this instance.
     */
    private EventBus eventBus;

    /**
     * Contact id carried by the latest SIGN_UP_PENDING event. showContactProfile hands it to the
     * card as pendingContactId. A SIGN_UP_DONE event clears only signUpPending, so this id keeps
     * its last value.
     */
    private String eventContactId;
    /**
     * True from a SIGN_UP_PENDING event until a SIGN_UP_DONE event.
     */
    private boolean signUpPending;

    /**
     * Registers with the default EventBus so that onEvent receives GeneralEvents. The isRegistered
     * check avoids the exception EventBus throws when the same subscriber is registered twice. The
     * root view of the page is looked up from the activity, so the activity's layout must already
     * be set when this runs.
     */
    public PeopleManager(HalfPriceAndroidClientActivity activity,
                         LinearLayout container) {
        this.activity = activity;
        this.container = container;

        eventBus = EventBus.getDefault();
        if (! eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        //Initialize root view
        contentView = activity.findViewById(R.id.peopleContentView);
    }

    /**
     * Required by View.OnClickListener; the body is empty.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Static so that it can run without a PeopleManager. It works on the Common and ContactManager
     * singletons and on the activity's static instance, which may be null. The steps run in this
     * order: reset the sign-up data if it has expired or else store the count, recompute the app
     * badge total, then act on the total. A positive total sets the tab badges and may post the
     * notification. A zero total cancels the notification, clears the badges and resets the
     * sign-up data.
     */
    public static void updateSignUpNotification(int newSignUps, boolean fromContacts) {
        NotificationManager mNotificationManager =
                (NotificationManager) VoopeeApplication.getAppContext().getSystemService("notification");
        // This is computed before the stored count is overwritten, so it tells whether newSignUps
        // differs from the stored value. A notification is built only when this is true or
        // fromContacts is true. Example: stored 2, newSignUps 2 and fromContacts false give false,
        // so the badges are updated but no notification is posted.
        boolean newCountAvailable = newSignUps != Common.getInstance().getNewSignUpCount();
        String content = "";
        String bigContent = "";

        // The current server time used in the expiry check is the device clock plus Common's
        // server time offset. It is formatted by Utils.toDateString and read back as millis in
        // SettingsProvider.SERVER_TIME_GMT, so it can be compared with the stored sign-up date. A
        // stored date of 0 means no date is set, and the reset is then skipped.
        new StringBuilder("current time: ").append(Utils.getMillisInTimeZone(Utils.toDateString(String.valueOf(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset())), SettingsProvider.SERVER_TIME_GMT));
        new StringBuilder("Common.getInstance().getNewSignUpDate(): ").append(Common.getInstance().getNewSignUpDate());
        new StringBuilder("result: ").append(Utils.getMillisInTimeZone(Utils.toDateString(String.valueOf(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset())), SettingsProvider.SERVER_TIME_GMT) - Common.getInstance().getNewSignUpDate());
        // reset the new sign-ups once two weeks (1209600000 ms) have passed since the sign-up date
        if (Common.getInstance().getNewSignUpDate() != 0 &&
                Utils.getMillisInTimeZone(Utils.toDateString(String.valueOf(System.currentTimeMillis() + Common.getInstance().getServerTimeOffset())), SettingsProvider.SERVER_TIME_GMT) -
                        Common.getInstance().getNewSignUpDate() >= 1209600000) {
            // Expired: the in-memory ids and numbers are emptied, the emptied collections are
            // written back to Common, and the count, date and total are set to zero. The total is
            // then 0, so the else branch further down also cancels the notification.
            if (ContactManager.getInstance().newSignUpIds != null) {
                ContactManager.getInstance().newSignUpIds.clear();
            }
            if (ContactManager.getInstance().getNewSignUpNumbers() != null) {
                ContactManager.getInstance().getNewSignUpNumbers().clear();
            }
            Common.getInstance().setNewSignUpIds(ContactManager.getInstance().newSignUpIds);
            Common.getInstance().setNewSignUpNumbers(ContactManager.getInstance().getNewSignUpNumbers());
            Common.getInstance().setNewSignUpCount(0);
            Common.getInstance().setNewSignUpDate(0L);
            Common.getInstance().setTotalNewSignUpCount(0);
        } else {
            // Not expired: newSignUps becomes both the new count and the total, so from here on
            // the total equals newSignUps.
            Common.getInstance().setNewSignUpCount(newSignUps);
            Common.getInstance().setTotalNewSignUpCount(newSignUps);
        }


        // The launcher badge is the sum of five counters in Common, with the sign-up total just
        // set as the last term. Example: 3 unread messages, 1 missed call, 0 voicemails, 2 moods
        // and 4 sign-ups give 10, and after an expiry the sign-up term adds 0.
        Common.getInstance().setTotalBadgeCount(Common.getInstance().getUnreadMessageCount() +
                Common.getInstance().getMissedCallCount() +
                Common.getInstance().getUnreadVoicemailCount() +
                Common.getInstance().getUnreadMoodCount() +
                Common.getInstance().getTotalNewSignUpCount());

        ShortcutBadger.applyCount(VoopeeApplication.getAppContext(), Common.getInstance().getTotalBadgeCount());

        new StringBuilder("Common.getInstance().getTotalNewSignUpCount(): ").append(Common.getInstance().getTotalNewSignUpCount());
        // A positive total sets the badges and may post the notification. A total of 0 or less
        // takes the final else branch.
        if (Common.getInstance().getTotalNewSignUpCount() > 0) {

            // View changes are posted with runOnUiThread so that they happen on the UI thread.
            // When the activity instance is null, the tab badges are skipped.
            if (HalfPriceAndroidClientActivity.getInstance()!=null) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.with(0).icon(R.drawable.ic_badge_full);
                            builder.hasBadge = true;
                            builder.build();
                        }
                    }
                });
            }

                //get the new contact and set its display name and number
            List<String> addresses = new ArrayList<>(ContactManager.getInstance().getNewSignUpNumbers().keySet());
            // The keys of the sign-up numbers map are the addresses. With an empty map no
            // notification is built, but the tab badges further down are still set.
            if(addresses.size() > 0){
                new StringBuilder("addresses: ").append(addresses.toString());
                String address = "";
                // Shown address of the first sign-up: the stored contact's number when the first
                // key is in ContactManager.contacts, otherwise the value the sign-up map holds for
                // that key. It is used for the avatar lookup and for the notification's intent.
                if(ContactManager.getInstance().contacts.get(addresses.get(0)) != null){
                    address = ContactManager.getInstance().contacts.get(addresses.get(0)).getNumber();
                } else {
                    address = ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(0));
                }
                // Title, collapsed text (content) and expanded text (bigContent) depend on how
                // many sign-ups there are. Several sign-ups get a count title and a list of names;
                // one sign-up gets that contact's name or address as the title.
                CharSequence finalNotificationTitle_ = "";
                // With several sign-ups the title is newSignUps followed by the new_contacts
                // string; for example 3 gives "3 " plus that string.
                if(Common.getInstance().getTotalNewSignUpCount() > 1){
                    // Contact ids already listed. A contact reached through several of its
                    // addresses is named only once in the named-contact branch, and an address
                    // whose id is null adds nothing at all.
                    Set<String> contactIds = new HashSet<>();
                    String longText = "";
                    finalNotificationTitle_ = String.valueOf(newSignUps) + " " + StringUtils.getString(R.string.new_contacts);
                    // Each address resolved here adds one entry to content, separated by ", ", and
                    // adds one line to longText while the limit allows. The separator is left off
                    // after the last address.
                    for (int i = 0; i < addresses.size(); i++) {
                        try {
                            if(ContactManager.getInstance().contacts.get(addresses.get(i)) != null){
                                String contactId = ContactManager.getInstance().contacts.get(addresses.get(i)).getContactId();
                                if (contactId != null && (contactId == null || ! contactIds.contains(contactId))) {
                                    if (ContactManager.getInstance().contacts.get(addresses.get(i)).getDisplayName() != null) {
                                        contactIds.add(contactId);
                                        content +=
                                                ContactManager.getInstance().contacts.get(addresses.get(i)).getDisplayName() + (i
                                                        == addresses.size() - 1 ? "" : ", ");
                                        // longText keeps the entries as lines until the fifth id
                                        // is added. Then, if there are more than four sign-ups, a
                                        // line "+ N others" with N = newSignUps − 4 closes the
                                        // list and the loop stops. Example: 7 named sign-ups give
                                        // four names followed by "+ 3 others".
                                        if (contactIds.size() < 5) {
                                            longText += ContactManager.getInstance().contacts.get(addresses.get(i)).getDisplayName()
                                                    + (i == addresses.size() - 1 ? "" : "\n");
                                        } else {
                                            if (addresses.size() > 4 && contactIds.size() == 5 &&
                                                    newSignUps > 4) {
                                                longText += "+ " + (newSignUps - 4) + " "
                                                        + StringUtils.getString(R.string.others).toLowerCase();
                                                break;
                                            }
                                        }
                                    } else {
                                        // Known entry without a display name: take the contact
                                        // whose id ContactManager.getKeyByValue returns for this
                                        // sign-up's stored number in contactNumbers. Its name is
                                        // used, or the number or the raw address when that name is
                                        // empty. These entries add nothing to contactIds, so they
                                        // never count toward the five-line limit.
                                        String contact_id = (String) ContactManager.getKeyByValue(ContactManager.getInstance().contactNumbers,
                                                ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(i)));
                                        if (contact_id != null && ContactManager.getInstance().contacts.get(contact_id) != null) {
                                            CharSequence displayName_ = "";
                                            if (TextUtils.isEmpty(ContactManager.getInstance().contacts.get(contact_id).getDisplayName()) ){
                                                if(ContactManager.getInstance().contacts.get(addresses.get(i)) != null){
                                                    displayName_ = ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber();
                                                } else {
                                                    displayName_ = addresses.get(i);
                                                }
                                            } else {
                                                displayName_ = ContactManager.getInstance().contacts.get(contact_id).getDisplayName();
                                            }
                                            content +=
                                                    displayName_ + (i
                                                            == addresses.size() - 1 ? "" : ", ");
                                            if (contactIds.size() < 5) {
                                                longText += displayName_ + (i == addresses.size() - 1 ? "" : "\n");
                                            } else {
                                                if (addresses.size() > 4 && contactIds.size() == 5 &&
                                                        newSignUps > 4) {
                                                    longText += "+ " + (newSignUps - 4) + " "
                                                            + StringUtils.getString(R.string.others).toLowerCase();
                                                    break;
                                                }
                                            }
                                        } else {
                                            // No contact was found by either lookup, so the entry
                                            // is the stored contact's number, or the raw address
                                            // when the contact is unknown.
                                            content +=
                                                    (ContactManager.getInstance().contacts.get(addresses.get(i)) != null ?
                                                            ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber() :
                                                            addresses.get(i)) + (i
                                                            == addresses.size() - 1 ? "" : ", ");
                                            if (contactIds.size() < 5) {
                                                longText +=
                                                        (ContactManager.getInstance().contacts.get(addresses.get(i)) != null ?
                                                                ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber() :
                                                                addresses.get(i)) + (i == addresses.size() - 1 ? "" : "\n");
                                            } else {
                                                if (addresses.size() > 4 && contactIds.size() == 5 &&
                                                        newSignUps > 4) {
                                                    longText += "+ " + (newSignUps - 4) + " "
                                                            + StringUtils.getString(R.string.others).toLowerCase();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            String contact_id = (String) ContactManager.getKeyByValue(ContactManager.getInstance().contactNumbers,
                                    ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(i)));
                            if (contact_id != null && ContactManager.getInstance().contacts.get(contact_id) != null) {
                                CharSequence displayName_ = "";
                                if (TextUtils.isEmpty(ContactManager.getInstance().contacts.get(contact_id).getDisplayName()) ){
                                    if(ContactManager.getInstance().contacts.get(addresses.get(i)) != null){
                                        displayName_ = ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber();
                                    } else {
                                        displayName_ = addresses.get(i);
                                    }
                                } else {
                                    displayName_ = ContactManager.getInstance().contacts.get(contact_id).getDisplayName();
                                }
                                content +=
                                        displayName_ + (i
                                                == addresses.size() - 1 ? "" : ", ");
                                if (contactIds.size() < 5) {
                                    longText += displayName_ + (i == addresses.size() - 1 ? "" : "\n");
                                } else {
                                    if (addresses.size() > 4 && contactIds.size() == 5 &&
                                            newSignUps > 4) {
                                        longText += "+ " + (newSignUps - 4) + " "
                                                + StringUtils.getString(R.string.others).toLowerCase();
                                        break;
                                    }
                                }
                            } else {
                                content +=
                                        (ContactManager.getInstance().contacts.get(addresses.get(i)) != null ?
                                                ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber() :
                                                addresses.get(i)) + (i
                                                == addresses.size() - 1 ? "" : ", ");
                                if (contactIds.size() < 5) {
                                    longText += (ContactManager.getInstance().contacts.get(addresses.get(i)) != null ?
                                            ContactManager.getInstance().contacts.get(addresses.get(i)).getNumber() :
                                            addresses.get(i)) + (i == addresses.size() - 1 ? "" : "\n");
                                } else {
                                    if (addresses.size() > 4 && contactIds.size() == 5 &&
                                            newSignUps > 4) {
                                        longText += "+ " + (newSignUps - 4) + " "
                                                + StringUtils.getString(R.string.others).toLowerCase();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    bigContent = longText;
                } else {
                    //if the address contains letters, show the actual address on the notification
                    if (address.matches(".*[a-zA-Z]+.*")) {
                        finalNotificationTitle_ = address;
                    } else {
                        // Single sign-up title, in order: the known contact's display name; else
                        // the name of the contact getKeyByValue finds, or its number or the raw
                        // address when that name is empty; else the sign-up map's value. The catch
                        // repeats this chain without its first step. An address containing letters
                        // skips all of this and is used as the title as it is.
                        try {
                            if(ContactManager.getInstance().contacts.get(addresses.get(0)) != null
                                    && ContactManager.getInstance().contacts.get(addresses.get(0)).getDisplayName() != null){
                                finalNotificationTitle_ = ContactManager.getInstance().contacts.get(addresses.get(0)).getDisplayName();
                            } else {
                                String contact_id = (String) ContactManager.getKeyByValue(ContactManager.getInstance().contactNumbers,
                                        ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(0)));
                                if (contact_id != null && ContactManager.getInstance().contacts.get(contact_id) != null) {
                                    if (TextUtils.isEmpty(ContactManager.getInstance().contacts.get(contact_id).getDisplayName())){
                                        if(ContactManager.getInstance().contacts.get(addresses.get(0)) != null){
                                            finalNotificationTitle_ = ContactManager.getInstance().contacts.get(addresses.get(0)).getNumber();
                                        } else {
                                            finalNotificationTitle_ = addresses.get(0);
                                        }
                                    } else {
                                        finalNotificationTitle_ = ContactManager.getInstance().contacts.get(contact_id).getDisplayName();
                                    }
                                } else {
                                    finalNotificationTitle_ =
                                            ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(0));
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            String contact_id = (String) ContactManager.getKeyByValue(ContactManager.getInstance().contactNumbers,
                                    ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(0)));
                            if (contact_id != null && ContactManager.getInstance().contacts.get(contact_id) != null) {
                                if (TextUtils.isEmpty(ContactManager.getInstance().contacts.get(contact_id).getDisplayName())){
                                    if(ContactManager.getInstance().contacts.get(addresses.get(0)) != null){
                                        finalNotificationTitle_ = ContactManager.getInstance().contacts.get(addresses.get(0)).getNumber();
                                    } else {
                                        finalNotificationTitle_ = addresses.get(0);
                                    }
                                } else {
                                    finalNotificationTitle_ = ContactManager.getInstance().contacts.get(contact_id).getDisplayName();
                                }
                            } else {
                                finalNotificationTitle_ =
                                        ContactManager.getInstance().getNewSignUpNumbers().get(addresses.get(0));
                            }
                        }
                    }
                    // With one sign-up both texts are fixed strings, and only the title names the
                    // contact.
                    bigContent = StringUtils.getString(R.string.new_sign_up_notification_title);
                    content = StringUtils.getString(R.string.new_sign_up_notification_content);
                }

                // content and bigContent are reassigned above, so their values are copied into
                // final locals that the anonymous classes can capture. The avatar is loaded on the
                // io scheduler, and the notification is built on the main thread in onNext. One
                // sign-up gets an avatar looked up from its address and title; several get the
                // default avatar.
                if (newCountAvailable || fromContacts) {
                    final String finalAddress = address;
                    final CharSequence finalNotificationTitle = finalNotificationTitle_;
                    final String finalBigContent = bigContent;
                    final String finalContent = content;
                    MoodsRetrofitUtil.wrapObservable(Observable.fromCallable(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() throws Exception {
                            return newSignUps == 1 ? SmsMmsUtils.getAvatarBitmap(finalAddress,
                                    finalNotificationTitle.toString(), false) : SmsMmsUtils.getDefaultAvatar();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())).subscribe(
                            new Observer<Bitmap>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(final Bitmap data) {


                                    // Tapping the notification sends a broadcast to
                                    // NotificationReceiver with the new sign-up action and
                                    // SipManagerState.NEW_SIGNUP. The address extra is the
                                    // sign-up's address for one sign-up, and the literal "New
                                    // sign-up" for several.
                                    Intent intent = new Intent(HalfPriceAndroidClientActivity.getInstance(), NotificationReceiver.class);
                                    intent.setAction("ph.privivex.nce.new_sign_up_notification");
                                    intent.putExtra("sip state", SipManagerState.NEW_SIGNUP);
                                    intent.putExtra("address", newSignUps == 1 ? finalAddress : "New sign-up");

                                    // The request code and the notification id are the same fixed
                                    // value on every call. With FLAG_UPDATE_CURRENT, each call
                                    // reuses one PendingIntent and replaces its extras, so the
                                    // notification opens with the latest address.
                                    PendingIntent pi = PendingIntent.getBroadcast(VoopeeApplication.getAppContext(),
                                            R.integer.new_sign_up, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder mBuilder;
                                    // Every branch builds the same notification. When audioRouted
                                    // is set and the call screen is not visible, the notification
                                    // also vibrates at high priority and the flag is cleared. A
                                    // visible call screen leaves the flag set for a later post.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        if (HalfPriceService.audioRouted && !CallScreenActivity.isVisible) {
                                            mBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(),
                                                    String.valueOf(R.integer.new_sign_up))
                                                    .setContentTitle(finalNotificationTitle)
                                                    .setContentText(finalContent)
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBigContent))
                                                    .setContentIntent(pi)
                                                    .setLargeIcon(data)
                                                    .setSmallIcon(R.drawable.ic_stat_text)
                                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                                            HalfPriceService.audioRouted = false;
                                        } else {
                                            mBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(),
                                                    String.valueOf(R.integer.new_sign_up))
                                                    .setContentTitle(finalNotificationTitle)
                                                    .setContentText(finalContent)
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBigContent))
                                                    .setContentIntent(pi)
                                                    .setLargeIcon(data)
                                                    .setSmallIcon(R.drawable.ic_stat_text);
                                        }
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        if (HalfPriceService.audioRouted && !CallScreenActivity.isVisible) {
                                            mBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(),
                                                    String.valueOf(R.integer.new_sign_up))
                                                    .setContentTitle(finalNotificationTitle)
                                                    .setContentText(finalContent)
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBigContent))
                                                    .setContentIntent(pi)
                                                    .setLargeIcon(data)
                                                    .setSmallIcon(R.drawable.ic_stat_text)
                                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                                            HalfPriceService.audioRouted = false;
                                        } else {
                                            mBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(),
                                                    String.valueOf(R.integer.new_sign_up))
                                                    .setContentTitle(finalNotificationTitle)
                                                    .setContentText(finalContent)
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBigContent))
                                                    .setContentIntent(pi)
                                                    .setLargeIcon(data)
                                                    .setSmallIcon(R.drawable.ic_stat_text);
                                        }
                                    }  else {
                                        // Below Jelly Bean the flag is cleared, but the
                                        // notification never vibrates and never gets high
                                        // priority.
                                        if (HalfPriceService.audioRouted) {
                                            HalfPriceService.audioRouted = false;
                                        }
                                        mBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(),
                                                String.valueOf(R.integer.new_sign_up))
                                                .setContentTitle(finalNotificationTitle)
                                                .setContentText(finalContent)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBigContent))
                                                .setContentIntent(pi)
                                                .setLargeIcon(data)
                                                .setSmallIcon(R.drawable.ic_stat_text);
                                    }

                                    // Guarded because notification categories exist only from
                                    // Lollipop on.
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
                                    }

                                    mBuilder.setColor(Common.getInstance().getThemeColor());
                                    // From Android O a notification needs a channel, and its id
                                    // here matches the one given to the builders. Creating a
                                    // channel that already exists does not change its importance
                                    // or sound, so the silent, high-importance settings take
                                    // effect only when the channel is first created.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        int importance = NotificationManager.IMPORTANCE_HIGH;
                                        NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(R.integer.new_sign_up), "New Contacts Notification", importance);
                                        notificationChannel.setSound(null, null);
                                        mNotificationManager.createNotificationChannel(notificationChannel);
                                    }

                                    // Posting under the same id replaces any earlier sign-up
                                    // notification instead of adding a second one.
                                    mNotificationManager.notify(R.integer.new_sign_up, mBuilder.build());
                                }
                            }
                    );
                }
            }
            // These badges are set whether or not a notification was posted. Tab 0 of
            // badgeTabLayout shows newSignUps as its count, and the bottom bar's messages tab
            // shows the same number.
            if (HalfPriceAndroidClientActivity.getInstance()!=null) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.with(0).icon(R.drawable.ic_badge_full);
                            builder.hasBadge = true;
                            builder.badgeCount = newSignUps;
                            builder.build();
                        }
                        if (HalfPriceAndroidClientActivity.getInstance().bottomBar != null) {
                            BottomBarTab bottomBarTab =
                                    HalfPriceAndroidClientActivity.getInstance().bottomBar.getTabWithId(R.id.bottom_bar_messages);
                            if (bottomBarTab != null) {
                                bottomBarTab.setBadgeCount(newSignUps);
                            }
                        }
                    }
                });
            }
        } else {
            // Total of 0 or less: the notification is cancelled, both badges are cleared on the UI
            // thread, and the stored sign-up data is emptied and zeroed, as in the expiry reset.
            mNotificationManager.cancel(R.integer.new_sign_up);
            if (HalfPriceAndroidClientActivity.getInstance()!=null) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HalfPriceAndroidClientActivity.getInstance().badgeTabLayout != null) {
                            BadgeTabLayout.Builder builder = HalfPriceAndroidClientActivity.getInstance().badgeTabLayout.with(0).icon(R.drawable.ic_badge_full);
                            builder.hasBadge = false;
                            builder.build();
                        }
                        if (HalfPriceAndroidClientActivity.getInstance().bottomBar != null) {
                            BottomBarTab bottomBarTab =
                                    HalfPriceAndroidClientActivity.getInstance().bottomBar.getTabWithId(R.id.bottom_bar_messages);
                            if (bottomBarTab != null) {
                                bottomBarTab.removeBadge();
                            }
                        }
                    }
                });
            }

            if (ContactManager.getInstance().newSignUpIds != null) {
                ContactManager.getInstance().newSignUpIds.clear();
            }
            if (ContactManager.getInstance().getNewSignUpNumbers() != null) {
                ContactManager.getInstance().getNewSignUpNumbers().clear();
            }
            Common.getInstance().setNewSignUpIds(ContactManager.getInstance().newSignUpIds);
            Common.getInstance().setNewSignUpNumbers(ContactManager.getInstance().getNewSignUpNumbers());
            Common.getInstance().setNewSignUpCount(0);
            Common.getInstance().setNewSignUpDate(0L);
            Common.getInstance().setTotalNewSignUpCount(0);
        }
    }

    /**
     * Opens the contact card for contactId; a null or empty id marks the card as a new contact. A
     * card not yet attached gets the id as its "contactId" argument and is added through
     * showProfileFragment. An attached card reloads the contact in place. Either way the id is
     * stored as the selected contact in Common, the keyboard is hidden and the activity's contact
     * sheet is toggled.
     */
    public final void showContactProfile(String contactId) {

        if (contactsProfileView == null) {
            setProfileView(new ContactsProfileView());
        }
        contactsProfileView.isNewContact = TextUtils.isEmpty(contactId);
        // The id of the last SIGN_UP_PENDING event, which is null if no such event has arrived.
        contactsProfileView.pendingContactId = eventContactId;
        Common.getInstance().setSelectedContactId(contactId);

        if (contactsProfileView != null && ! contactsProfileView.isAdded()) {

            Bundle args = new Bundle();
            args.putString("contactId", contactId);
            contactsProfileView.setArguments(args);

            showProfileFragment();
        } else {
            contactsProfileView.loadContact(contactId);
            contactsProfileView.contactId = contactId;
        }

        Common.getInstance();
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());

        activity.toggleContactSheet();
    }

    /**
     * Runs in EventBus's default thread mode, that is, on the thread that posted the event. Any
     * sticky GeneralEvent is removed first, so a sticky event is handled once and is not delivered
     * again to later subscribers. Event types not handled here are ignored.
     */
    @Subscribe
    public void onEvent(GeneralEvent event) {
        EventBus.getDefault().removeStickyEvent(GeneralEvent.class);
        new StringBuilder("GeneralEvent :: ").append(event.type);
        if (event.type == GeneralEvent.SIGN_UP_PENDING) {
            signUpPending = true;
            eventContactId = event.contactId;
        } else if (event.type == GeneralEvent.SIGN_UP_DONE) {
            signUpPending = false;
        } else if (event.type == GeneralEvent.FROM_STATE) {
            fromState = event.state;
        } else if (event.type == GeneralEvent.MESSAGE_STATE) {
            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(StringUtils.getString(R.string.message_text));
            messageState = event.state;
            new StringBuilder("onEvent messageState :: ").append(messageState);
        }
    }

    /**
     * Shows the contact list in content_frame. A list not yet attached is put in place with
     * replace, after viewState is reset. A list already attached, or an activity that is
     * finishing, only gets its contacts reloaded. The main views are hidden before the transaction
     * and again after it.
     */
    public final void showMultiContactView() {

        activity.showMainViews(false);

        if (multiContactView == null) {
            multiContactView = new MultiContactView_();
        }

        if (!activity.isFinishing() && !multiContactView.isAdded()) {

            viewState = 1;
            if (multiContactView==null){
                multiContactView = new MultiContactView_();
            }

            if (!activity.isFinishing()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, multiContactView);

                try {
                    // commitAllowingStateLoss lets the swap run even after the activity has saved
                    // its state, at the cost of losing the change if the activity is restored. If
                    // it still throws IllegalStateException, the exception is logged and the
                    // method goes on.
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                activity.showMainViews(false);
            }

        } else {
            if (multiContactView != null) {
                multiContactView.loadContacts();
            }
        }

    }


    /**
     * Can be called from any thread, because the refresh is posted to the UI thread. The null
     * check runs there, so a card dropped before the post runs is skipped.
     */
    public final void refreshProfile() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contactsProfileView != null) {
                    contactsProfileView.refresh();
                }
            }
        });
    }

    /**
     * Replaces the contents of contactsProfileContentView with the card, creating a card first if
     * none is held. Nothing is committed when the activity is finishing.
     */
    public final void showProfileFragment() {
        if (contactsProfileView == null) {
            setProfileView(new ContactsProfileView());
        }

        if (!activity.isFinishing()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contactsProfileContentView, contactsProfileView);
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the share screen in content_frame. fromState chooses which page is cleared first: 1
     * calls removeFragments on the activity's peopleManager, 3 on its messagesManager, and any
     * other value clears nothing. The toolbar, menu and pending bar are changed at the end even
     * when the share screen was already attached.
     */
    public final void showShareContact(ContactCardAdapter adapter, CharSequence displayName, Drawable drawable) {

        new StringBuilder("fromState :: ").append(fromState);
        if (fromState == 1){
            HalfPriceAndroidClientActivity.getInstance().peopleManager.removeFragments();
        } else {
            if (fromState == 3) {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.removeFragments();
            }
        }

        activity.setToolbarTitle(StringUtils.getString(R.string.select_contact));

        if (shareContactFragment==null){
            shareContactFragment = new ShareContactFragment();
        }

        if (!activity.isFinishing() && !shareContactFragment.isAdded()) {

            ShareContactFragment shareContactViewFragment = shareContactFragment;
            // The adapter's numbers and sources feed a new ShareContactAdapter. A null adapter
            // leaves the fragment's earlier adapter, name and drawable unchanged.
            if (adapter != null) {
                shareContactViewFragment.adapter = new ShareContactAdapter(adapter.numbers,
                        adapter.sources, HalfPriceAndroidClientActivity.getInstance());
                shareContactViewFragment.contactName = displayName;
                shareContactViewFragment.contactDrawable = drawable;
            }

            Bundle args = new Bundle();
            args.putInt("fromState", fromState);

            shareContactViewFragment.setArguments(args);

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, shareContactViewFragment);
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        activity.setHomeUpMode(true);
        activity.hideMainViews();
        activity.supportInvalidateOptionsMenu();

        HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
        activity.pendingBar.setVisibility(View.GONE);
    }

    /**
     * Only viewState and the activity are touched. searchState keeps its keyword, which only
     * setFilter writes.
     */
    public final void clearSearch() {

        viewState = 1;
        activity.insertContact("");

    }

    /**
     * Removes the list, the card and the share screen in one transaction and sets their fields to
     * null, so the next show builds new ones. The card is kept while activity.isAnchored is true.
     * Nothing is done when the activity is finishing, and any exception is logged.
     */
    public final void removeFragments(){
        try{
            if (!activity.isFinishing()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                if (multiContactView != null) {
                    ft.remove(multiContactView);
                    multiContactView = null;
                }
                if (contactsProfileView != null) {
                    if (! activity.isAnchored ){
                        ft.remove(contactsProfileView);
                        setProfileView(null);
                    }
                }
                if (shareContactFragment != null) {
                    ft.remove(shareContactFragment);
                    shareContactFragment = null;
                }
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * All assignments to the card in this class go through here, so the five card fields always
     * point to the same fragment, or are all null.
     */
    private void setProfileView(ContactsProfileView view) {
        contactsProfileView = view;
        contactsView = view;
        contactProfileView = view;
        profileView = view;
        detailsFragment = view;
    }

    /** Back to the list of the contacts page. */
    public final void showContactList() {
        state = 1;
        showMultiContactView();
    }

    /** The card of the contact. */
    public final void showContactDetails(String contactId) {
        state = 2;
        showContactProfile(contactId);
    }

    /** The card of the contact, as a notification or another app asks for it. */
    public final void openContact(String contactId) {
        showContactDetails(contactId);
    }

    /** Takes the card the main screen restored (contactProfileView) as the card to show. */
    public final void loadContactProfile() {
        // When the restored card has a contactNumber, it is copied into phoneNumber.
        // setProfileView then points all five card fields at the restored card. A null
        // contactProfileView changes nothing.
        if (contactProfileView != null) {
            ContactsProfileView restored = contactProfileView;
            if (restored.contactNumber != null) {
                restored.phoneNumber = restored.contactNumber;
            }
            setProfileView(restored);
        }
    }

    /** Opens the phone's screen for a new contact. */
    public final void addContact() {
        // ACTION_INSERT with the contacts content type opens the system's new-contact screen. Its
        // result comes back to the activity with request code 8.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        activity.startActivityForResult(intent, 8);
    }

    /** Searches the contacts page for the text ("" ends the search). */
    public final void setFilter(String text) {
        // The keyword is stored even when no list is on screen. A null text is stored as null but
        // is passed to the list as "".
        searchState.keyword = text;
        if (multiContactView != null) {
            multiContactView.setSearchText(text == null ? "" : text);
        }
    }

    /** The main screen goes away: no more events, no more screens. */
    public final void release() {
        // Unregisters so that the bus stops delivering events and no longer holds this instance,
        // then drops the fragment references. It does not remove the fragments from the activity;
        // removeFragments does that.
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        multiContactView = null;
        setProfileView(null);
        shareContactFragment = null;
    }

    /** The card's contact has several numbers: the share screen picks the one to send (state 3). */
    public final void showContactConversation(ContactCardAdapter adapter, CharSequence displayName, Drawable drawable) {
        // The state is set here because showShareContact does not set any state itself.
        state = 3;
        showShareContact(adapter, displayName, drawable);
    }
}
