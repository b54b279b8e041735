/*
 * Shows the in-call speaker, mute, hold and debug buttons and routes their clicks to the SIP
 * service reached through SipManager. The static speakerOn, muted and onHold flags outlive each
 * fragment instance, so onActivityCreated restores button selection from them and onResume
 * reapplies speaker routing when the SIP state is an active or held call. Speaker, mute and hold
 * work runs on the call screen's UI thread via CallScreenActivity.getInstance(), and the hold
 * button goes through a debounced listener into toggleHold. The host activity must implement
 * OnAudioEffectListener, which onAttach checks and the debug button calls.
 */
package ph.privivex.nce.call;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.privivex.rtp.RtpStreamSender;

import ph.privivex.nce.R;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.OptimizedImageButton;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * The class for created
 * Call Menu Options View
 */
public class CallMenuOptions extends OptimizedFragment implements View.OnClickListener {
    /**
     * Static, so the chosen speaker, mute and hold state survives re-creation of the fragment;
     * onActivityCreated copies them into button selection and onResume uses speakerOn to restore
     * audio routing.
     */
    public static boolean speakerOn = false, muted = false, onHold = false;
    public OptimizedImageButton holdButton, speakerButton, muteButton;
    /**
     * Anchor view for the hold snackbars; made visible by showCallFrame on an incoming call and
     * hidden by hideCallFrame.
     */
    FrameLayout callFrame;
    private OnAudioEffectListener audioEffectListener;
    private Button debugButton;
    private int callState = 0;
    /**
     * Set true when the user asks to hold and false when they ask to resume, in both cases before
     * toggleHold sends the request.
     */
    public boolean isExplicitHold = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            // The cast fails at attach time rather than on the first debug click, and the rethrown
            // exception names the activity that lacks the interface.
            audioEffectListener = (OnAudioEffectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onAudioEffectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false) because the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(2131427381, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the isDebugEnabled flag, default false, from a private preferences file of the
        // call screen's application context; it only decides whether the debug button is visible.
        boolean isDebugEnabled = CallScreenActivity.getInstance().getApplicationContext().getSharedPreferences("ph.privivex.nce.DebugInfoActivity.java",
                                 Context.MODE_PRIVATE).getBoolean("isDebugEnabled", false);
        // If getView() is null every button field stays null, and the speakerButton check below
        // then skips all wiring.
        if (getView() != null) {
            speakerButton = (OptimizedImageButton) getView().findViewById(R.id.speakerButton);
            muteButton = (OptimizedImageButton) getView().findViewById(R.id.muteButton);
            holdButton = (OptimizedImageButton) getView().findViewById(R.id.holdButton);
            debugButton = (Button) getView().findViewById(R.id.debugButton);
            RingingView ringingView = (RingingView) getView().findViewById(R.id.ringingView);
            callFrame = (FrameLayout) getView().findViewById(R.id.callFrame);
            if (ringingView != null)
                ringingView.setVisibility(View.VISIBLE);
        }

        //case: incoming call
        if (CallScreenActivity.callState == CallScreenActivity.CALL_STATE_INCOMING)
            showCallFrame();

        // Only speakerButton is checked, so whenever the layout has a speaker button it must also
        // have the hold, mute and debug buttons.
        if (speakerButton != null) {
            // Chooses between two background drawables by whether the device runs Honeycomb or
            // later; mute below makes the same choice, while hold has a single drawable.
            speakerButton.setBackgroundResource(Common.getInstance().isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB) ?
                                                2131232368 :
                                                2131232369);
            holdButton.setBackgroundResource(2131232436);
            muteButton.setBackgroundResource(Common.getInstance().isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB) ?
                                             2131232366 :
                                             2131232367);

            if (isDebugEnabled)
                debugButton.setVisibility(View.VISIBLE);
            else {
                debugButton.setVisibility(View.GONE);
            }

            // Restores the selected look from the static flags; for example muted left true by an
            // earlier instance shows the new mute button as pressed.
            if (onHold)
                holdButton.setSelected(true);
            if (speakerOn)
                speakerButton.setSelected(true);
            if (muted)
                muteButton.setSelected(true);

            muteButton.setOnClickListener(this);
            speakerButton.setOnClickListener(this);

            // A selected hold button means the call is held, so a click resumes it. While
            // NCEPhoneCallReceiver.resumePending is set, the click only shows a message and
            // returns without toggling. isExplicitHold records the requested state before toggleHold
            // runs.
            DebouncedOnClickListener holdClickListener = new DebouncedOnClickListener() {
                @Override
                public final void onDebouncedClick() {
                    if (holdButton.isSelected()) {

                        if (NCEPhoneCallReceiver.resumePending) {
                            SnackBarManager.show(callFrame, StringUtils.getString(2131624718));
                            return;
                        }
                        SnackBarManager.show(callFrame, StringUtils.getString(2131624737));
                        isExplicitHold = false;
                        CallScreenActivity.getInstance().getAnalytics().logEvent("call_off_hold", null);

                    } else {
                        SnackBarManager.show(callFrame, StringUtils.getString(2131624759));
                        isExplicitHold = true;
                        CallScreenActivity.getInstance().getAnalytics().logEvent("call_on_hold", null);
                    }
                    toggleHold();
                }
            };
            holdButton.setOnClickListener(holdClickListener);
            debugButton.setOnClickListener(this);

