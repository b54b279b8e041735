/*
 * Puts the posting user's avatar into the activity's photo view, and does nothing if that view is
 * null. A non-empty URL is fetched with Glide. It is sized to 100 dp square, circle-cropped and
 * disk-cached as a decoded resource, with a person icon while loading and the default avatar on
 * error. A null or empty URL sets the default avatar directly, with no request.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.moods.util.GlideApp;

class AvatarLoadRunnable implements Runnable {

	final MoodsPostActivity activity;

	AvatarLoadRunnable(MoodsPostActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		if (activity.userPhoto != null) {

			if (!TextUtils.isEmpty(activity.avatarUrl)) {
				GlideApp.with(activity)
				                                         .load(activity.avatarUrl)
				                                         .placeholder(R.drawable.ic_person)
				                                         .error(R.drawable.default_resident_avatar)
				                                         .override(Utils.dpToPx(100), Utils.dpToPx(100))
				                                         .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				                                         .apply(RequestOptions.circleCropTransform())
				                                         .into(activity.userPhoto);
			} else {
				activity.userPhoto.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_resident_avatar));
			}
		}
	}
}
