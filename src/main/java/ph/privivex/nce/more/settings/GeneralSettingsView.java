/*
 * Shows the app's general settings as a fragment of switches and tappable rows, each bound to a
 * getter and setter in NceAppSettings' Core, Notifications, Contacts and Messaging groups.
 * onActivityCreated looks up the views, fills them from the stored values with refreshSettings,
 * registers a settings-changed listener, and only then attaches the check and click listeners.
 * Toggling a switch usually writes the new value at once in onCheckedChanged, sometimes followed
 * by a service or application update. onClick handles navigation, the apply button and the
 * background picker. refreshSettings runs again on resume and whenever the listener reports a
 * change, and onDestroyView unregisters the listener and clears the static status text.
 */
package ph.privivex.nce.more.settings;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import java.lang.reflect.Field;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.mms.VoiceBubbleBottomSheet;
import ph.privivex.nce.more.settings.NceAppSettings.Contacts;
import ph.privivex.nce.more.settings.NceAppSettings.Core;
import ph.privivex.nce.more.settings.NceAppSettings.Messaging;
import ph.privivex.nce.more.settings.NceAppSettings.Notifications;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class GeneralSettingsView extends OptimizedFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public Toast toast;
	public AlertDialog dialog;

	private LinearLayout rootLayout;

	private SwitchCompat coreEnabledSwitch;
	private SwitchCompat sipSwitch;
	private SwitchCompat hapticSwitch;
	private SwitchCompat wakeLockSwitch;
	private SwitchCompat notificationSwitch;
	private SwitchCompat notificationPreviewSwitch;
	private TextView notificationCountText;

	private TextView sectionTitleOne;
	private TextView sectionTitleTwo;
	private TextView sectionTitleThree;
	private TextView sectionTitleFour;

	private SwitchCompat contactSyncSwitch;
	private SwitchCompat contactBackupSwitch;
	private SwitchCompat contactDisplaySwitch;
	private SwitchCompat contactSearchSwitch;

	private SwitchCompat alwaysOnSwitch;
	private SwitchCompat readReceiptSwitch;
	private SwitchCompat deliveryReportSwitch;
	private SwitchCompat emojiSwitch;
	private SwitchCompat signatureSwitch;
	private TextView messageFormatText;
	private SwitchCompat textScaleSwitch;
	private LinearLayout helpLayout;
	private SwitchCompat notifySoundSwitch;
	private SwitchCompat notifyVibrateSwitch;
	private SwitchCompat autoSendSwitch;

	private Button applyButton;

	private String tag = "GeneralSettingsView";

	/**
	 * Static so setStatusText can reach it without an instance. It is null until onActivityCreated
	 * has run and again after onDestroyView, and setStatusText does nothing while it is null.
	 */
	private static TextView statusText;
	private SwitchCompat reportSwitch;

	/**
	 * refreshSettings touches views, which Android allows only on the UI thread, so the work is
	 * posted through runOnUiThread; when no activity instance exists, the change is ignored
	 * entirely.
	 */
	private NceAppSettings.SettingsChangedListener settingsListener = new NceAppSettings.SettingsChangedListener() {
		@Override
		public final void onSettingsChanged() {
			if (HalfPriceAndroidClientActivity.getInstance() != null) {
				HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshSettings();
						Snackbar.make(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.restoring_settings), Snackbar.LENGTH_LONG).show();
					}
				});
			}
		}
	};

	/**
	 * The text is set directly, so callers must already be on the UI thread.
	 */
	public static void setStatusText(String message) {
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the listener pairs with its registration in onActivityCreated, so a settings
		// change no longer drives refreshSettings into views that are being torn down.
		NceAppSettings.setSettingsChangedListener(null);
		statusText = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.maf_general_settings_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		super.onActivityCreated(savedInstanceState);

		rootLayout = (LinearLayout) getView().findViewById(R.id.rootLayout);

		coreEnabledSwitch = (SwitchCompat) getView().findViewById(R.id.coreToggleSwitch);
		sipSwitch = (SwitchCompat) getView().findViewById(R.id.sipSwitch);
		hapticSwitch = (SwitchCompat) getView().findViewById(R.id.haptic);
		wakeLockSwitch = (SwitchCompat) getView().findViewById(R.id.wakelock);
		notifySoundSwitch = (SwitchCompat) getView().findViewById(R.id.notifySound);
		notifyVibrateSwitch = (SwitchCompat) getView().findViewById(R.id.notifyVibrate);
		autoSendSwitch = (SwitchCompat) getView().findViewById(R.id.auto_send_msg_switch);
		reportSwitch = (SwitchCompat) getView().findViewById(R.id.reportSwitch);
		notificationSwitch = (SwitchCompat) getView().findViewById(R.id.notification_switch);
		notificationPreviewSwitch = (SwitchCompat) getView().findViewById(R.id.previewSwitch);
		notificationCountText = (TextView) getView().findViewById(R.id.notif_log_count);

		sectionTitleOne = (TextView) getView().findViewById(R.id.level1);
		sectionTitleTwo = (TextView) getView().findViewById(R.id.messaging_title);
		sectionTitleThree = (TextView) getView().findViewById(R.id.notificationsHeader);
		sectionTitleFour = (TextView) getView().findViewById(R.id.contactsHeader);

		contactSyncSwitch = (SwitchCompat) getView().findViewById(R.id.contactSyncSwitch);
		contactBackupSwitch = (SwitchCompat) getView().findViewById(R.id.contactBackupSwitch);
		contactDisplaySwitch = (SwitchCompat) getView().findViewById(R.id.contactDisplaySwitch);
		contactSearchSwitch = (SwitchCompat) getView().findViewById(R.id.contactSearchSwitch);

		alwaysOnSwitch = (SwitchCompat) getView().findViewById(R.id.always_on_switch);
		readReceiptSwitch = (SwitchCompat) getView().findViewById(R.id.read_receipt_switch);
		deliveryReportSwitch = (SwitchCompat) getView().findViewById(R.id.delivery_report_switch);
		emojiSwitch = (SwitchCompat) getView().findViewById(R.id.live_emoji_switch);
		signatureSwitch = (SwitchCompat) getView().findViewById(R.id.en_sig_switch);
		messageFormatText = (TextView) getView().findViewById(R.id.messageFormatText);
		textScaleSwitch = (SwitchCompat) getView().findViewById(R.id.textSizeSwitch);

		helpLayout = (LinearLayout) getView().findViewById(R.id.help_panel);

		statusText = (TextView) getView().findViewById(R.id.statusTextView);
		applyButton = (Button) getView().findViewById(R.id.applyButton);


		// Filling the switches before any listener is attached keeps these setChecked calls from
		// reaching onCheckedChanged, where they would write the values back or send the report
		// setting to the service.
		refreshSettings();

		NceAppSettings.setSettingsChangedListener(settingsListener);

		coreEnabledSwitch.setOnCheckedChangeListener(this);
		sipSwitch.setOnCheckedChangeListener(this);
		hapticSwitch.setOnCheckedChangeListener(this);
		wakeLockSwitch.setOnCheckedChangeListener(this);
		notifySoundSwitch.setOnCheckedChangeListener(this);
		notifyVibrateSwitch.setOnCheckedChangeListener(this);
		autoSendSwitch.setOnCheckedChangeListener(this);
		notificationSwitch.setOnCheckedChangeListener(this);
		notificationPreviewSwitch.setOnCheckedChangeListener(this);

		getView().findViewById(R.id.notificationSettingsButton).setOnClickListener(this);

		contactSyncSwitch.setOnCheckedChangeListener(this);
		contactBackupSwitch.setOnCheckedChangeListener(this);
		contactDisplaySwitch.setOnCheckedChangeListener(this);
		contactSearchSwitch.setOnCheckedChangeListener(this);

		alwaysOnSwitch.setOnCheckedChangeListener(this);
		readReceiptSwitch.setOnCheckedChangeListener(this);
		deliveryReportSwitch.setOnCheckedChangeListener(this);
		emojiSwitch.setOnCheckedChangeListener(this);
		signatureSwitch.setOnCheckedChangeListener(this);
		((ViewGroup) messageFormatText.getParent()).setOnClickListener(this);

		getView().findViewById(R.id.btn_ChatSettings).setOnClickListener(this);
		getView().findViewById(R.id.change_background).setOnClickListener(this);
		textScaleSwitch.setOnCheckedChangeListener(this);

		reportSwitch.setOnCheckedChangeListener(this);

		helpLayout.setOnClickListener(this);
		applyButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached by now, but CompoundButton.setChecked fires a listener only when
		// the state actually changes; a value that differs from what is shown therefore also runs
		// its setter in onCheckedChanged.
		refreshSettings();
	}

	/** Shows the stored settings again, dropping what was changed and not applied. */
	public final void reset() {
		refreshSettings();
	}

	private void refreshSettings() {
		// The theme colour is read again on every refresh, so the section headers follow a theme
		// change made while the fragment was away.
		sectionTitleOne.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), Common.getThemeColorRes()));
		sectionTitleTwo.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), Common.getThemeColorRes()));
		sectionTitleThree.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), Common.getThemeColorRes()));
		sectionTitleFour.setTextColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), Common.getThemeColorRes()));

		coreEnabledSwitch.setChecked(Core.isCoreEnabled());
		sipSwitch.setChecked(Core.isSipEnabled());
		hapticSwitch.setChecked(Core.isHapticEnabled());
		wakeLockSwitch.setChecked(Core.isWakeLockEnabled());

		notificationSwitch.setChecked(Notifications.isNotificationEnabled());
		notificationPreviewSwitch.setChecked(Notifications.isPreviewEnabled());
		// Prefixing "" makes the count a String; passing a bare int to setText would be taken as a
		// string resource id.
		notificationCountText.setText("" + Notifications.getLogCount());

		contactSyncSwitch.setChecked(Contacts.isContactSyncEnabled());
		contactBackupSwitch.setChecked(Contacts.isContactBackupEnabled());
		contactDisplaySwitch.setChecked(Contacts.isContactDisplayEnabled());
		contactSearchSwitch.setChecked(Contacts.isContactSearchEnabled());

		// The switch always shows as checked; with listeners attached, turning it back on here
		// runs onCheckedChanged, which stores true.
		alwaysOnSwitch.setChecked(true);

		// The stored format index picks an entry from layoutArray, or "N/A" if that lookup fails.
		messageFormatText.setText(getSettingLabel(Messaging.getMessageFormat()));
		// A positive stored size means the custom text size is on
		textScaleSwitch.setChecked(Messaging.getTextSize() > 0 ? true : false);
		notifySoundSwitch.setChecked(Messaging.isNotifySoundEnabled());
		notifyVibrateSwitch.setChecked(Messaging.isNotifyVibrateEnabled());
		autoSendSwitch.setChecked(Messaging.isAutoSendEnabled());

		// This label reflects the stored status flag; setStatusText may overwrite it later, and it
		// holds only until the next refresh.
		statusText.setText(Messaging.isMessageStatusEnabled() ? VoopeeApplication.getAppContext().getString(R.string.message_status_enabled) : VoopeeApplication.getAppContext().getString(R.string.message_status_disabled));

		reportSwitch.setChecked(Messaging.isReportEnabled());

		readReceiptSwitch.setChecked(Messaging.isReadReceiptEnabled());
		deliveryReportSwitch.setChecked(Messaging.isDeliveryReportEnabled());
		emojiSwitch.setChecked(Messaging.isLiveEmojiEnabled());
		signatureSwitch.setChecked(Messaging.isSignatureEnabled());
	}

	/**
	 * Any failure keeps the "N/A" default: an index outside the array (for example 5 when
	 * layoutArray has 3 entries, or any negative value), no activity instance, or a missing
	 * resource.
	 */
	private static String getSettingLabel(int index) {
		String label = "N/A";

		try {
			label = HalfPriceAndroidClientActivity.getInstance().getResources().getStringArray(R.array.layoutArray)[index];
		} catch (Exception e) {
		}

		return label;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both user taps and the setChecked calls in refreshSettings, once listeners are attached,
		// arrive here, dispatched by the switch's view id.
		switch (buttonView.getId()) {
			case R.id.sipSwitch:
				Core.setSipEnabled(isChecked);
				// After the flag is stored, the service is asked to refresh its notification so it
				// matches the new state.
				SipManager.getInstance().getHalfPriceService().postNotificationUpdate();
				break;
			case R.id.haptic:
				Core.setHapticEnabled(isChecked);
				VoopeeApplication.updateHapticFeedback();
				break;
			case R.id.wakelock:
				Core.setWakeLockEnabled(isChecked);
				VoopeeApplication.updateWakeLock();
				break;
			case R.id.auto_send_msg_switch:
				Messaging.setAutoSendEnabled(isChecked);
				break;
			case R.id.reportSwitch:
				// The report setting changes only while the network is available and SIP is
				// connected. Otherwise the switch is reset to the stored value, which re-enters
				// this method once; that nested call fails the same check, and its setChecked
				// leaves the state unchanged, so no further callback follows.
				if (!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || !Utils.isSipConnected(SipManager.getInstance().getHalfPriceService().getSipState())) {
					reportSwitch.setChecked(Messaging.isReportEnabled());
					SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.reportSettingsFailed);
					break;
				}
				// The value is stored locally first and then sent to the service as "1" or "0".
				Messaging.setReportEnabled(isChecked, true);
				SipManager.getInstance().getHalfPriceService().sendSecureMmsSettings(isChecked ? "1" : "0");
				break;
			case R.id.contactSyncSwitch:
				Contacts.setSyncEnabled(VoopeeApplication.getAppContext(), isChecked);
				break;
			case R.id.contactBackupSwitch:
				Contacts.setContactBackupEnabled(isChecked);
				break;
			case R.id.contactSearchSwitch:
				Contacts.setContactSearchEnabled(VoopeeApplication.getAppContext(), isChecked);
				break;
			case R.id.contactDisplaySwitch:
				Contacts.setContactDisplayEnabled(isChecked);
				break;
			case R.id.always_on_switch:
				Messaging.setAlwaysOnEnabled(isChecked);
				break;
			case R.id.read_receipt_switch:
				Messaging.setReadReceiptEnabled(HalfPriceAndroidClientActivity.getInstance(), isChecked);
				break;
			case R.id.delivery_report_switch:
				Messaging.setDeliveryReportEnabled(isChecked);
				break;
			case R.id.live_emoji_switch:
				Messaging.setLiveEmojiEnabled(isChecked);
				break;
			case R.id.en_sig_switch:
				Messaging.setSignatureEnabled(isChecked);
				String tag = "" + Messaging.isSignatureEnabled();
				break;
			case R.id.textSizeSwitch:
				// The sign of the stored size carries the on/off state while the magnitude stays
				// the default. For example, with a default of 16, on stores 16 and off stores -16;
				// refreshSettings treats only a value above 0 as on.
				Messaging.setTextSize(isChecked ? VoopeeApplication.getDefaultTextSize() : -VoopeeApplication.getDefaultTextSize());
				break;
			case R.id.coreToggleSwitch:
				Core.setCoreEnabled(isChecked);
				break;
			case R.id.notification_switch:
				Notifications.setNotificationEnabled(isChecked);
				break;
			case R.id.previewSwitch:
				Notifications.setPreviewEnabled(isChecked);
				break;
			case R.id.notifySound:
				Messaging.setNotifySoundEnabled(VoopeeApplication.getAppContext(), isChecked);
				break;
			case R.id.notifyVibrate:
				Messaging.setNotifyVibrateEnabled(VoopeeApplication.getAppContext(), isChecked);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; only views registered with this listener in onActivityCreated
		// can reach here.
		switch (v.getId()) {
			case R.id.help_panel:
				if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moreManager != null) {
					HalfPriceAndroidClientActivity.getInstance().moreManager.setReadMoreTitle("GeneralSettingsView");
				}
				break;
			case R.id.applyButton:
				// The report switch's current state is sent to the service again, then the app
				// returns to the More screen when the activity and its moreManager exist.
				SipManager.getInstance().getHalfPriceService().sendSecureMmsSettings(reportSwitch.isChecked() ? "1" : "0");
				if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moreManager != null) {
					HalfPriceAndroidClientActivity.getInstance().moreManager.showMore();
				}
				break;
			case R.id.auto_send_msg_switch:
				if (autoSendSwitch.isChecked()) {
					Messaging.setAutoSendEnabled(false);
				} else {
					Messaging.setAutoSendEnabled(true);
				}
				break;
			case R.id.notifyVibrate:
				if (notifyVibrateSwitch.isChecked()) {
					Messaging.setNotifyVibrateEnabled(VoopeeApplication.getAppContext(), true);
				} else {
					Messaging.setNotifyVibrateEnabled(VoopeeApplication.getAppContext(), false);
				}
				break;
			case R.id.notifySound:
				if (notifySoundSwitch.isChecked()) {
					Messaging.setNotifySoundEnabled(VoopeeApplication.getAppContext(), true);
				} else {
					Messaging.setNotifySoundEnabled(VoopeeApplication.getAppContext(), false);
				}
				break;
			case R.id.en_sig_switch:
				Messaging.setSignatureEnabled(signatureSwitch.isChecked());
				String tag = "" + Messaging.isSignatureEnabled();
				break;
			case R.id.btn_ChatSettings:
				if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moreManager != null) {
					HalfPriceAndroidClientActivity.getInstance().moreManager.showFontSizeView();
				}
				break;
			case R.id.change_background:
				// Builds and shows a bottom sheet for picking the chat background, titled with the
				// select-background string and handled by a listener created with the
				// "generalSettings" tag.
				BottomSheet.Builder builder = new VoiceBubbleBottomSheet(getActivity()).title(R.string.select_background_filename).sheet(2131492940);
				builder.listener(new VoiceBubbleBottomSheet.voiceBubbleMaterialSheetListener("generalSettings"));
				builder.show();
				break;
		}
	}

	@Override
	public void onDetach() {
		// The support Fragment's private child fragment manager is set to null by reflection, so a
		// fragment that is attached again later builds a new one instead of reusing one bound to
		// its previous host. If the field is missing or cannot be written, the checked exception
		// is rethrown unchecked and detaching fails.
		super.onDetach();
		// Reset the support library's private child fragment manager
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
