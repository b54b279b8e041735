/*
 * Inflates the sounds layout, sends taps on its three rows to one click handler, and opens a tones
 * dialog with the tone type of the row tapped.
 */
package ph.privivex.nce.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.more.dialogs.TonesDialog;

/**
 * The sounds page: the ringtone, the message tone and the speed chat tone, each chosen with the
 * tones dialog.
 */
public class SoundsFragment extends OptimizedFragment implements View.OnClickListener {

	private View ringtoneRow, smsToneRow, speedchatToneRow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sounds, container, false);
		ringtoneRow = view.findViewById(R.id.sounds_ringtone);
		smsToneRow = view.findViewById(R.id.sounds_sms_tone);
		speedchatToneRow = view.findViewById(R.id.sounds_speedchat_tone);
		// The fragment handles all three rows itself, and onClick tells them apart by comparing
		// the tapped view with the stored row fields.
		ringtoneRow.setOnClickListener(this);
		smsToneRow.setOnClickListener(this);
		speedchatToneRow.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		String toneType;
		if (v == ringtoneRow) {
			toneType = "ringtone";
		} else if (v == smsToneRow) {
			toneType = "smsTone";
		} else {
			toneType = "speedchatTone";
		}
		new TonesDialog(HalfPriceAndroidClientActivity.getInstance(), toneType).show();
	}
}
