/*
 * Builds the About screen: bold, underlined legal labels, the installed version, the latest known
 * version, and an update button shown only when a non-empty latest version differs from the
 * installed one. The fragment is the click listener for its three tappable views. onClick tells
 * them apart by reference and opens a view intent for the store entry or for one of two pages.
 */
package ph.privivex.nce.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeAboutActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.utils.Common;

/**
 * The About page of the More menu: the same page as VoopeeAboutActivity (layout activity_about),
 * shown in the More container. The legal links open their pages in the browser.
 */
public class AboutFragment extends OptimizedFragment implements View.OnClickListener {

	private Button updateButton;
	private TextView termsView, privacyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_about, container, false);

		TextView versionView = (TextView) view.findViewById(R.id.currentversion);
		TextView updateVersionView = (TextView) view.findViewById(R.id.latestversion);
		termsView = (TextView) view.findViewById(R.id.termsofviw);
		privacyView = (TextView) view.findViewById(R.id.privacypolicyview);
		updateButton = (Button) view.findViewById(R.id.button_update_now);
		TextView promptView = (TextView) view.findViewById(R.id.voopee);

		// The labels are wrapped in bold and underline markup and parsed into styled text, so that
		// they look like links.
		termsView.setText(Html.fromHtml("<b><u>" + VoopeeApplication.getAppContext().getString(R.string.terms_of_service) + "</u></b>"));
		privacyView.setText(Html.fromHtml("<b><u>" + VoopeeApplication.getAppContext().getString(R.string.privacy_policy) + "</u></b>"));
		promptView.setText(Constants.labelBB);

		String version = VoopeeApplication.getAppVersionName();
		versionView.setText(version);
		// A null latest version becomes "", which the next two lines treat as unknown.
		String latest = NullChecker.orDefault(Common.getInstance().getLatestVersion(), "");
		// With no known latest version, the installed version shows in both places. With installed
		// X and latest Y, Y shows and the button appears.
		updateVersionView.setText("".equals(latest) ? version : latest);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		updateButton.setVisibility("".equals(latest) || version.equals(latest) ? View.INVISIBLE : View.VISIBLE);

		termsView.setOnClickListener(this);
		privacyView.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Views are compared by reference; the fields hold the exact views this listener was set
		// on.
		if (v == updateButton) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Constants.marketUri));
		} else if (v == termsView) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(VoopeeAboutActivity.TERMS_URL)));
		} else if (v == privacyView) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(VoopeeAboutActivity.PRIVACY_URL)));
		}
	}
}
