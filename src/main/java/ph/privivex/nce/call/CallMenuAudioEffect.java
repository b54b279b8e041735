/*
 * Provides an in-call panel of three audio effect toggles and send and receive gain seekbars.
 * onCreateView only looks up the views. onActivityCreated fills them from the static modes and
 * gain factors in RtpStreamSender and RtpStreamReceiver, and registers the listeners last, so the
 * initial setChecked and setProgress calls are not written back. Seekbar position p stands for a
 * gain of 0.25 × 2^p. onProgressChanged turns a user drag into that factor, and ampFactorToScale2
 * turns a factor back into a position.
 */
package ph.privivex.nce.call;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privivex.rtp.RtpStreamReceiver;
import com.privivex.rtp.RtpStreamSender;

import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class CallMenuAudioEffect extends OptimizedFragment implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = CallMenuAudioEffect.class.getSimpleName();
    private ToggleButton firstEffectToggle;
    private ToggleButton secondEffectToggle;
    private ToggleButton thirdEffectToggle;
    private SeekBar sendGainSeekBar;
    private SeekBar receiveGainSeekBar;
    private TextView sendGainText;
    private TextView receiveGainText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131427379, container, false);

        firstEffectToggle = (ToggleButton) rootView.findViewById(2131298110);
        secondEffectToggle = (ToggleButton) rootView.findViewById(2131298111);
        thirdEffectToggle = (ToggleButton) rootView.findViewById(2131298114);

        sendGainSeekBar = (SeekBar) rootView.findViewById(2131297962);
        receiveGainSeekBar = (SeekBar) rootView.findViewById(2131297963);
        sendGainText = (TextView) rootView.findViewById(2131298339);
        receiveGainText = (TextView) rootView.findViewById(2131298349);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A toggle is usable only on API 16 or later and when its mode is not 0. Its off label
        // depends on whether it is enabled, and mode 2 means checked.
        firstEffectToggle.setEnabled(Common.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN) && RtpStreamSender.firstEffectMode != 0);
        firstEffectToggle.setTextOff(firstEffectToggle.isEnabled() ? StringUtils.getString(2131623992).toUpperCase() : StringUtils.getString(2131624873).toUpperCase());
        firstEffectToggle.setChecked(RtpStreamSender.firstEffectMode == 2);

        secondEffectToggle.setEnabled(Common.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN) && RtpStreamSender.secondEffectMode != 0);
        secondEffectToggle.setTextOff(secondEffectToggle.isEnabled() ? StringUtils.getString(2131623992).toUpperCase() : StringUtils.getString(2131624873).toUpperCase());
        secondEffectToggle.setChecked(RtpStreamSender.secondEffectMode == 2);

        thirdEffectToggle.setEnabled(Common.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN) && RtpStreamSender.thirdEffectMode != 0);
        thirdEffectToggle.setTextOff(thirdEffectToggle.isEnabled() ? StringUtils.getString(2131623992).toUpperCase() : StringUtils.getString(2131624873).toUpperCase());
        thirdEffectToggle.setChecked(RtpStreamSender.thirdEffectMode == 2);

        // Positions 0 to 6 give the gains 0.25, 0.5, 1, 2, 4, 8 and 16.
        sendGainSeekBar.setMax(6);
        receiveGainSeekBar.setMax(6);

        refreshGains();

        firstEffectToggle.setOnCheckedChangeListener(this);
        secondEffectToggle.setOnCheckedChangeListener(this);
        thirdEffectToggle.setOnCheckedChangeListener(this);

        sendGainSeekBar.setOnSeekBarChangeListener(this);
        receiveGainSeekBar.setOnSeekBarChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle writes only its own effect; the checks are separate ifs, but one button can
        // match only one of them.
        if (buttonView == firstEffectToggle)
            RtpStreamSender.setFirstEffectEnabled(isChecked);
        if (buttonView == secondEffectToggle)
            RtpStreamSender.setSecondEffectEnabled(isChecked);
        if (buttonView == thirdEffectToggle) {
            RtpStreamSender.setThirdEffectEnabled(isChecked);
        }
    }

    /**
     * Converts a given amplification factor (which must be a power of 2) to a scale value for the seekbar
     */
    public static int ampFactorToScale2(double ampFactor) {
        // 0 is mapped to 0.25, and each step doubles the factor
        int scale = (int) ((Math.log(ampFactor / 0.25)) / (Math.log(2)));
        new StringBuilder("ampFactorToScale(").append(ampFactor).append(") = ").append(scale);
        return scale;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the gain, so the setProgress calls posted by refreshGains never
        // write a value back. For example, dragging to 3 sets 0.25 × 8 = 2.0 and shows "2.0x".
        if (fromUser) {
            double ampFactor = 0.25 * Math.pow(2, progress);
            new StringBuilder("scaleToAmpFactor(").append(progress).append(") = ").append(ampFactor);
            if (seekBar == sendGainSeekBar) {
                RtpStreamSender.sendAmpFactor = ampFactor;
                sendGainText.setText(ampFactor + "x");
            } else if (seekBar == receiveGainSeekBar) {
                receiveGainText.setText(ampFactor + "x");
                RtpStreamReceiver.receiveAmpFactor = ampFactor;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * This can be called before the views exist; the send seekbar is the check, and the other
     * views are assumed to have been found with it.
     */
    public final void refreshGains() {
        // views exist only once the layout has been inflated
        if (sendGainSeekBar != null) {
            // The labels update at once, while the seekbar positions are set later through each
            // bar's post queue.
            sendGainText.setText(RtpStreamSender.sendAmpFactor + "x");
            receiveGainText.setText(RtpStreamReceiver.receiveAmpFactor + "x");
            sendGainSeekBar.post(new Runnable() {

                @Override
                public void run() {
                    sendGainSeekBar.setProgress(ampFactorToScale2(RtpStreamSender.sendAmpFactor));
                    // The secondary mark shows the default gain: 2.0 (position 3) when send boost
                    // is enabled, otherwise 1.0 (position 2).
                    sendGainSeekBar.setSecondaryProgress(Common.getInstance().isSendBoostEnabled() ? ampFactorToScale2(2.0) : ampFactorToScale2(1.0));
                }
            });
            receiveGainSeekBar.post(new Runnable() {

                @Override
                public void run() {
                    receiveGainSeekBar.setProgress(ampFactorToScale2(RtpStreamReceiver.receiveAmpFactor));
                    receiveGainSeekBar.setSecondaryProgress(ampFactorToScale2(1.0));
                }
            });
        }
    }
}
