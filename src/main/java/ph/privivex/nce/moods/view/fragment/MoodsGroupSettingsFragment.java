/*
 * Shows a group's settings screen with two switches, one for silencing the group and one for
 * allowing members to post, and records their state in a MoodsSetGroupSettingsModel. onCreateView
 * inflates and binds the layout, colors the headers with the theme color, and shows the admin
 * section only when the isAdmin argument is true. onActivityCreated injects the presenter and
 * builds the model from the arguments. When either switch changes, ChangeSwitchCompatListener
 * copies both switch states into settingsModel, which must already exist by then. onDestroyView
 * undoes the binding, the event bus registration and any subscription.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.Unbinder;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.moods.component.DaggerMoodsGroupSettingsComponent;
import ph.privivex.nce.moods.contract.MoodsGroupSettingsContract;
import ph.privivex.nce.moods.model.MoodsSetGroupSettingsModel;
import ph.privivex.nce.moods.module.MoodsGroupSettingsModule;
import ph.privivex.nce.moods.presenter.MoodsGroupSettingsPresenter;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.moods.view.MoodsManager;

import rx.Subscription;

public class MoodsGroupSettingsFragment extends OptimizedFragment implements MoodsGroupSettingsContract.View {
  public final String tag = getClass().getSimpleName();
  /**
   * Bound with the Google Play services resource id rather than the app's own R, so the layout
   * must declare that id.
   */
  @BindView(com.google.android.gms.R.id.progressBar) ProgressBar progressBar;
  @BindView(R.id.ll_group_settings) LinearLayout ll_group_settings;
  @BindView(R.id.sc_silence) SwitchCompat sc_silence;
  @BindView(R.id.sc_members_post) SwitchCompat sc_members_post;
  @BindView(R.id.tv_header_notif) TextView tv_header_notif;
  @BindView(R.id.tv_header_admin_settings) TextView tv_header_admin_settings;
  @BindView(R.id.ll_admin_settings) LinearLayout ll_admin_settings;
  /**
   * Read from the "id" argument. A null or empty value selects the path that also reads the
   * "model" argument.
   */
  public String groupId;
  /**
   * Flags use 1 for on and 0 for off. It is created only when arguments exist, and
   * ChangeSwitchCompatListener writes into it.
   */
  public MoodsSetGroupSettingsModel settingsModel;
  /**
   * Set only on the no-group-id path; it stays null otherwise, so later register and unregister
   * calls are skipped.
   */
  public EventBus eventBus;
  @Inject MoodsGroupSettingsPresenter presenter;
  private FabButtonManager fabButtonManager;
  private ToolbarManager toolbarManager;
  private AvatarManager avatarManager;
  private Unbinder unbinder;
  private Subscription subscription;

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.moods_group_settings, container, false);
    // Binding fills the @BindView fields and attaches the switch listeners, so the views below are
    // usable from here on. The returned Unbinder is released in onDestroyView.
    unbinder = ButterKnife.bind(this, v);

    HalfPriceAndroidClientActivity.getInstance().toolbar.setTitle(StringUtils.getString(R.string.text_moods_group_settings));

    tv_header_notif.setTextColor(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));
    tv_header_admin_settings.setTextColor(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));

    if (getArguments() != null) {
      // A missing isAdmin key reads as false and hides the admin section. With no arguments at
      // all, the layout's own visibility is kept.
      ll_admin_settings.setVisibility(getArguments().getBoolean("isAdmin") ? View.VISIBLE : View.GONE);
    }

    fabButtonManager = new FabButtonManager();
    toolbarManager = new ToolbarManager();

    avatarManager = new AvatarManager();
    return v;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Injection happens here, after the view exists; presenter is null before this call.
    DaggerMoodsGroupSettingsComponent.builder().moodsGroupSettingsModule(new MoodsGroupSettingsModule(this)).build().inject(this);

    if (getArguments() != null) {
      Bundle bundle = getArguments();
      groupId = bundle.getString("id");

      new StringBuilder("initGroupSettings -> ").append(groupId);

      settingsModel = new MoodsSetGroupSettingsModel();
      // Only when no group id is given does the model start with both flags at 0 and the switches
      // take their state from the "model" argument. With an id present, the model's flags are not
      // set here and the switches keep their layout state.
      if (this.groupId == null || TextUtils.isEmpty(groupId)) {
        settingsModel.setALLOW_MEMBERS_TO_POST(0);
        settingsModel.setSILENCE_GROUP(0);

        MoodsSetGroupSettingsModel moodsSetGroupSettingsModel = (MoodsSetGroupSettingsModel) bundle.getSerializable("model");
        eventBus = EventBus.getDefault();
        // Registration is guarded, and any throwable is only printed, so a failed registration
        // does not stop the rest of the setup.
        if (!eventBus.isRegistered(this)) {
          try {
            eventBus.register(this);
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
        if (moodsSetGroupSettingsModel != null) {
          // setChecked fires ChangeSwitchCompatListener when the state actually changes, which is
          // why settingsModel is created above first. Example: a model with ALLOW_MEMBERS_TO_POST
          // 1 turns sc_members_post on and, if the device is online, writes 1 plus the current
          // silence state into settingsModel.
          sc_members_post.setChecked(moodsSetGroupSettingsModel.getALLOW_MEMBERS_TO_POST() == 1);
          sc_silence.setChecked(moodsSetGroupSettingsModel.getSILENCE_GROUP() == 1);
        }
      }
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Each step is null-guarded because eventBus is set only on the no-id path and unbinder only
    // after onCreateView.
    if (unbinder != null) unbinder.unbind();
    if (eventBus != null) eventBus.unregister(this);
    if (subscription != null) subscription.unsubscribe();
  }

  @OnCheckedChanged({R.id.sc_silence, R.id.sc_members_post}) public void ChangeSwitchCompatListener(CompoundButton buttonView, boolean isChecked) {
    // When offline, nothing is written to settingsModel and a long Snackbar reports the missing
    // connection. The switch itself keeps its new position.
    if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
      switch (buttonView.getId()) {
        // Both cases write both flags: the toggled switch supplies its new value and the other
        // switch its current one. Example: turning silence on while members-post is on gives
        // ALLOW_MEMBERS_TO_POST 1 and SILENCE_GROUP 1.
        case R.id.sc_members_post: {
          settingsModel.setALLOW_MEMBERS_TO_POST((isChecked) ? 1 : 0);
          settingsModel.setSILENCE_GROUP((sc_silence.isChecked()) ? 1 : 0);
          break;
        }
        case R.id.sc_silence: {
          settingsModel.setALLOW_MEMBERS_TO_POST((sc_members_post.isChecked()) ? 1 : 0);
          settingsModel.setSILENCE_GROUP((isChecked) ? 1 : 0);
          break;
        }
      }
    } else Snackbar.make(HalfPriceAndroidClientActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content), R.string.text_oops_no_internet_connection, Snackbar.LENGTH_LONG).show();
  }

  @Override public void onResume() {
    super.onResume();
    // Setup runs only when the activity's currentPage equals 4 and the moods manager is already in
    // STATE_GROUP_SETTINGS. Otherwise resuming changes nothing here.
    if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 && HalfPriceAndroidClientActivity.getInstance().moodsManager.state == MoodsManager.STATE_GROUP_SETTINGS) {
      HalfPriceAndroidClientActivity.getInstance().hideMainViews();
      HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
      HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
      fabButtonManager.updateFabForState();
      HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);

      Common.clearState();
      Common.updateActivity(HalfPriceAndroidClientActivity.getInstance());

      // Re-registers only if eventBus was set in onActivityCreated and is no longer registered.
      if (eventBus != null && !eventBus.isRegistered(this)) {
        try {
          eventBus.register(this);
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      HalfPriceAndroidClientActivity.getInstance().moodsManager.state = MoodsManager.STATE_GROUP_SETTINGS;

      Common.clearState();
      Common.updateActivity(HalfPriceAndroidClientActivity.getInstance());

      // Unpauses the application-wide avatar fetcher.
      VoopeeApplication.avatarFetcher.setPaused(false);
    }
  }
}
