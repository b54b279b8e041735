/*
 * Backs a Wi-Fi list with one row per network, built from three parallel lists (signal level,
 * title, capabilities) that share an index. The constructor adds two action rows at the end of all
 * three lists, so positions stay aligned. getView marks the row whose title equals selectedTitle
 * and tints it from the SIP and network state. It then picks a signal icon from the level and a
 * lock icon from the capabilities text.
 */
package ph.privivex.nce.myconnections.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;

public class MyConnectionsAdapter extends BaseAdapter {
	Context context;
	ArrayList<Integer> signalLevels;
	ArrayList<String> titles;
	ArrayList<String> capabilities;
	String selectedTitle;
	/**
	 * Holds the row that getView returned most recently; each call overwrites it.
	 */
	View itemView = null;

	public MyConnectionsAdapter(Context context, ArrayList<Integer> signalLevels, ArrayList<String> titles, ArrayList<String> capabilities, String selectedTitle) {
		super();
		this.context = context;
		this.signalLevels = signalLevels;
		this.titles = titles;
		this.capabilities = capabilities;
		this.selectedTitle = selectedTitle;

		// The lists belong to the caller, so the caller sees these additions too. The zero level
		// and empty capabilities make the two action rows show no signal icon and no lock.
		this.signalLevels.add(0);
		this.signalLevels.add(0);
		this.capabilities.add("");
		this.capabilities.add("");
		this.titles.add("Turn WiFi Off");
		this.titles.add("WiFi Settings...");
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Joins the title and the capabilities, e.g. "Home" with "[WPA2-PSK]" gives
		// "Home==>[WPA2-PSK]", and an action row gives "Turn WiFi Off==>".
		return titles.get(position) + "==>" + capabilities.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old state, so every branch below sets the indicator, the
		// background and both icons again.
		itemView = convertView;
		if (itemView == null) {
			itemView = LayoutInflater.from(context).inflate(R.layout.row_my_wifi_list, parent, false);
		}

		LinearLayout mainContainer = (LinearLayout) itemView.findViewById(R.id.linear_main);
		TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
		ImageView securityImg = (ImageView) itemView.findViewById(R.id.sec_img);
		ImageView stateImg = (ImageView) itemView.findViewById(R.id.state_img);
		ImageView signalImg = (ImageView) itemView.findViewById(R.id.signal_img);

		titleText.setText(titles.get(position));
		if (titles.get(position).equals(selectedTitle)) {
			stateImg.setVisibility(View.VISIBLE);

			// The selected row is light green only when a service exists, the device is connected
			// and SIP is registered, and it is drawn at alpha 100 of 255 when transparency is on.
			// In every other case it is gray.
			if (SipManager.getInstance().getHalfPriceService() != null) {
				SipManagerState sipState = HalfPriceService.getSipState();
				boolean isSipRegis = NetworkUtils.isConnected(VoopeeApplication.getAppContext()) && Utils.isRegistered(sipState);
				boolean hasTransp = Common.getInstance().hasTransparency();
				if (isSipRegis) {
					if (hasTransp) {
						mainContainer.setBackgroundColor(Color.argb(100, 207, 255, 202));
					} else {
						mainContainer.setBackgroundColor(Color.rgb(207, 255, 202));
					}
				} else {
					mainContainer.setBackgroundColor(Color.GRAY);
				}
			} else {
				mainContainer.setBackgroundColor(Color.GRAY);
				System.out.println("---->>>>>  null service");
			}

		} else {
			stateImg.setVisibility(View.INVISIBLE);
			mainContainer.setBackgroundColor(Color.TRANSPARENT);
		}

		// Level 0 marks the action rows and clears the icon. The other levels fall into bands:
		// -101 and below shows none, -100 to -81 one bar, -80 to -61 two, and -60 and above three,
		// so -75 shows two bars.
		if (signalLevels.get(position) == 0) {
			signalImg.setImageResource(0);
		} else if (signalLevels.get(position) <= -101) {
			signalImg.setImageResource(R.drawable.ic_wifi_5_none_material);
		} else if (signalLevels.get(position) <= -81 && signalLevels.get(position) >= -100) {
			signalImg.setImageResource(R.drawable.ic_wifi_5_one_material);
		} else if (signalLevels.get(position) <= -61 && signalLevels.get(position) >= -80) {
			signalImg.setImageResource(R.drawable.ic_wifi_5_two_material);
		} else if (signalLevels.get(position) >= -60) {
			signalImg.setImageResource(R.drawable.ic_wifi_5_three_material);
		}

		// This is a substring match, so "WPA2" also gets the lock, while the empty capabilities of
		// the action rows get none.
		if (capabilities.get(position).contains("WEP") || capabilities.get(position).contains("WPA")) {
			securityImg.setImageResource(R.drawable.ic_wifi_5_lock_material);
		} else {
			securityImg.setImageResource(0);
		}
		return itemView;
	}
}
