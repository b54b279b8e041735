package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;

import com.privivex.rtp.RtpStreamSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipStandInTestBase;
import ph.privivex.nce.utils.Common;

/**
 * Headset: during a SIP call, plugging a wired headset in marks it connected and raises
 * the send gain; unplugging it marks it gone and takes the gain back, through the UnplugReceiver
 * the SIP service registers. A Bluetooth audio headset does the same and moves the audio to SCO.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetDuringCallTest extends SipStandInTestBase {

    @Before
    public void setUpCommon() throws Exception {
        // The gain is static and outlives a test, so it is set back to 1.0 here; every later
        // assertion compares against this baseline (1.0 without a headset, 2.0 with one).
        RtpStreamSender.gain = 1.0d;
    }

    private void headset(int state) {
        // The "state" extra follows Android's ACTION_HEADSET_PLUG convention: 1 for plugged in, 0
        // for unplugged.
        BackgroundTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Idling delivers the queued broadcast synchronously, so the receiver has run when the
        // caller's assertions follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpluggingTheHeadsetDuringACallSwitchesTheAudioBack() throws Exception {
        // An established call is reached in order: the service registers, the peer registers and
        // calls, the incoming screen is accepted, and the peer sees 200 as its final response.
        startRegisteredService();
        other.register(3600);
        other.call(OWN_NUMBER);
        waitForState(SipManagerState.INCOMING);
        CallScreenActivity screen = openStartedCallScreen();
        UserTap.tap(screen.findViewById(R.id.callScreenAccept));
        assertEquals(200, other.awaitFinal(TIMEOUT));
        waitForState(SipManagerState.ESTABLISHED);

        headset(1);
        assertTrue(Common.getInstance().isHeadsetConnected());
        // The delta of 0 demands an exact value: plugging in takes the gain from 1.0 to 2.0.
        assertEquals(2.0d, RtpStreamSender.gain, 0d);

        headset(0);
        assertFalse(Common.getInstance().isHeadsetConnected());
        assertEquals(1.0d, RtpStreamSender.gain, 0d);

        // Hanging up brings the service back to READY, so the test leaves no call behind.
        other.hangUp();
        waitForState(SipManagerState.READY);
    }

    /** A Bluetooth device's link coming up or going down, as Android broadcasts it. */
    private void bluetooth(String action, int deviceClass) {
        // BluetoothClass has no public constructor, so one is read from a parcel that holds only
        // the class int.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        // The read position must go back to 0 before createFromParcel; otherwise it would read
        // past the int just written.
        parcel.setDataPosition(0);
        BluetoothClass bluetoothClass = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(bluetoothClass);
        // The device rides in EXTRA_DEVICE, so a receiver can read its class to tell an audio
        // device from any other.
        BackgroundTestSupport.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBluetoothHeadsetTakesTheAudioOverScoAndOtherBroadcastsLeaveTheRoute() throws Exception {
        startRegisteredService();
        AudioManager audio = (AudioManager) BackgroundTestSupport.app().getSystemService(Context.AUDIO_SERVICE);

        // a headset broadcast without a state, and a Bluetooth device that is no audio device
        BackgroundTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // The headset broadcast without a state is handled here, before the Bluetooth one is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // PHONE_SMART is not an audio class, so neither this broadcast nor the stateless one may
        // change the flag, SCO or the gain.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.PHONE_SMART);
        assertFalse(Common.getInstance().isHeadsetConnected());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(1.0d, RtpStreamSender.gain, 0d);

        // A wearable headset belongs to the audio-video classes: its connection must set the flag,
        // turn SCO on and double the gain.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        assertTrue(Common.getInstance().isHeadsetConnected());
        assertTrue(audio.isBluetoothScoOn());
        // The mode stays MODE_NORMAL, so the audio moves to SCO without any change of the audio
        // mode.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(2.0d, RtpStreamSender.gain, 0d);

        // The disconnect of the same device class must undo all three effects.
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        assertFalse(Common.getInstance().isHeadsetConnected());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(1.0d, RtpStreamSender.gain, 0d);
    }
}
