/*
 * Opens a link preview when tapped, and does nothing if no content model was given. A YouTube link
 * is reduced to its video id, which goes to the in-app player activity as the videoId extra. Any
 * other link opens the model's final URL through an ACTION_VIEW intent. The url field is read only
 * in the YouTube case.
 */
package ph.privivex.nce.moods.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.util.MoodsStringUtil;

import rich.link.Regex;

class LinkPreviewClickListener implements View.OnClickListener {


	final MoodsPostActivity      activity;
	final MoodsSourceContentModel model;
	final boolean isYoutube;
	final String url;

	LinkPreviewClickListener(MoodsPostActivity activity, MoodsSourceContentModel model, boolean isYoutube, String url) {
		this.activity = activity;
		this.model = model;
		this.isYoutube = isYoutube;
		this.url = url;
	}

	@Override
	public void onClick(View view) {

		if (model != null) {


			if (isYoutube) {
				String videoID = MoodsStringUtil.extractVideoId(Regex.extractUrl(url));
				Intent intent = new Intent(activity, YoutubePlayerActivity.class);
				intent.putExtra("videoId", videoID);
				activity.startActivity(intent);

			} else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getFinalUrl()));
				activity.startActivity(browserIntent);
			}
		}
	}
}
