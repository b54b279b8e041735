/*
 * Bottom sheet whose menu items switch voice bubble playback between loudspeaker and earpiece,
 * then refresh the screen that opened it. Constructing the listener stores that screen's key in a
 * static field. A click saves the choice, and applyVoiceBubbleSetting reads the setting back to
 * update either the general settings status text or the message thread adapter. The key is shared
 * by all instances, so the most recently constructed listener decides which screen is refreshed.
 */
package ph.privivex.nce.messages.mms;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.more.settings.GeneralSettingsView;
import ph.privivex.nce.more.settings.NceAppSettings;

public class VoiceBubbleBottomSheet extends BottomSheet.Builder {
    /**
     * Set only by the listener constructor. It must be set before applyVoiceBubbleSetting runs,
     * since that method dereferences it.
     */
    private static String target;
    public VoiceBubbleBottomSheet(@NonNull Activity activity) {
        super(activity);
    }

    public static void applyVoiceBubbleSetting() {
        HalfPriceAndroidClientActivity.getInstance();
        // The value is read back from settings, so the screen shows what was stored rather than
        // what was clicked.
        boolean switched = NceAppSettings.Messaging.isVoiceBubbleLoudspeaker();

        // Any key other than these two refreshes nothing.
        if (target.equals("generalSettings")) {
            GeneralSettingsView.setStatusText(switched ? VoopeeApplication.getAppContext().getString(R.string.general_return) : VoopeeApplication.getAppContext().getString(R.string.general_earpiece));
        } else if (target.equals("threadAdapter")) {
            // The adapter learns the new mode through its static flag, is redrawn, and is then
            // passed the opposite of the loudspeaker flag.
            ThreadRecyclerAdapter.enabled = switched;
            SMSDetailsView.getThreadAdapter().notifyDataSetChanged();
            SMSDetailsView.getThreadAdapter().scrollToUnreadPosition(!switched);
        }
    }

    public static class voiceBubbleMaterialSheetListener implements MenuItem.OnMenuItemClickListener {
        public voiceBubbleMaterialSheetListener(String target){
            VoiceBubbleBottomSheet.target = target;
        }
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.loudspeaker:
                    HalfPriceAndroidClientActivity.getInstance();
                    NceAppSettings.Messaging.setVoiceBubbleLoudspeaker(true);
                    VoiceBubbleBottomSheet.applyVoiceBubbleSetting();
                    break;
                case R.id.earpiece:
                    HalfPriceAndroidClientActivity.getInstance();
                    NceAppSettings.Messaging.setVoiceBubbleLoudspeaker(false);
                    VoiceBubbleBottomSheet.applyVoiceBubbleSetting();
                    break;
            }
            // Returning false leaves the click unconsumed by this listener.
            return false;
        }
    }
}
