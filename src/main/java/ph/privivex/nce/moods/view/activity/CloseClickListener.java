/*
 * Handles the close button. With unsaved changes it asks the activity to show the discard dialog;
 * otherwise it hides the keyboard and finishes the activity without asking.
 */
package ph.privivex.nce.moods.view.activity;

import android.view.View;

import ph.privivex.nce.utils.Common;

class CloseClickListener implements View.OnClickListener {


	final MoodsPostActivity activity;

	CloseClickListener(MoodsPostActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.hasUnsavedChanges()) {
			activity.showDiscardDialog();
		} else {
			Common.getInstance();
			Common.hideKeyboard(activity);
			activity.finish();

		}
		new StringBuilder("isEqual ? :: ").append(MoodsPostActivity.isSameMediaList(activity.originalMediaList, activity.mediaList));

	}
}
