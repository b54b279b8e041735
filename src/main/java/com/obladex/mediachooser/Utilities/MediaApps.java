/*
 * Clears the AndroidQuery bitmap cache whenever the system reports low memory for the application.
 */
package com.obladex.mediachooser.Utilities;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;

public class MediaApps extends Application {

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapAjaxCallback.clearCache();
	}

}
