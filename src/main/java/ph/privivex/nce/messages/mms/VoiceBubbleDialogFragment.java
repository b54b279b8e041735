/*
 * Dialog listing two playback routes for voice bubbles, loudspeaker and earpiece. Picking one
 * saves the choice, refreshes the screen named by the fragment's tag, and closes the dialog. The
 * lifecycle runs in order: onCreate sets a no-title style, onCreateView inflates the shared option
 * layout, onActivityCreated looks up its views and wires the list and cancel button, and onStart
 * sizes the window. The tags "generalSettings" and "threadAdapter" drive the same two refresh
 * paths as VoiceBubbleBottomSheet.
 */
package ph.privivex.nce.messages.mms;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.more.settings.GeneralSettingsView;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;

public class VoiceBubbleDialogFragment extends OptimizedDialogFragment implements View.OnClickListener {

    /**
     * Holds the most recently created fragment; each newInstance call replaces it.
     */
    private static VoiceBubbleDialogFragment instance;
    private Button cancelButton;
    private TextView titleView;
    private TextView hiddenView;
    private ListView optionList;

    public static VoiceBubbleDialogFragment newInstance() {
        instance = new VoiceBubbleDialogFragment();
        return instance;
    }

    // @formatter:off
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() returns the layout inflated in onCreateView, which runs before this callback.
        cancelButton = (Button) getView().findViewById(R.id.cancel);
        titleView = (TextView) getView().findViewById(R.id.title);
        hiddenView = (TextView) getView().findViewById(R.id.hidden);
        optionList = (ListView) getView().findViewById(R.id.option_list);

        titleView.setText(R.string.voice_bubble_type);
        // This dialog does not use the layout's hidden text.
        hiddenView.setVisibility(View.GONE);


        // List order fixes the positions the click handler checks: 0 is loudspeaker, 1 is
        // earpiece.
        ArrayList<String> tempOptions = new ArrayList<>();
        tempOptions.add("Loudspeaker");
        tempOptions.add("Earpiece");

        // Resource id 0 removes the list's background.
        optionList.setBackgroundResource(0);//null
        optionList.setAdapter(new ListviewOptionAdapter(VoopeeApplication.getAppContext(), tempOptions));

        cancelButton.setOnClickListener(this);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any other position leaves the setting as it was, but the screen is still
                // refreshed and the dialog closed.
                if (position == 0) {
                    getActivity();
                    NceAppSettings.Messaging.setVoiceBubbleLoudspeaker(true);
                } else if (position == 1){
                    getActivity();
                    NceAppSettings.Messaging.setVoiceBubbleLoudspeaker(false);
                }

                getActivity();
                // Reading the value back makes the refresh reflect the stored choice.
                boolean switched = NceAppSettings.Messaging.isVoiceBubbleLoudspeaker();

                // The fragment must be shown with a tag, since getTag() is dereferenced here. A
                // tag other than these two refreshes nothing.
                if (getTag().equals("generalSettings")) {
                    GeneralSettingsView.setStatusText(switched ? VoopeeApplication.getAppContext().getString(R.string.general_return) : VoopeeApplication.getAppContext().getString(R.string.general_earpiece));
                } else if (getTag().equals("threadAdapter")) {
                    ThreadRecyclerAdapter.enabled = switched;
                    SMSDetailsView.getThreadAdapter().notifyDataSetChanged();
                    SMSDetailsView.getThreadAdapter().scrollToUnreadPosition(!switched);
                }
                dismiss();
            }
        });
    }
    // @formatter:on

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme is taken from Common, so it follows the app's theme setting.
        setStyle(STYLE_NO_TITLE, Common.getDialogTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested here, before the returned view becomes the dialog's
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.option_dialog, container, false);
    }

    // @formatter:off
    @Override
    @TargetApi(14)
    public void onStart() {
        super.onStart();
        // The width is fixed at 268 dp converted to pixels, and the height wraps the content.
        int h = Utils.dpToPx(268);
        getDialog().getWindow().setLayout(h, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Lightly dims the screen behind the dialog; a tap outside the dialog cancels it.
        getDialog().getWindow().setDimAmount(0.3f);
        getDialog().setCanceledOnTouchOutside(true);
    }
    // @formatter:on

    @Override
    public void onClick(View v) {
        // Only the cancel button is registered with this listener, so a click here closes the
        // dialog without changing the setting.
        dismiss();
    }
}
