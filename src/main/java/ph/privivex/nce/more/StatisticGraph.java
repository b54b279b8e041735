/*
 * Reads the chosen keys, the optional labels and the method from the intent, and gets each key's
 * number from StatisticTable.value. It then builds a scrollable column in code, with a text label
 * and a coloured bar for each key, and scales each bar's width against the largest value.
 */
package ph.privivex.nce.more;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * The debug screen's statistics as a bar graph: one bar per key chosen ("key"), as long as its
 * value (StatisticTable.value, by "method") is against the largest, labelled with "QoS" labels
 * when given, else the key.
 */
public class StatisticGraph extends NCEBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		String[] keys = getIntent().getStringArrayExtra("key");
		String[] labels = getIntent().getStringArrayExtra("QoS");
		String method = getIntent().getStringExtra("method");
		// A missing key array becomes an empty one, so the screen shows only the padded, empty
		// column.
		if (keys == null) {
			keys = new String[0];
		}
		double[] values = new double[keys.length];
		double max = 0;
		for (int i = 0; i < keys.length; i++) {
			values[i] = StatisticTable.value(keys[i], method);
			max = Math.max(max, values[i]);
		}

		LinearLayout bars = new LinearLayout(this);
		bars.setOrientation(LinearLayout.VERTICAL);
		int padding = Utils.dpToPx(16);
		bars.setPadding(padding, padding, padding, padding);
		int fullWidth = getResources().getDisplayMetrics().widthPixels - 2 * padding;
		for (int i = 0; i < keys.length; i++) {
			TextView label = new TextView(this);
			String name = labels != null && labels.length > i && labels[i] != null ? labels[i] : keys[i];
			// Whole values print without decimals and others with two places, so 3.0 shows as 3
			// and 2.456 as 2.46.
			label.setText(name + ": " + (values[i] == Math.rint(values[i]) ? String.valueOf((long) values[i])
					: String.format(java.util.Locale.ENGLISH, "%.2f", values[i])));
			bars.addView(label);

			View bar = new View(this);
			bar.setBackgroundColor(Common.getInstance().getThemeColor() != 0 ? Common.getInstance().getThemeColor() : Color.GRAY);
			// Widths scale to fullWidth, the screen width less both paddings: with max 40, a value
			// of 10 gets a quarter of it. When max is 0, every bar gets 0 and is then widened to 1
			// pixel.
			int width = max > 0 ? (int) (fullWidth * values[i] / max) : 0;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(width, 1), Utils.dpToPx(16));
			params.bottomMargin = Utils.dpToPx(8);
			bars.addView(bar, params);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(bars);
		setContentView(scroll);
	}
}
