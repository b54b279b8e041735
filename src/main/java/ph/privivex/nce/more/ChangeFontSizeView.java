package ph.privivex.nce.more;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.more.settings.NceAppSettings;

/**
 * The font size page of the general settings: a seek bar over the message font sizes (array
 * 2130903040) with a sample text in the chosen size. The toolbar's save action (ToolbarManager,
 * More state 19) stores the bar's position, which the conversation bubbles are sized by.
 */
public class ChangeFontSizeView extends OptimizedFragment implements SeekBar.OnSeekBarChangeListener {

	public SeekBar fontSizeSeekBar;
	private TextView sampleText;
	private int[] sizes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_font_size, container, false);
		sizes = getResources().getIntArray(2130903040);
		sampleText = (TextView) view.findViewById(R.id.font_size_sample);
		fontSizeSeekBar = (SeekBar) view.findViewById(R.id.font_size_seekbar);
		fontSizeSeekBar.setMax(sizes.length - 1);
		int index = NceAppSettings.Messaging.getFontSizeIndex();
		fontSizeSeekBar.setProgress(Math.max(0, Math.min(index, sizes.length - 1)));
		fontSizeSeekBar.setOnSeekBarChangeListener(this);
		showSample(fontSizeSeekBar.getProgress());
		return view;
	}

	private void showSample(int index) {
		sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes[index]);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showSample(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
