/*
 * Tracks whether a wired headset or a Bluetooth audio device is attached, and applies the result
 * to call audio. A wired plug broadcast supplies the state directly. Bluetooth ACL connect and
 * disconnect events count only for audio-video class devices, and also switch Bluetooth SCO and
 * the audio mode. A resulting state of 0 or 1 updates Common's headset flag and the outgoing RTP
 * gain, refreshing the call screen's gain controls when they are shown. Afterwards, for every
 * broadcast, an open message thread with a media player has its loading flag reset and the service
 * wake lock released.
 */
package ph.privivex.nce.background;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.privivex.rtp.RtpStreamSender;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

public class UnplugReceiver extends BroadcastReceiver {

    /**
     * Single shared instance, created on the first getInstance() call.
     */
    private static UnplugReceiver instance;

    private UnplugReceiver() {
    }

    public static UnplugReceiver getInstance() {
        if (instance == null) {
            instance = new UnplugReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        // -1 means no change. Only 0 (disconnected) and 1 (connected) are acted on in the switch
        // below.
        int conn_state = -1;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The wired headset broadcast carries 0 for unplugged and 1 for plugged in its
                // state extra. A missing extra yields -1 and changes nothing.
                conn_state = intent.getIntExtra("state", -1);
            } else {
                // Any action other than the headset plug is treated as a Bluetooth event and
                // expected to carry a BluetoothDevice in its extras.
                BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(
                        BluetoothDevice.EXTRA_DEVICE);
                // Bluetooth devices of other major classes, such as input devices, leave
                // conn_state at -1.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {

                    if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        conn_state = 1;
                        // When Common reports the SDK below 11 and the model name starts with
                        // GT-I9100, the mode is set to in-call; every other device gets normal
                        // mode.
                        if(!Common.getInstance().isSdkAtLeast(11) && Build.MODEL.toUpperCase().startsWith("GT-I9100")) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                        audioManager.setBluetoothScoOn(true);
                    } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        conn_state = 0;
                        if(!Common.getInstance().isSdkAtLeast(11) && Build.MODEL.toUpperCase().startsWith("GT-I9100")) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                        audioManager.setBluetoothScoOn(false);
                    }
                }

            }
        }
        UnplugReceiver.class.getSimpleName();

        switch (conn_state) {
            case 0:
                Common.getInstance().setHeadsetConnected(false);
                // Gain is 1.0 without a headset and 2.0 with one. The audio effect menu shows the
                // new value only when the call screen is active and the menu fragment is attached.
                RtpStreamSender.gain = 1.0d;
                if (CallScreenActivity.isActive && CallScreenActivity.getInstance() != null
                        && CallScreenActivity.getInstance().audioEffectMenu != null
                        && CallScreenActivity.getInstance().audioEffectMenu.isAdded()) {
                    CallScreenActivity.getInstance().audioEffectMenu.refreshGains();
                }
                break;
            case 1:
                Common.getInstance().setHeadsetConnected(true);
                RtpStreamSender.gain = 2.0d;
                if (CallScreenActivity.isActive && CallScreenActivity.getInstance() != null
                        && CallScreenActivity.getInstance().audioEffectMenu != null
                        && CallScreenActivity.getInstance().audioEffectMenu.isAdded()) {
                    CallScreenActivity.getInstance().audioEffectMenu.refreshGains();
                }
                break;
            default:
                break;
        }

        // Runs for every broadcast, including those that left conn_state at -1.
        HalfPriceAndroidClientActivity nsAndroidClientActivity = HalfPriceAndroidClientActivity.getInstance();

        if (nsAndroidClientActivity != null && nsAndroidClientActivity.messagesManager != null
                && nsAndroidClientActivity.messagesManager.smsDetailsView != null
                && nsAndroidClientActivity.messagesManager.smsDetailsView.isVisible()
                && SMSDetailsView.getThreadAdapter() != null
                && SMSDetailsView.getThreadAdapter().mediaPlayer != null) {

            if (SipManager.getInstance().getHalfPriceService() != null) {
                SipManager.getInstance().getHalfPriceService().releaseWakeLock();
            }

            if (SMSDetailsView.getThreadAdapter() != null) {
                // The loading flag is the inverse of ThreadRecyclerAdapter.enabled, and
                // notifyDataSetChanged redraws the list with it.
                if (ThreadRecyclerAdapter.enabled) {
                    SMSDetailsView.getThreadAdapter().setLoading(false);
                } else {
                    SMSDetailsView.getThreadAdapter().setLoading(true);
                }

                SMSDetailsView.getThreadAdapter().notifyDataSetChanged();
            }
        }
    }
}
