/*
 * Shows the end-of-call screen and tears down call state. A Builder collects the activity,
 * headline, subtitle, tone and delay. show() builds a CallEndScreen on the calling thread, then
 * posts the work to the UI thread. That work resets SIP, timer, ringtone, tone and half-price
 * service state, loads the chosen tone into the activity's SoundPool, and puts the text on screen.
 * It then brings the end-screen container forward and sends a delayed message to the activity's
 * uiHandler. The static subtitleShown flag is set here and never cleared, so only the first show()
 * in a process writes the subtitle unless other code resets the flag.
 */
package ph.privivex.nce.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ph.privivex.nce.client.service.impl.NCEOmsServiceImpl;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;

public class CallEndScreen {

    /**
     * Static and public, so it is shared by every screen and can be reset from outside.
     */
    public static boolean subtitleShown = false;
    CallScreenActivity activity;
    View endScreenView;
    TextView titleView;
    AudioManager audioManager;
    Tone tone;

    String headline;
    String subtitle;
    int delayMillis = 2000;

    /**
     * The headline goes into the activity's timer view, and the end screen is the activity's call
     * layout, so both must already exist when show() is called.
     */
    private CallEndScreen(Builder builder) {

        activity = builder.activity;
        endScreenView = activity.callLayout;
        headline = builder.headline;
        subtitle = builder.subtitle;
        tone = builder.tone;
        // Any builder value other than 2000 replaces the default. Builder.delayMillis starts at 0,
        // so a builder that never sets it gives a 0 ms delay.
        delayMillis = builder.delayMillis != 2000 ? builder.delayMillis : delayMillis;

        titleView = activity.timerView;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public static class Builder {

        private CallScreenActivity activity;
        String headline;
        String subtitle;
        int delayMillis;
        Tone tone;

        public Builder(CallScreenActivity activity) {
            this.activity = activity;
        }

        /**
         * Safe to call from any thread, because the view work runs through runOnUiThread, which
         * runs at once when already on the UI thread.
         */
        public final void show() {
            final CallEndScreen screen = new CallEndScreen(this);

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // NCEOmsServiceImpl is told the call ended only when the SIP domain equals
                    // REPRO_IP, ignoring case.
                    if (SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.REPRO_IP)) {
                        NCEOmsServiceImpl.getInstance().onCallEnded();
                    }
                    CallScreenActivity.cancelInviteResponseTimer();
                    SipManager.getInstance().reset();
                    if (CallScreenActivity.getHalfPriceService() != null) {
                        CallScreenActivity.getHalfPriceService().resetCallState();
                    }
                    CallScreenActivity.stopRingtonePlayer();
                    CallScreenActivity.stopTones();

                    // The tone must be set, because a switch on a null enum throws
                    // NullPointerException. Each case does the same audio and half-price service
                    // cleanup and differs only in the sound resource it loads.
                    switch (screen.tone) {

                        case END_TONE:
                            CallScreenActivity.setAudioMode();
                            CallScreenActivity.stopRingtonePlayer();
                            if (CallScreenActivity.halfPriceService != null) {
                                CallScreenActivity.halfPriceService.resetCallState();

                                if (CallScreenActivity.halfPriceService.toneGenerator != null) {
                                    CallScreenActivity.halfPriceService.toneGenerator.stopTone();
                                }

                                CallScreenActivity.halfPriceService.workerThread = null;
                                CallScreenActivity.halfPriceService.interruptWaitThread();
                            }

                            if (activity.soundPool == null) {
                                // The pool is created lazily on the voice-call stream with up to 5
                                // streams and reused by later end screens. The activity is
                                // registered to be told when each load completes.
                                activity.soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                                activity.soundPool.setOnLoadCompleteListener(activity);
                            }

                            activity.soundPool.load(activity, 2131558403, 1);

                            break;

                        case BUSY_TONE:
                            CallScreenActivity.setAudioMode();
                            CallScreenActivity.stopRingtonePlayer();
                            if (CallScreenActivity.halfPriceService != null) {
                                CallScreenActivity.halfPriceService.resetCallState();

                                if (CallScreenActivity.halfPriceService.toneGenerator != null) {
                                    CallScreenActivity.halfPriceService.toneGenerator.stopTone();
                                }

                                CallScreenActivity.halfPriceService.workerThread = null;
                                CallScreenActivity.halfPriceService.interruptWaitThread();
                            }

                            if (activity.soundPool == null) {
                                activity.soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                                activity.soundPool.setOnLoadCompleteListener(activity);
                            }

                            activity.soundPool.load(activity, 2131558400, 1);

                            break;

                        case UNREACHABLE_TONE:
                            CallScreenActivity.setAudioMode();
                            CallScreenActivity.stopRingtonePlayer();
                            if (CallScreenActivity.halfPriceService != null) {
                                CallScreenActivity.halfPriceService.resetCallState();

                                if (CallScreenActivity.halfPriceService.toneGenerator != null) {
                                    CallScreenActivity.halfPriceService.toneGenerator.stopTone();
                                }

                                CallScreenActivity.halfPriceService.workerThread = null;
                                CallScreenActivity.halfPriceService.interruptWaitThread();
                            }

                            if (activity.soundPool == null) {
                                activity.soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                                activity.soundPool.setOnLoadCompleteListener(activity);
                            }

                            activity.soundPool.load(activity, 2131558413, 1);
                            break;
                    }

                    screen.titleView.setText(screen.headline);
                    // Draws the end-screen container above the other children of contentFrame, and
                    // the call fragments are then hidden behind it.
                    screen.activity.contentFrame.bringChildToFront(screen.activity.endScreenContainer);

                    screen.activity.updateSpeakerIcon();

                    screen.activity.fragmentContainer.setVisibility(View.INVISIBLE);

                    // The subtitle is written only while the shared flag is unset, so later
                    // screens keep whatever status text is already shown.
                    if (!subtitleShown) {
                        subtitleShown = true;
                        screen.activity.statusView.setText(screen.subtitle);
                    }

                    screen.endScreenView.setVisibility(View.VISIBLE);

                    // the activity's handler closes the screen after the delay
                    Message message = new Message();
                    message.arg1 = 0;
                    screen.activity.uiHandler.sendMessageDelayed(message, screen.delayMillis);
                }
            });
        }
    }

    /**
     * Chooses which sound resource show() loads into the SoundPool.
     */
    public enum Tone {

        END_TONE,
        BUSY_TONE,
        UNREACHABLE_TONE
    }
}
