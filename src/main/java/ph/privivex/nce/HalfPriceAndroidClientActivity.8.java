package ph.privivex.nce;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.roughike.bottombar.BottomBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.concurrent.ExecutionException;
import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.MinimizeMyPhoneBillManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MyInfoFragment;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements
		AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {

	public static boolean flagG = false;
	public static boolean flagH = false;
	public static boolean flagI = false;
	public static int activeCount = 0;
	public static int activeState = 0;
	public static int callCounter;
	public static boolean isMessageThreadList = false;
	public static boolean flagE = false;
	public static boolean flagF = false;
	static HalfPriceAndroidClientActivity instance;
	public static boolean isSyncing = false;
	public static boolean flagK = false;
	public static boolean flagL = false;
	public static boolean flagM = true;
	public static boolean flagN = false;
	public static boolean flagO = false;
	public static boolean flagP = false;
	public static boolean isFragmentRestored = false;
	public static boolean exiting = false;
	public static boolean isBadgeShown = false;
	public static boolean flagU = false;
	public static boolean flagW = false;
	public static boolean isFlagY = false;
	private static boolean hasProfileIntent = false;
	private static HalfPriceService halfPriceService = null;
	Uri contactUri;
	public DialPadView dialPadView;
	/**
	 * managers of the main pages
	 */
	public PeopleManager peopleManager;
	public MessagesManager messagesManager;
	public MoodsManager moodsManager;
	public MyConnectionsDialog myConnectionsDialog;
	public MoreManager moreManager;
	public String contactName, contactId;
	public String currentAddress, caption, sharedText, pathFromKeyboard, lastAddress;
	public Uri cameraUri;
	public Uri sharedUri;
	public int currentPage;
	public FrameLayout contentFrame;
	public LinearLayout moreContainer;
	public BottomBar bottomBar;
	public NotificationManager notificationManager;
	public BadgeTabLayout badgeTabLayout;
	LinearLayout peopleContainer, dialPadContainer, contactLayout, callLayout;
	public GenericDialog genericDialog;
	private GenericDialog confirmDialog;
	private String lastDialedNumber;
	public boolean isAnchored;
	private boolean contactLoadPending;
	private Constants.TRAVELLING_STATES travellingState;
	/**
	 * last SIP state
	 */
	private SipManagerState sipState;

	@SuppressLint("NewApi")
	protected final void handleIntent(Intent intent) {
		/** init components */

		if (peopleContainer == null)
			peopleContainer = (LinearLayout) findViewById(R.id.People);
		if (dialPadContainer == null)
			dialPadContainer = (LinearLayout) findViewById(R.id.Dial);
		if (contactLayout == null)
			contactLayout = (LinearLayout) findViewById(R.id.Chat);
		if (callLayout == null)
			callLayout = (LinearLayout) findViewById(R.id.Moods);
		if (moreContainer == null)
			moreContainer = (LinearLayout) findViewById(R.id.More);

		/** init managers */
		if (peopleManager == null && peopleContainer != null) {
			peopleManager = new PeopleManager(this, peopleContainer);
		}
		if (dialPadView == null && dialPadContainer != null) {
			dialPadView = new DialPadView();
		}
		if (moodsManager == null && callLayout != null) {
			moodsManager = new MoodsManager(HalfPriceAndroidClientActivity.this);
		}
		if (messagesManager == null && contactLayout != null) {
			messagesManager = new MessagesManager(contactLayout);
		}
		if (moreManager == null && moreContainer != null) {
			moreManager = new MoreManager(this, moreContainer);
		}
		if (myConnectionsDialog == null) {
			myConnectionsDialog = new MyConnectionsDialog(this);
			registerReceiver(myConnectionsDialog.wifiReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}

		if (isGenericDialogShowing())
			genericDialog.dismiss();
		if (isSecondaryDialogShowing())
			confirmDialog.dismiss();

		Bundle b = intent.getExtras();
		String action = intent.getAction();

		notificationManager.cancel(8000);

		if (action != null) {
			if (action.equals(Intent.ACTION_DIAL)) {
				// open the app with the number on the Dial Pad
				Common.getInstance().setCurrentPage(2);
				Uri data = intent.getData();
				String decodedString = Uri.decode(data.toString());
				String[] splittedUri = decodedString.split("tel:");
				String phoneNumber = splittedUri[1];
				if (dialPadView != null)
					dialPadView.setDialledNumber(phoneNumber);
				if (dialPadView != null && dialPadView.dialNumberField != null)
					dialPadView.refreshDialledNumber();

			} else if (action.equals("android.intent.action.CALL_PRIVILEGED")) {
				Uri data = intent.getData();
				String decodedString = Uri.decode(data.toString());
				String[] splittedUri = decodedString.split("tel:");
				String phoneNumber = splittedUri[1];
				finishActivity();
				NCECallServiceImpl.getInstance().makeCall(phoneNumber, "");

			} else if (action.equals(Intent.ACTION_SENDTO)) {
				hideMainViews();
				Uri phoneUri = intent.getData();
				new StringBuilder("sendto captured | phoneUri :: ").append(phoneUri.toString());
				String data = phoneUri.toString();
				String decodedString = Uri.decode(data);
				boolean isSmsto = data.startsWith("smsto:");
				String[] splittedUri = decodedString.split(isSmsto ? "smsto:" : "sms:");
				if (splittedUri.length == 2) {
					String phoneNumber = splittedUri[1];
					currentAddress = phoneNumber;
					intent.getStringExtra("sms_body");
				} else {
					String body = intent.getStringExtra("sms_body");
					if (body != null) {
						caption = body;
						return;
					}
					SnackBarManager.show(contentFrame, StringUtils.getString(R.string.error_sending_sms));
				}
			} else if (action.equals(Intent.ACTION_VIEW) && (intent.getType() != null)
					&& intent.getType().equals("vnd.android.cursor.item/vnd.voopee.profile")) {
				// open the app with "Profile Details"
				hasProfileIntent = true;
				if (intent != null && intent.getData() != null) {
					contactUri = intent.getData();
					contactUri.toString();

					Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						String id = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.Entity.CONTACT_ID));
						if (!id.equals(contactId) || !isAnchored) {
							isAnchored = false;
							contactId = id;
							if (peopleManager != null) {
								peopleManager.showContactProfile(contactId);
							} else {
								contactLoadPending = true;
							}
						}
					}
				}

				Common.getInstance().setCurrentPage(1);
				Common.getInstance().setPeoplePage(1);
			} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
				Common.getInstance().setCurrentPage(3);
				Common.getInstance().setMessagesPage(8);
				hideMainViews();
				sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				new StringBuilder("devtag: uri: ").append(String.valueOf(sharedUri));
				if (sharedUri != null) {
					if (Utils.isContentUri(sharedUri)
							&& Utils.getContentFile(sharedUri) != null
							|| !TextUtils.isEmpty(Utils.getPath(this,
									sharedUri))) {
						// Handle single image being sent
						if (PermissionUtils.hasPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							shareFromGallery2();
						} else {
							PermissionUtils.requestPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE,
									StringUtils.getString(R.string.reason_read_storage),
									888,
									0,
									PermissionUtils.VIEW_PROFILE);
						}
					} else if (!Utils.isContentUri(sharedUri)
							&& !TextUtils.isEmpty(Utils.getPath(this,
									sharedUri))) {
						boolean isGif = SmsMmsUtils
								.getExtension(
										Utils.getPath(
												this,
												sharedUri))
								.equalsIgnoreCase("gif");
						boolean isWebp = SmsMmsUtils
								.getExtension(
										Utils.getPath(
												this,
												sharedUri))
								.equalsIgnoreCase("webp");
						if (isGif || isWebp) {
							new StringBuilder("uri gif :: ").append(sharedUri);
							pathFromKeyboard = Utils.getPath(this, sharedUri);
							new StringBuilder("pathFromKeboard gif :: ").append(pathFromKeyboard);
							if (messagesManager != null) {
								new StringBuilder("messagesManager state :: ").append(pathFromKeyboard);
								switch (messagesManager.state) {
								case 2:
									if (messagesManager.chatDetails != null) {
										MessageThread mt = messagesManager.chatDetails.currentThread;
										messagesManager.chatDetails
												.sendMedia(pathFromKeyboard,
														"",
														Constants.photoFromGalleryTag,
														(mt == null || mt.recipients == null) ? null
																: mt.recipients,
														(mt == null || mt.recipients == null) ? null
																: mt.recipientNames);
									}
									break;
								case 8:
									if (messagesManager.recipientSelection != null) {
										String sender = StringUtils
												.normalizeNumber(Common.getInstance()
														.getMobileNumber());
										if (messagesManager.recipientSelection.selectedContacts.size() == 0
												|| (messagesManager.recipientSelection.selectedContacts
														.containsKey(sender)
														&& messagesManager.recipientSelection.selectedContacts
																.size() != 1)) {
											SnackBarManager
													.show(instance.contentFrame,
															StringUtils
																	.getString(R.string.alert_files_cannot_be_sent));
										} else {
											String[] mmsData = SmsMmsUtils
													.splitMediaInfo(
															messagesManager.recipientSelection.mediaInfo);

											messagesManager.recipientSelection.sendMms(
													pathFromKeyboard,
													"",
													Constants.photoFromGalleryTag,
													MessageRecipientSelectionActivity.getSelectedNumbers(),
													mmsData[0],
													mmsData[1], 0, "");
										}

									}
									break;
								}
							}

							return;
						}
					}
				} else {
					new StringBuilder("EXTRA_TEXT ").append(
							intent.getStringExtra(Intent.EXTRA_TEXT));
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (messagesManager != null && sharedText != null)
						messagesManager.isSpecialRecipient = true;
					new StringBuilder("action send triggered ").append(sharedText);
				}

				Common.getInstance().setCurrentPage(3);
				Common.getInstance().setMessagesPage(8);

			} else if (action.equals("FCM_CALL")) {

				Intent i = new Intent(getApplicationContext(),
						CallScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				i.putExtra("call type", Constants.CALL_TYPES.SIP);
				i.putExtra("sip state", SipManagerState.INCOMING);
				i.putExtra("isFcm", true);
				i.putExtra("contact name", b.getString("contact name"));
				startActivity(i);
			} else if (action.equals("FCM_MESSAGE")) {
				Common.getInstance().setCurrentPage(3);
				messagesManager.state = 1;
				Common.getInstance().setMessagesPage(1);

			}

			restoreLastState();
		} else if (b != null) {
			String view;
			String columnName, callDuration;
			sipState = (SipManagerState) b.get("sip state");
			travellingState = (Constants.TRAVELLING_STATES) b
					.get("when travelling state");
			view = NullChecker.valueOrDefault(b.getString("view"), "");
			columnName = NullChecker.valueOrDefault(b.getString("columnName"), "");
			callDuration = NullChecker.valueOrDefault(b.getString("callDuration"), "");

			new StringBuilder("sipState :: ").append(sipState);
			if (!"".equals(view)) {
				Bundle extra = intent.getExtras();
				Common.getInstance().setCurrentPage(2);
				try {
					String isFirst;

					isFirst = extra.getString("view");
					extra.getInt("counter");
					if (isFirst.equals("recents")) {
						currentPage = 2;
						SMSDetailsView.isSpeedChatPending = true;
						Common.getInstance().setCurrentPage(currentPage);
						restoreLastState();

						if (moreContainer != null)
							moreContainer.setVisibility(View.GONE);
						currentAddress = null;
						isMessageThreadList = false;
					}
				} catch (Exception e1) {
				}
			}
			if (sipState != null) {
				if (SipManagerState.SMS_MESSAGE_RECEIVED.equals(sipState)
						|| SipManagerState.SMS_ACTION_MISSED_CALL
								.equals(sipState)
						|| SipManagerState.SEND_SMS.equals(sipState)) {

					if (SipManagerState.SMS_ACTION_MISSED_CALL
							.equals(sipState)) {
						((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(3000);
					}
					Bundle extra = intent.getExtras();

					Common.getInstance().setCurrentPage(3);

					if (moreContainer != null)
						moreContainer.setVisibility(View.GONE);
					if (isAnchored)
						showCurrentPage();
					if (instance != null
							&& instance.peopleManager != null
							&& instance.peopleManager.peopleView != null
							&& !TextUtils
									.isEmpty(instance.peopleManager.peopleView.searchQuery)) {
						instance.peopleManager.peopleView.setSearchQuery("");
					}
					String address = extra.getString("address");
					// Showing SMS view
					try {
						SMSDetailsView.isFirstLoad = true;

						if (messagesManager.chatDetails == null) {
							messagesManager.initChatDetails();
						}
						sipState = (SipManagerState) extra.get("sip state");
						new StringBuilder("onNewIntent SMS sipState-> ").append(sipState);
						if (sipState == SipManagerState.SMS_MESSAGE_RECEIVED
								|| sipState == SipManagerState.SMS_ACTION_MISSED_CALL) {
							new StringBuilder("onNewIntent SMS -> isReceived: ")
									.append(sipState == SipManagerState.SMS_MESSAGE_RECEIVED);
							SMSDetailsView.goToGroupDetails = true;

							new StringBuilder("onNewIntent SMS NEW_MESSAGES_FLAG: -> ")
									.append(extra.getString("address"));

							if (address != null) {
								lastDialedNumber = messagesManager.chatDetails
										.getCurrentAddress();

								if (address.equals("New messages")) {
									hidePendingBar();

									currentAddress = "New messages";
									messagesManager.state = 1;
									Common.getInstance()
											.setMessagesPage(1);
								} else {
									currentAddress = address;
									messagesManager.state = 2;
									Common.getInstance()
											.setMessagesPage(2);
								}
								notificationManager.cancel(2131427513);
							} else {
								if (currentPage == 3) {
									int state = messagesManager.state;
									messagesManager.showState(state);
									showMainViews(false);
								}
							}
						} else if (sipState == SipManagerState.SEND_SMS) {
							new StringBuilder("onNewIntent SEND_SMS sipState-> ").append(sipState);
							currentAddress = extra.getString("address");
							messagesManager.openThread(currentAddress, true);
							messagesManager.state = 2;
						}
					} catch (Exception e) {
					}

					restoreLastState();
					NCESMSServiceImpl.getInstance().lastText = "";
					NCESMSServiceImpl.getInstance().lastFilePath = "";
					NCESMSServiceImpl.getInstance().lastAddress = "";
					return;
				} else if (SipManagerState.SMS_SENDING_FAILED.equals(sipState)
						|| SipManagerState.SMS_SENDING_FAILED_GROUP
								.equals(sipState)) {
					boolean isGroup = SipManagerState.SMS_SENDING_FAILED_GROUP
							.equals(sipState);
					SMSDetailsView.isFirstLoad = true;
					Common.getInstance().setCurrentPage(3);
					if (moreContainer != null)
						moreContainer.setVisibility(View.GONE);
					// Showing SMS view
					Bundle extra = intent.getExtras();
					try {
						new StringBuilder("handleSmsFailedBasedIntent -> isGroup :: ")
								.append(isGroup)
								.append(", NCESMSServiceImpl.getInstance().getGroupName() :: ")
								.append(NCESMSServiceImpl.getInstance().lastAddress);

						isMessageThreadList = (isGroup) ? NCESMSServiceImpl
								.getInstance().lastAddress.contains(";")
								: NCESMSServiceImpl.getInstance().lastText != null
										&& NCESMSServiceImpl.getInstance().lastText
												.toString().trim()
												.contains("\t");

						new StringBuilder("handleSmsFailedBasedIntent -> isMessageThreadList :: ")
								.append(String.valueOf(isMessageThreadList))
								.append(", curAddrToThread :: ")
								.append(extra.getString("address"));

						if (messagesManager.chatDetails == null) {
							messagesManager.initChatDetails();
						}
						sipState = (SipManagerState) extra.get("sip state");
						new StringBuilder("onNewIntent SMS sipState-> ").append(sipState);
						if (sipState == SipManagerState.SMS_SENDING_FAILED
								|| sipState == SipManagerState.SMS_SENDING_FAILED_GROUP) {
							SMSDetailsView.goToGroupDetails = true;
							new StringBuilder("onNewIntent SMS -> isReceived: ")
									.append(sipState == SipManagerState.SMS_SENDING_FAILED);
							lastDialedNumber = messagesManager.chatDetails
									.getCurrentAddress();
							if (!isMessageThreadList)
								currentAddress = extra.getString("address");
							else {
								currentAddress = "New messages";
								Common.getInstance()
										.setMessagesPage(1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					restoreLastState();
					NCESMSServiceImpl.getInstance().lastText = "";
					NCESMSServiceImpl.getInstance().lastFilePath = "";
					NCESMSServiceImpl.getInstance().lastAddress = "";
					return;
				} else if (SipManagerState.MOOD_UPDATE_RECEIVED
						.equals(sipState)) {
					// showing moods intent
					if (moodsManager != null) {
						currentPage = 4;
						if (moreContainer != null)
							moreContainer.setVisibility(View.GONE);
						Bundle extra = intent.getExtras();
						String postId = extra
								.getString(MoodsNotificationEvent.KEY_POST_ID);
						String groupId = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_ID);
						String groupName = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_NAME);
						String groupDesc = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_DESC);
						String groupImg = extra
								.getString(MoodsNotificationEvent.KEY_GROUP_IMAGE);
						String notifId = extra
								.getString(MoodsNotificationEvent.KEY_NOTIF_ID);
						String readNotif = extra
								.getString(MoodsNotificationEvent.KEY_READ_NOTIF);
						String notifText = extra
								.getString(MoodsNotificationEvent.KEY_NOTIF_TEXT);
						String sourceType = extra
								.getString(MoodsNotificationEvent.KEY_SOURCE_TYPE);
						String sourceId = extra
								.getString(MoodsNotificationEvent.KEY_SOURCE_ID);

						if (groupName != null) {
							try {
								groupName = MoodsStringUtil
										.decode(groupName);
							} catch (Exception e) {
							}
						}
						if (groupDesc != null) {
							try {
								groupDesc = MoodsStringUtil
										.decode(groupDesc);
							} catch (Exception e) {
							}
						}
						new StringBuilder("onNewIntent MOODS Common.getInstance().getTotalMoodsCount(): -> ")
								.append(Common.getInstance().getTotalMoodsCount());

						Common.getInstance().setCurrentPage(4);
						restoreLastState();
						if (!TextUtils.isEmpty(groupId)
								&& !TextUtils.isEmpty(notifText)
								&& (notifText.contains("added")
										|| ((notifText
												.contains("other")
												|| notifText
														.contains("and"))
												&& !notifText
														.contains("your post")))) {
							// show group chat
							Bundle arguments = new Bundle();
							arguments.putString("groupId", groupId);
							arguments.putString("groupName",
									groupName);
							arguments.putString("groupDesc",
									groupDesc);
							arguments
									.putString("groupImg",
											groupImg);
							arguments.putBoolean(
									"fromNotif", true);
							arguments.putString("notifId", notifId);
							arguments
									.putString("readNotif", readNotif);
							moodsManager.showGroupChat(arguments, true);

						} else if (!TextUtils.isEmpty(postId)) {
							// show post details
							Bundle arguments = new Bundle();
							arguments.putInt("position", -1);
							arguments.putString("postId", postId);
							arguments.putString("groupName",
									groupName);
							arguments.putString("groupId", groupId);
							arguments.putString("groupDesc",
									groupDesc);
							arguments
									.putString("groupImg",
											groupImg);
							arguments.putString("notifId", notifId);
							arguments.putString("readNotif",
									readNotif);
							arguments.putString("sourceId", sourceId);
							arguments.putString("sourceType",
									sourceType);
							moodsManager.showPostDetails(arguments, false);

						}

					}
					return;
				} else if (SipManagerState.NEW_SIGNUP.equals(sipState)) {

					Bundle extra = intent.getExtras();
					try {
						sipState = (SipManagerState) extra.get("sip state");
						String address;
						if (sipState == SipManagerState.NEW_SIGNUP) {

							address = extra.getString("address");

							if (address != null) {
								if (moreContainer != null)
									moreContainer.setVisibility(View.GONE);
								currentPage = 1;
								Common.getInstance().setCurrentPage(1);

								if (address
										.equals("New sign-up")) {
									Common.getInstance()
											.setPeoplePage(1);

									if (peopleManager != null)
										peopleManager.pageTag = 1;
									restoreLastState();
								} else if (peopleManager != null
										&& ContactManager
												.getInstance().numberToContact
												.get(StringUtils
														.normalizeNumber(address)) != null) {
									peopleManager
											.showContactProfile(ContactManager
													.getInstance().numberToContact
													.get(StringUtils
															.normalizeNumber(address))
													.getContactId());
								}
								notificationManager.cancel(2131427402);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}

			if (travellingState != null && moreManager != null) {
				try {
					Bundle extra = intent.getExtras();
					Constants.TRAVELLING_STATES stateTraveling = (Constants.TRAVELLING_STATES) extra
							.get("when travelling state");
					if (stateTraveling != null) {
						Common.getInstance().setCurrentPage(5);
						restoreLastState();
						moreManager.showMinimize();
						MinimizeMyPhoneBillManager minimizeManager = moreManager.minimizeManager;
						switch (stateTraveling) {
						case HOME:
							minimizeManager.startActivation();
							break;

						case ABROAD:
							minimizeManager.showAbroadStepZero();
							break;

						default:
							break;
						}
					}
				} catch (Exception e) {
				}
			}

			if (!"".equals(columnName) && !"".equals(callDuration)) {
				try {
					halfPriceService.logUsageStatistics(columnName,
							callDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}

			new StringBuilder("More handling state:: ").append(currentPage)
					.append(", sipState:: ").append(sipState)
					.append(", more state:: ")
					.append((moreManager != null) ? moreManager.state : 0);
			try {
				if (moreManager != null && moreManager.state == 4
						&& moreManager.topUpManager != null) {
					Common.getInstance().setCurrentPage(5);
					moreManager.topUpManager.handleIntent(intent);
					restoreLastState();
				} else if (moreManager != null
						&& moreManager.state == 5 && moreManager.minimizeManager != null) {
					if (sipState != null
							&& SipManagerState.MINIMIZE_PHONE_BILL.equals(sipState)) {
						Common.getInstance().setCurrentPage(5);
						MinimizeMyPhoneBillManager minimizeManager = moreManager.minimizeManager;
						Bundle extra = intent.getExtras();
						if (extra != null) {
							String[] arrayData = extra.getStringArray("info");
							minimizeManager.saveProfile(arrayData);
						}
						restoreLastState();
					}
				} else if (moreManager != null && moreManager.state == 3
						&& moreManager.myInfoFragment != null || currentPage == 1) {

					if (sipState != null
							&& (sipState.toString().contains("MY_INFO")
									|| SipManagerState.MY_INFO.equals(sipState)
									|| SipManagerState.MY_INFO_ERROR
											.equals(sipState)
									|| sipState.equals(SipManagerState.MY_INFO_SUCCESS) || sipState
									.equals(SipManagerState.MY_INFO_ERROR))) {
						Common.getInstance().setCurrentPage(5);
						MyInfoFragment fragment = moreManager.myInfoFragment;
						if (instance.moreManager.progressDialog != null) {
							instance.moreManager.progressDialog.dismiss();
						}
						if (MoreManager.getSaveTimer() != null) {
							MoreManager.getSaveTimer().cancel();
							MoreManager.clearSaveTimer();
						}

						Bundle extra = intent.getExtras();
						if (extra != null) {
							SipManagerState state = (SipManagerState) extra
									.get("sip state");
							String[] infoArr = extra.getStringArray("info");
							new StringBuilder("MyInfoView --> handleState: ").append(state);

							switch (state) {
							case MY_INFO:
								MyInfoFragment.saveInfoLocally(infoArr);
								instance.moreManager.showMyInfo();
								break;
							case MY_INFO_ERROR:
								SnackBarManager
										.show(instance.contentFrame,
												Utils.getString(
														VoopeeApplication
																.getAppContext(),
														R.string.error_save_info));
								fragment.tapFName
										.setClickable(false);
								fragment.setTapListener(
										fragment.tapFName, -1);
								break;
							case MY_INFO_SUCCESS:
								fragment.isFromSave = true;
								MyInfo myInfo = new MyInfo();
								myInfo.setmFname(fragment.mandatoryData.firstName);
								myInfo.setmLname(fragment.mandatoryData.lastName);
								myInfo.setmEmail(fragment.mandatoryData.email);
								Common.getInstance().setMyInfo(myInfo);
								fragment.cancelSaveTimeout();
								instance.loadProfilePicture();
								instance.updateNameDisplay();
								instance.refreshViews();
								break;
							case MY_INFO_FAILED:
								fragment.isFromSave = true;
								SnackBarManager
										.show(instance.contentFrame,
												Utils.getString(
														VoopeeApplication
																.getAppContext(),
														R.string.error_save_info));
								MyInfo myInfoSuccess2 = new MyInfo();
								myInfoSuccess2.setmFname(fragment.mandatoryData.firstName);
								myInfoSuccess2.setmLname(fragment.mandatoryData.lastName);
								myInfoSuccess2.setmEmail(fragment.mandatoryData.email);
								Common.getInstance().setMyInfo(myInfoSuccess2);
								fragment.reloadFieldsFromPrefs();
								instance.loadProfilePicture();
								instance.updateNameDisplay();
								fragment.cancelSaveTimeout();

								break;
							default:
								break;
							}
						}
						restoreLastState();
					}

				} else if (moreManager != null && moreManager.topUpManager != null
						&& moreManager.state == 4
						&& sipState.equals(SipManagerState.OFFLINE_BALANCE_INQUIRY_SUCCESSFUL)) {
					Common.getInstance().setCurrentPage(5);
					moreManager.topUpManager.handleIntent(intent);
					restoreLastState();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}

	}

}
