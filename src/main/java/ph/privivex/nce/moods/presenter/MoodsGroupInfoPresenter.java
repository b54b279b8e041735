/*
 * Presenter for a group info screen: it sends create and update group requests through the
 * injected moods service, turns server member lists into inflated member rows with names, avatars,
 * presence icons and a per-row action sheet, and passes server responses on to the view. Requests
 * only go out when a stored auth token, a network connection and SIP registration are all present;
 * otherwise the view gets an error text and the call returns null. An instance registers on the
 * default EventBus when built and unregisters after a group is created or a DELETE_PHOTO event
 * arrives. PhotoUploadWaiter registers it again and runs a 60-second timer that reports an error
 * unless that photo event cancels the timer first. The static fields are shared by every instance.
 */
package ph.privivex.nce.moods.presenter;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.pkmmte.circularimageview.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.event.MoodsGroupEvent;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsGroupMember;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsLeaveGroupResponse;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.model.MoodsViewMemberResponse;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class MoodsGroupInfoPresenter implements MoodsGroupInfoContract.Action {

  static String tag = MoodsGroupInfoPresenter.class.getSimpleName();

  /**
   * Static, yet every constructor reassigns it to the default bus, so all instances share one
   * reference.
   */
  private static EventBus eventBus;
  /**
   * Non-null only while a delete-photo runnable is posted and has not yet run; repeated
   * DELETE_PHOTO events in that window are ignored.
   */
  private static Runnable deletePhotoRunnable;

  /**
   * Filled by moodsComponent.inject in the constructor; until then it is null and the request
   * methods would fail.
   */
  @Inject
  public MoodsServiceImpl moodsService;
  MoodsGroupInfoContract.View view;
  /**
   * Whether the viewer is treated as a group admin; starts false, is set in processMembers, and
   * decides both the row click action and whether the remove item stays in the sheet.
   */
  boolean isParentRow;
  /**
   * Tag of the last clicked member row, cast to String, which the sheet actions pass back to the
   * view.
   */
  String selectedPosition;
  private ContactDetailsManager contactDetailsManager;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the presenter.
   */
  private Handler handler;

  /**
   * Timeout of the current photo upload wait; PhotoUploadWaiter sets it, and it is cleared when
   * the timer finishes, when the wait is unsubscribed, or by a DELETE_PHOTO event with a photo
   * path.
   */
  public static CountDownTimer countDownTimer;

  /**
   * The wait for a group photo upload, started by PhotoUploadWaiter.
   */
  public static Subscription uploadSubscription;

  /**
   * Injection must run before any request method, which reads moodsService; the isRegistered check
   * keeps EventBus from registering this instance twice.
   */
  public MoodsGroupInfoPresenter(MoodsGroupInfoContract.View view) {
    this.view = view;
    VoopeeApplication.getInstance().moodsComponent.inject(this);
    eventBus = EventBus.getDefault();
    contactDetailsManager = new ContactDetailsManager();
    handler = new Handler();
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }
  }

  /* create group */
  public final Subscription createGroup(String name, String description, String logo,
      String filePath, String username, String token) {
    // Reloads the token, then subscribes only if the token is non-empty, the network is up and SIP
    // is registered; the request runs on the io scheduler and its observer on the main thread. If
    // any check fails, the view shows "Error" and null is returned, so callers must handle a null
    // Subscription.
    MoodsServiceImpl service = this.moodsService;
    service.loadAuthToken();
    if (!TextUtils.isEmpty(service.authToken)
        && NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
      SipManager.getInstance().getHalfPriceService();
      if (Utils.isSipRegistered(HalfPriceService.getSipState())) {
        // Name and description go out encoded, while the observer gets the raw name, description
        // and logo.
        return service.moodsApi.createGroup(service.authToken, MoodsStringUtil.encode(name),
            MoodsStringUtil.encode(description), logo, filePath, username, token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new MoodsServiceImpl.CreateGroupObserver(service, this, name, description, logo));
      }
    }
    showErrorMessage("Error");
    return null;
  }

  /* update group */
  public final Subscription updateGroup(String groupId, String title, String description, String logo,
      String justify, String accessLevel, String assistant, String personalize) {
    // Uses the same checks as createGroup, but any failed check shows "offline", even when the
    // actual cause is a missing token or SIP registration rather than the network; null is
    // returned then.
    MoodsServiceImpl service = this.moodsService;
    service.loadAuthToken();
    if (!TextUtils.isEmpty(service.authToken)
        && NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
      SipManager.getInstance().getHalfPriceService();
      if (Utils.isSipRegistered(HalfPriceService.getSipState())) {
        // members without admin settings use the reduced update call
        Observable<MoodsUpdateGroupResponse> observable =
            TextUtils.isEmpty(accessLevel) && TextUtils.isEmpty(assistant)
                ? service.moodsApi.updateGroupByMember(service.authToken, groupId,
                MoodsStringUtil.encode(title), MoodsStringUtil.encode(description), logo, justify)
                : service.moodsApi.updateGroup(service.authToken, groupId,
                    MoodsStringUtil.encode(title), MoodsStringUtil.encode(description), logo, justify,
                    accessLevel, assistant, personalize);
        // The token is saved before the request is subscribed, whatever the response turns out to
        // be.
        Common.getInstance().saveAuthToken(service.authToken);
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new MoodsServiceImpl.UpdateGroupObserver(service, this));
      }
    }
    showOfflineMessage("offline");
    return null;
  }

  /* process members */
  public final void processMembers(List<MoodsGroupMember> groupMembers,
      boolean isAdmin, boolean adminsMembers, boolean isReorder) {
    // userList collects the raw member numbers during the first pass and is read in the second;
    // memberList is a shallow copy, so the same member objects are renamed in place.
    final List<String> userList = new ArrayList<>();
    final List<MoodsGroupMember> memberList = new ArrayList<>(groupMembers);

    // Two passes over the same list. The first rewrites names and numbers and collects users; its
    // onCompleted sets isParentRow and starts the second pass, which builds the rows. observeOn
    // comes before flatMap, so both passes and createMemberView's inflation run on the main
    // thread.
    Observable.just((Object) memberList).subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())
        .flatMap(new Func1() {
          @Override public Object call(Object o) {
            return Observable.from((List) o);
          }
        }).subscribe(new Observer<MoodsGroupMember>() {
      @Override public void onCompleted() {
        // An empty list ends here: no admin view update and no rows.
        if (memberList.size() > 0) {
          // For the admin list (isAdmin true, adminsMembers false), the viewer is admin only if
          // their number appears among the raw users, compared as exact strings. With
          // adminsMembers true, it becomes true. For a plain member list, the previous value
          // stays.
          if (isAdmin && !adminsMembers) {
            isParentRow = userList.contains(Common.getInstance().getMyNumber());
          } else if (adminsMembers) {
            isParentRow = adminsMembers;
          }
          view.initAdminView(isParentRow);
          Observable.just((Object) memberList).subscribeOn(Schedulers.io()).observeOn(
              AndroidSchedulers.mainThread()).flatMap(new Func1() {
            @Override public Object call(Object o) {
              return Observable.from((List) o);
            }
          }).subscribe(new Observer() {
            @Override public void onCompleted() {
              // Only the promote action passes isReorder, which refreshes the admin view again
              // once the promoted row exists.
              if (isReorder) {
                view.initAdminView(isParentRow);
              }
            }

            // Errors in the second pass are swallowed.
            @Override public void onError(Throwable e) {

            }

            @Override public void onNext(Object o) {
              MoodsGroupMember groupMember = (MoodsGroupMember) o;
              // A row that fails to build is logged and skipped; the other members are still
              // shown.
              try {
                RelativeLayout layout = createMemberView(groupMember, isAdmin);
                view.showGroupMember(groupMember, userList, layout, isAdmin, adminsMembers);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      }

      @Override public void onError(Throwable e) {

      }

      // Builds a display name as first + " " + last, with "(null)" and "null" removed. For
      // example, first "null" and last "Cruz" gives " Cruz"; both null gives "", which falls back
      // below.
      @Override public void onNext(MoodsGroupMember groupMember) {

        String user = groupMember.getUser();

        String firstName = (groupMember.getFirstName() == null) ? "" : groupMember.getFirstName().
            replace("(null)", "").replace("null", "") + " ";

        String lastName = (groupMember.getLastName() == null) ? "" : groupMember.getLastName()
            .replace("(null)", "").replace("null", "");

        firstName += lastName;

        if (TextUtils.isEmpty(firstName.replace("(null)", "").replace("null", ""))) {
          // Fallback name from the new-member string plus the number's last four digits, e.g. user
          // "639171234567" gives "4567"; Math.max keeps the whole number when it is shorter than
          // four characters.
          firstName = String.format(
              VoopeeApplication.getAppContext().getString(R.string.moods_group_info_new_member),
              user != null ? user.substring(Math.max(0, user.length() - 4)) : "");
        }

        // Members with a null user are neither collected nor rewritten, but the second pass still
        // renders them.
        if (user != null) {
          userList.add(user);

          try {
            // The own row is found by comparing normalized numbers. Its first name comes from the
            // profile when usable; its last-name part comes from the profile, else the contact
            // display name, else the computed name. The local profile photo is used unless it was
            // removed or its file is missing.
            MyInfo myInfo = Common.getInstance().getMyInfo();
            if (StringUtils.normalizeNumber(user)
                .equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()))) {
              groupMember.setFirstName(
                  (((ContactDetailsManager.isUsableText(myInfo.getmFname())) ? myInfo.getmFname() : ""))
                      + " " + ((ContactDetailsManager.isUsableName(myInfo.getmLname())) ? myInfo.getmLname()
                      : ((ContactDetailsManager.hasContact(user) && ContactDetailsManager.hasDisplayName(user)) ?
                          ContactDetailsManager.getDisplayName2(user) : firstName)));
              groupMember.setLastName("");

              if (!Common.getInstance().isProfilePhotoRemoved()
                  && NCEFileUtility.getProfilePhotoFile().exists()) {
                groupMember.setPhotoUrl(NCEFileUtility.getProfilePhotoFile().getAbsolutePath());
              }
            } else if (ContactDetailsManager.hasContact(user)) {

              boolean isRegistered =
                  ContactDetailsManager.hasDisplayName(StringUtils.normalizeNumber(user));

              String photoUri = ContactDetailsManager.getContactPhotoUri(StringUtils.normalizeNumber(user));

              if (isRegistered) {
                groupMember.setFirstName(ContactDetailsManager.getDisplayName2(StringUtils.normalizeNumber(user)));
                groupMember.setLastName("");
                if (!TextUtils.isEmpty(photoUri) && photoUri.startsWith("content://")) {
                  groupMember.setPhotoUrl(photoUri);
                }
                // Rewriting user here changes the value that createMemberView later normalizes for
                // its map lookups; the own row keeps its raw number.
                groupMember.setUser(PhoneUtils.formatPhoneNumber(user));
              } else {
                groupMember.setFirstName(firstName);
                groupMember.setLastName("");
                groupMember.setUser(PhoneUtils.formatPhoneNumber(user));
              }
            } else {
              groupMember.setFirstName(firstName);
              groupMember.setLastName("");
              groupMember.setUser(PhoneUtils.formatPhoneNumber(user));
            }
          } catch (Exception e) {
            e.printStackTrace();
            groupMember.setFirstName(firstName);
            groupMember.setLastName("");
            groupMember.setUser(PhoneUtils.formatPhoneNumber(user));
          }
        }
      }
    });
  }

  /* get member layout */
  final RelativeLayout createMemberView(final MoodsGroupMember member, boolean memberAdmin) {

    // Inflates with a null parent through the activity's static instance, so the root's XML layout
    // params are not applied here.
    LayoutInflater inflater =
        HalfPriceAndroidClientActivity.getInstance().getLayoutInflater();
    final RelativeLayout memberLayout =
        (RelativeLayout) inflater.inflate(R.layout.moods_group_info_admin_item, null);
    String memberNumber = member.getUser();
    String memberName = member.getFirstName();
    String photoUrl = member.getPhotoUrl();
    memberLayout.findViewById(R.id.status_read_receipt);
    TextView memberLabel = (TextView) memberLayout.
        findViewById(R.id.moods_group_member_name);
    TextView memberState = (TextView) memberLayout.
        findViewById(R.id.moods_group_member_state);
    CircularImageView memberPhoto = (CircularImageView) memberLayout.
        findViewById(R.id.moods_group_member_photo);

    // 10dp padding on every side.
    memberLayout.setPadding(Utils.dpToPx(10), Utils.dpToPx(10),
        Utils.dpToPx(10), Utils.dpToPx(10));

    // This branch needs both a contact for the normalized number and an entry in contactsById for
    // that contact's id.
    if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(memberNumber)) != null
        && ContactManager.getInstance().contactsById.get(ContactManager.getInstance().contactsByNumber
        .get(StringUtils.normalizeNumber(memberNumber)).getContactId()) != null) {
      ContactInfo contactInfo =
          ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(memberNumber));
      // A numeric type selects its label; a missing type or a NumberFormatException selects the -2
      // label.
      String numberType = (contactInfo != null) ? contactInfo.getNumberType()
          : null;
      try {
        memberState.setText(
            PhoneUtils.getNumberTypeLabel((numberType != null) ? Integer.valueOf(numberType) : -2));
      } catch (NumberFormatException e) {
        memberState.setText(PhoneUtils.getNumberTypeLabel(-2));
      }
      memberLabel.setText(memberName);

      // A null, empty or "null" contact id becomes "-1".
      String contactId = contactInfo != null && contactInfo.getContactId() != null
          && !contactInfo.getContactId().equals("")
          && !contactInfo.getContactId().equals("null") ? contactInfo.getContactId() : "-1";
      if (contactId != null && (!contactId.equals("-1L") || !contactId.equals("-1"))) {

        // Appends the id to ContactsContract.Contacts.CONTENT_URI; Long.valueOf throws
        // NumberFormatException for a non-numeric id, which nothing here catches.
        photoUrl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
            Long.valueOf(contactId)).toString();

      } else {

        if (TextUtils.isEmpty(photoUrl)) {
          photoUrl = "-2L";
        }
      }

      // The contact id goes along with the URL when loading the avatar.
      AvatarManager.loadAvatar(memberPhoto, photoUrl, contactId);

    } else {
      // Own row not found in the contact maps. The label is the profile first name plus the
      // profile last name, else memberName, then trimmed: first "null" and last "Reyes" give
      // "Reyes".
      if (StringUtils.normalizeNumber(Common.getInstance().getMyNumber())
          .equals(StringUtils.normalizeNumber(memberNumber))) {
        MyInfo myInfo = Common.getInstance().getMyInfo();

        File file = NCEFileUtility.getProfilePhotoFile();
        String filepath = file.getAbsolutePath();
        memberLabel.setText(((myInfo != null && myInfo.getmFname() != null && !myInfo
            .getmFname()
            .equals("null") && !myInfo.getmFname().equals("(null)") ? (myInfo != null
            && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.
            getmFname().equals("(null)") ? myInfo.getmFname() : "") : "") + " " +
            (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null")
                && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() :
                ((memberName != null) && !memberName.equals("null") && !memberName.equals("(null)") ?
                    memberName : ""))).trim());
        memberState.setText(R.string.contact_status_message_on_account_created);
        // The profile photo path is used only when the file exists and is non-empty; otherwise the
        // "-1L" placeholder replaces an empty photo URL.
        if (!TextUtils.isEmpty(filepath)
            && new File(filepath).exists()
            && NCEFileUtility.getProfilePhotoFile().exists()
            && NCEFileUtility.getProfilePhotoFile().length() > 0) {
          photoUrl = filepath;
        } else if (TextUtils.isEmpty(photoUrl)) {
          photoUrl = "-1L";
        }

      } else {
        // Other non-contacts keep their given name, and an empty photo URL becomes "-2L".
        memberLabel.setText(memberName);
        memberState.setText(2131625047);
        photoUrl = TextUtils.isEmpty(photoUrl) ? "-2L" : photoUrl;
      }
      // Both non-contact cases load the avatar with the key "-1L".
      AvatarManager.loadAvatar(memberPhoto, photoUrl, "-1L");
    }
    String userNumber = member.getUser();

    ImageView icon = (ImageView) memberLayout.
        findViewById(R.id.moods_group_member_photo_state);
    // Resource 0 clears any previous presence image.
    icon.setImageResource(0);

    // Starts as "", so the "Unknown" comparison below cannot hit a null.
    String numberType = "";

    if (!TextUtils.isEmpty(userNumber) && ContactManager.getInstance().contactsByNumber !=
        null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(userNumber)) != null
        && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(userNumber))
        .getNumberType() != null) {
      numberType = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(userNumber)).
          getNumberType();
    }

    // These are the same views as memberState and icon found above.
    TextView stateText = (TextView) memberLayout.
        findViewById(R.id.moods_group_member_state);
    ImageView stateIcon = (ImageView) memberLayout.
        findViewById(R.id.moods_group_member_photo_state);

    // A presence value of 1 means online and any other stored value offline. Without a presence
    // entry, other members show offline, and the own row shows online only when the profile has a
    // first name. An "Unknown" number type shows offline with the type text.
    if (!numberType.equals("Unknown")) {
      if (ContactManager.getInstance().presenceByNumber
          .get(StringUtils.normalizeNumber(userNumber)) != null) {
        if (ContactManager.getInstance().presenceByNumber.get(StringUtils
            .normalizeNumber(userNumber)) == 1) {
          stateIcon.setImageResource(R.drawable.presence_online_icon);
          stateText.setText(R.string.contact_status_message_on_account_created);
        } else {
          stateIcon.setImageResource(R.drawable.presence_offline_icon);
          stateText.setText(R.string.contact_status_message_on_account_created);
        }
      } else {
        if (!StringUtils.normalizeNumber(Common.getInstance().getMyNumber())
            .equals(StringUtils.normalizeNumber(userNumber))) {
          stateIcon.setImageResource(R.drawable.presence_offline_icon);
          stateText.setText(R.string.contact_status_message_on_account_updated);

        } else {
          MyInfo myInfo = Common.getInstance().getMyInfo();
          if (myInfo != null
              && !TextUtils.isEmpty(myInfo.getmFname())) {
            stateIcon.setImageResource(R.drawable.presence_online_icon);
            stateText.setText(R.string.contact_status_message_on_account_created);
          } else {
            stateIcon.setImageResource(R.drawable.presence_offline_icon);
            stateText.setText(R.string.contact_status_message_on_account_updated);
          }
        }
      }
    } else {
      stateIcon.setImageResource(R.drawable.presence_offline_icon);
      stateText.setText(numberType);
    }

    // One action sheet per row; it is shown only from the row's click listener.
    final BottomSheet.Builder morePopupMenu = new
        BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());

    morePopupMenu.title(member.getFirstName());
    morePopupMenu
        .sheet(R.menu.menu_moods_group_info_admin_remove);
    morePopupMenu.listener(new MenuItem.OnMenuItemClickListener() {

          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
              // Promote: re-runs processMembers for this member as an admin with adminsMembers and
              // isReorder set, so isParentRow becomes true and the admin view refreshes; the view
              // then drops the row from its old place.
              case R.id.group_admin_set:
                List<MoodsGroupMember> groupMemberList = new ArrayList<>();
                groupMemberList.add(member);
                processMembers(groupMemberList, true, true, true);
                view.removeMemberView(member, selectedPosition, true);
                break;
              // Demote: rebuilds the row as a non-admin with adminsMembers set, which also sets
              // isParentRow, then tells the view to demote.
              case R.id.group_admin_remove:
                List<MoodsGroupMember> demotedMemberList = new ArrayList<>();
                demotedMemberList.add(member);
                processMembers(demotedMemberList, false, true, false);
                view.demoteAdmin(member, selectedPosition);
                break;
              case R.id.group_remove_member:
                // The confirmation cannot be dismissed by back or by an outside touch; only the
                // positive button removes the member view.
                AlertDialog removeDialog =
                    new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance())
                        .setTitle(VoopeeApplication.getAppContext().getString(2131625377))
                        .setMessage(String.format(VoopeeApplication.getAppContext().getString(2131625241),
                            member.getFirstName()))
                        .setPositiveButton(2131625014, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            MoodsGroupInfoPresenter.this.view.removeMemberView(member, selectedPosition, false);
                          }
                        })
                        .setNegativeButton(2131624110, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                          }
                        }).create();
                removeDialog.setCancelable(false);
                removeDialog.setCanceledOnTouchOutside(false);
                removeDialog.show();
                break;
              case R.id.group_message_user:
                // The profile is opened with the formatted number, name and photo; the row click
                // below sends the same bundle.
                Bundle bundle = new Bundle();
                bundle.putString("userFollowee",
                    StringUtils.formatNumber(member.getUser()));
                bundle.putString("userName",
                    member.getFirstName());
                bundle.putString("userPhoto",
                    member.getPhotoUrl());

                HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserProfile(bundle, true);
                break;
              default:
                break;

            }
            return false;
          }

        });

    // Admin rows lose promote and remove, keeping demote. Other rows lose demote and keep remove
    // only if isParentRow is already true when the row is built.
    if (memberAdmin) {
      morePopupMenu.remove(R.id.group_admin_set);
      morePopupMenu.remove(R.id.group_remove_member);
    } else {
      if (!isParentRow) {
        morePopupMenu.remove(R.id.group_remove_member);
      }
      morePopupMenu.remove(R.id.group_admin_remove);
    }


    memberLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // The row tag must be a String or this cast throws ClassCastException.
        selectedPosition = (String) v.getTag();

        // Admin viewers get the sheet for other members; their own row, compared through
        // formatNumber, or any row for a non-admin opens the profile directly.
        if (isParentRow &&
            !StringUtils.formatNumber(member.getUser())
                .equals(StringUtils.formatNumber(Common.getInstance().getMyNumber()))) {
          morePopupMenu.show();
        } else {
          Bundle bundle = new Bundle();
          bundle.putString("userFollowee",
              StringUtils.formatNumber(member.getUser()));
          bundle.putString("userName", member.getFirstName());
          bundle.putString("userPhoto", member.getPhotoUrl());
          HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserProfile(bundle, true);
        }
      }
    });

    // The state label is hidden, so presence shows only through the icon.
    memberState.setVisibility(View.GONE);

    return memberLayout;
  }

  @Override public final void handleCreateGroupResponse(MoodsCreateGroupResponse createGroupResponse,
      String title, String description, String logo) {
    // Unregistering here stops later DELETE_PHOTO events from reaching this instance until
    // PhotoUploadWaiter registers it again.
    if (eventBus.isRegistered(this)) {
      eventBus.unregister(this);
    }
    view.showCreatedGroup(createGroupResponse, title, description, logo);
  }

  @Override public final void showErrorMessage(String errorMessage) {
    view.showError(errorMessage);
  }

  @Override public final void handleViewMemberResponse(MoodsViewMemberResponse moodsViewMemberResponse) {

    // Admins and members are processed separately, and the panel fields get member counts, not
    // pixel sizes.
    if (moodsViewMemberResponse.getAdmins() != null) {
      List<MoodsGroupMember> adminGroupMemberList = moodsViewMemberResponse.getAdmins();
      processMembers(adminGroupMemberList, true, false, false);

      HalfPriceAndroidClientActivity.getInstance().panelMinHeight =
          moodsViewMemberResponse.getAdmins().size();
    }
    if (moodsViewMemberResponse.getMembers() != null) {
      List<MoodsGroupMember> groupMemberList = moodsViewMemberResponse.getMembers();
      processMembers(groupMemberList, false, false, false);

      HalfPriceAndroidClientActivity.getInstance().panelHeight =
          moodsViewMemberResponse.getMembers().size();
    }
  }

  @Override public final void handleUpdateGroupResponse(
      MoodsUpdateGroupResponse moodsUpdateGroupResponse) {
    view.showUpdatedGroup(moodsUpdateGroupResponse);
  }

  @Override public final void showOfflineMessage(String offlineMessage) {
    view.showError(offlineMessage);
  }

  @Override public final void handleGroupSettingsResponse(MoodsGroupSettingsResponse response) {
    // Only status 200 shows the settings; any other status shows a snack error.
    switch (response.getStatus()) {
      case 200:
        view.showGroupSettings(response);
        break;
      default:
        response.getError();
        view.showSnackError();
        break;
    }
  }

  @Override public final void handleGeneralError() {
    view.showCreateError();
  }

  @Override public final void handleLeaveGroupResponse(MoodsLeaveGroupResponse groupResponse) {
    // Only status 200 reports leaving the group; anything else shows the create error.
    switch (groupResponse.getStatus()) {
      case 200:
        view.showLeftGroup();
        break;
      default:
        groupResponse.getError();
        view.showCreateError();
        break;
    }
  }

  @Subscribe
  public void onEvent(final MoodsGroupEvent event) {

    // Only DELETE_PHOTO is handled. Unregistering first means one event per registration triggers
    // work, and the runnable is posted to the handler's thread.
    if (event.type == MoodsGroupEvent.DELETE_PHOTO) {
      if (eventBus.isRegistered(MoodsGroupInfoPresenter.this)) {
        eventBus.unregister(MoodsGroupInfoPresenter.this);
      }
      if (deletePhotoRunnable == null) {
        deletePhotoRunnable = new Runnable() {
          @Override
          public void run() {
            // A non-empty path ends the upload wait and saves the group with that photo; an empty
            // path submits the settings without one.
            if (!TextUtils.isEmpty(event.photoPath)) {
              String photoUrl = event.photoPath;

              if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
              }
              view.createOrUpdateGroup(photoUrl);
            } else {
              view.submitGroupSettings();
            }
            // Clearing the field lets a later event post a new runnable.
            deletePhotoRunnable = null;
          }
        };
        handler.post(deletePhotoRunnable);
      }
    }
  }

  /**
   * Waits for the group photo being uploaded: its upload event lets the presenter save the group
   * with the photo; without one in time the save is reported as failed.
   */
  public static class PhotoUploadWaiter {

      /**
       * 60000 ms is 60 seconds; the tick interval equals the duration, and onTick does nothing
       * anyway.
       */
      static final long UPLOAD_TIMEOUT_MILLIS = 60000L;

      final MoodsGroupInfoPresenter presenter;

      public PhotoUploadWaiter(MoodsGroupInfoPresenter presenter) {
          this.presenter = presenter;
      }

      /**
       * Registers the presenter so its upload event arrives, cancels any earlier timer so only one
       * wait runs, then starts a new one whose finish shows "Error". The returned Subscription
       * cancels this timer.
       */
      public final Subscription start() {
          EventBus eventBus = EventBus.getDefault();
          if (!eventBus.isRegistered(presenter)) {
              eventBus.register(presenter);
          }
          if (MoodsGroupInfoPresenter.countDownTimer != null) {
              MoodsGroupInfoPresenter.countDownTimer.cancel();
          }
          final CountDownTimer timer = new CountDownTimer(UPLOAD_TIMEOUT_MILLIS, UPLOAD_TIMEOUT_MILLIS) {
              @Override
              public void onTick(long millisUntilFinished) {
              }

              @Override
              public void onFinish() {
                  MoodsGroupInfoPresenter.countDownTimer = null;
                  presenter.showErrorMessage("Error");
              }
          };
          MoodsGroupInfoPresenter.countDownTimer = timer;
          timer.start();
          return Subscriptions.create(new Action0() {
              @Override
              public void call() {
                  timer.cancel();
                  // The identity check leaves a newer wait's timer in place when an older
                  // subscription is unsubscribed.
                  if (MoodsGroupInfoPresenter.countDownTimer == timer) {
                      MoodsGroupInfoPresenter.countDownTimer = null;
                  }
              }
          });
      }
  }

}