            //disable buttons before on call state
            if (CallScreenActivity.callState != CallScreenActivity.CALL_STATE_HOLDING &&
                    CallScreenActivity.callState != CallScreenActivity.CALL_STATE_RETRIEVING &&
                    CallScreenActivity.callState != CallScreenActivity.CALL_STATE_HOLD &&
                    CallScreenActivity.callState != CallScreenActivity.CALL_STATE_ANSWERED) {
                // Mute and hold stay disabled until the call is answered or in a hold state;
                // speaker is left enabled, and enableButtons later turns all three on.
                disableButtons(); //disable
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Speaker toggling reads the live AudioManager state rather than speakerOn, then copies
        // speakerOn from the selection that turnSpeakerOn or turnSpeakerOff just set.
        if (view == speakerButton) {
            CallScreenActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (SipManager.getInstance().getHalfPriceService().getAudioManager().isSpeakerphoneOn()) {
                        turnSpeakerOff();
                    } else {
                        turnSpeakerOn();
                    }
                    speakerOn = speakerButton.isSelected();
                    CallScreenActivity.getInstance().updateSpeakerIcon();
                }
            });
        } else if (view == muteButton) {
            CallScreenActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // toggleRtpStreamFlag returns the new muted state, which updates both the
                    // static flag and the button selection so they stay in step.
                    muted = SipManager.getInstance().getHalfPriceService().toggleRtpStreamFlag();
                    muteButton.setSelected(muted);
                }
            });
        } else if (view == debugButton) {
            audioEffectListener.onAudioEffectClicked();
        }
    }

    /**
     * Disable Menu Buttons.
     */

    public final void disableButtons() {
        // Speaker is not disabled here, so the audio route can still be switched before the call
        // is answered.
        if (muteButton != null)
            muteButton.setEnabled(false);
        if (holdButton != null)
            holdButton.setEnabled(false);
    }

    /**
     * Enable Menu Buttons.
     */
    public final void enableButtons() {
        if (muteButton != null)
            muteButton.setEnabled(true);
        if (speakerButton != null)
            speakerButton.setEnabled(true);
        if (holdButton != null)
            holdButton.setEnabled(true);
    }

    /**
     * After speakerphone is cleared, startAudioRouting makes the service re-run its audio routing
     * before the button is unselected.
     */
    public final void turnSpeakerOff() {
        SipManager.getInstance().getHalfPriceService().getAudioManager().setSpeakerphoneOn(false);

        SipManager.getInstance().getHalfPriceService().startAudioRouting();

        speakerButton.setSelected(false);

    }

    /**
     * Unlike turnSpeakerOff, this only enables speakerphone and selects the button, without
     * calling startAudioRouting.
     */
    public final void turnSpeakerOn() {
        Common.getInstance().isHeadsetPlugged();
        SipManager.getInstance().getHalfPriceService().getAudioManager().setSpeakerphoneOn(true);
        speakerButton.setSelected(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Routing is restored only in ESTABLISHED, RETRIEVING, HOLD or HOLDING, so resuming while
        // ringing or after the call ends leaves audio alone; the null check covers a service not
        // yet created.
        if (SipManager.getInstance().getHalfPriceService() != null &&
                (SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.ESTABLISHED ||
                 SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.RETRIEVING ||
                 SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLD ||
                 SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLDING)) {
            if (speakerOn)
                turnSpeakerOn();
            else
                turnSpeakerOff();
        }
    }

    /**
     * Direction comes from the SIP state, not the button: ESTABLISHED or HOLDING sets
     * RtpStreamSender.holdRequested and sends holdCall("1"), while HOLD or RETRIEVING sends
     * holdCall("0"). With no current session it only shows one of two messages, chosen the same
     * way. For example, state HOLD with a session sends "0".
     */
    public final void toggleHold() {
        CallScreenActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.ESTABLISHED ||
                        SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLDING ||
                        SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLD ||
                        SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.RETRIEVING) {
                    if (SipManager.getInstance().getHalfPriceService().getSipManager().getCurrentSession() != null) {
                        if ((SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.ESTABLISHED || SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLDING)) {
                            RtpStreamSender.holdRequested = true;
                            SipManager.getInstance().getHalfPriceService().holdCall("1");
                        } else {
                            SipManager.getInstance().getHalfPriceService().holdCall("0");

                        }
                    } else {
                        if (SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.ESTABLISHED || SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.HOLDING)
                            SnackBarManager.show(callFrame, StringUtils.getString(2131624360));
                        else
                            SnackBarManager.show(callFrame, StringUtils.getString(2131624367));

                    }
                }
                // onHold is copied from SipManager.onHold right after the request, even when the
                // state check skipped sending one.
                onHold = SipManager.onHold;
            }
        });
    }

    /**
     * isShown also requires visible ancestors, so visibility is set whenever the frame or any
     * parent is hidden.
     */
    public final void showCallFrame() {
        if (callFrame != null && !callFrame.isShown())
            callFrame.setVisibility(View.VISIBLE);
    }

    public final void hideCallFrame() {
        if (callFrame != null && callFrame.isShown())
            callFrame.setVisibility(View.GONE);
    }

    /**
     * Implemented by the activity hosting this fragment and called once per debug button click.
     */
    public interface OnAudioEffectListener {
        void onAudioEffectClicked();
    }
}
