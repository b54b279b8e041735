/*
 * Drives a read-more page. The constructor finds the title, body, scroll view and close button in
 * the given container and listens to the button. Pressing close scrolls the page and then either
 * opens the screen named by requestingView through MoreManager or, when no name is set, goes back
 * to the More screen.
 */
package ph.privivex.nce.more;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;

public class ReadMoreView implements View.OnClickListener {
    private LinearLayout container;
    private HalfPriceAndroidClientActivity activity;
    private MoreManager moreManager;
    private Button closeButton;
    /**
     * Names the screen that close returns to; null means the More screen. Nothing in this class
     * clears it, so it stays in effect for later closes until it is changed.
     */
    String requestingView;
    public ScrollView scrollView;
    TextView bodyText;
    TextView titleText;

    public ReadMoreView(HalfPriceAndroidClientActivity activity, MoreManager moreManager, LinearLayout container) {
        this.activity = activity;
        this.moreManager = moreManager;
        this.container = container;
        this.scrollView = (ScrollView) container.findViewById(R.id.main_view);
        this.titleText = (TextView) container.findViewById(R.id.title);
        this.bodyText = (TextView) container.findViewById(R.id.text);
        this.closeButton = (Button) container.findViewById(R.id.close);
        this.closeButton.setOnClickListener(this);
    }

    /** Back from the page: its title and text are cleared until the next page fills them. */
    public final void reset() {
        this.titleText.setText("");
        this.bodyText.setText("");
    }

    public final void openRequestedView() {
        new StringBuilder("requestingView :: ").append(this.requestingView);
        // Names are compared exactly. A null name, a null manager or a name with no matching
        // branch opens nothing.
        if (this.requestingView != null && this.moreManager != null) {
            if (this.requestingView.equals("AboutView")) {
                this.moreManager.showAbout();
            } else if (this.requestingView.equals("MyInfoView")) {
                this.moreManager.showMyInfo();
            } else if (this.requestingView.equals("MyBalanceView")) {
                this.moreManager.showTopUp();
            } else if (this.requestingView.equals("SoundsView")) {
                this.moreManager.showSounds();
            } else if (this.requestingView.equals("DesignView")) {
                this.moreManager.showDesign();
            } else if (this.requestingView.equals("UsageView")) {
                this.moreManager.showUsage(null);
            } else if (this.requestingView.equals("TellMyFriendsView")) {
                this.moreManager.showTellMyFriends();
            } else if (this.requestingView.equals("StopThisPersonView")) {
                this.moreManager.showStopThisPerson();
            } else if (this.requestingView.equals("MinimizeMainView")) {
                this.moreManager.showMinimize();
            } else if (this.requestingView.equals("WhenInCountryView")) {
                this.moreManager.showMinimize();
                this.moreManager.minimizeManager.showSummary();
            } else if (this.requestingView.equals("WhenTravellingView")) {
                this.moreManager.showMinimize();
                this.moreManager.minimizeManager.showAbroadStepZero();
            } else if (this.requestingView.equals("WhenTravellingDefaultView")) {
                this.moreManager.showMinimize();
                this.moreManager.minimizeManager.showAbroadStepOne();
            } else if (this.requestingView.equals("WhenTravellingExceptionsView")) {
                this.moreManager.showMinimize();
                this.moreManager.minimizeManager.showAbroadStepTwo();
            } else if (this.requestingView.equals("WhenTravellingExceptionsEditView")) {
                this.moreManager.showMinimize();
                this.moreManager.minimizeManager.showAbroadStepFour();
            } else if (this.requestingView.equals("CallForwardingView")) {
                this.moreManager.showCallForwarding();
            } else if (this.requestingView.equals("GeneralSettingsView")) {
                this.moreManager.showGeneralSettings();
            } else if (this.requestingView.equals("GreetingVoicemailView")) {
                this.moreManager.showGreetingsVoicemail();
            } else if (this.requestingView.equals("Transfer")) {
                this.moreManager.showTopUp();
                this.moreManager.showTransferBalance();
            } else if (this.requestingView.equals("Transfer History")) {
                this.moreManager.showTopUp();
                this.moreManager.showTransferHistory();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The scroll view is moved fully before the screen changes, so the page is not left at the
        // offset where it was being read.
        this.scrollView.fullScroll(33);
        if (this.requestingView != null) {
            openRequestedView();
        } else {
            // With no requested screen, this uses the activity's MoreManager rather than the one
            // passed to the constructor.
            HalfPriceAndroidClientActivity.getInstance().moreManager.showMore();
        }
    }
}
