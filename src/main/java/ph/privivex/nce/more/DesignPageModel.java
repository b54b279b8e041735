package ph.privivex.nce.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One theme page of the design screen: its index, preview image and name, and the views the pager
 * built for it (null until the page is instantiated).
 */
public class DesignPageModel {

	public int index;
	public int imageRes;
	public String name;
	public View selectedLayout;
	public ImageView image;
	public TextView title;

	public DesignPageModel(int index, int imageRes, String name) {
		this.index = index;
		this.imageRes = imageRes;
		this.name = name;
	}
}
