/*
 * Holds process-wide static settings for the media chooser and builds the loading dialog shown
 * while a captured file is being added.
 */
package com.obladex.mediachooser.Utilities;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

public class MediaChooserConstants {

	/* Load configuration */
	public static String appName = "exampleApp";
	public static int maxSelection = 100;
	public static int selectionCount = 0;
	public static boolean enableCamera = true;
	public static boolean showVideo = true;
	public static boolean showPhoto = true;

	public static int thumbWidth = 20;
	public static int thumbHeight = 20;

	/**
	 * Returns the builder rather than a dialog; because it cannot be cancelled, callers must
	 * dismiss it themselves, as the camera-result branches do after five seconds.
	 */
	public static AlertDialog.Builder createLoadingDialog(final Context ctx){
	    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

	    builder.setCancelable(false);
		builder.setTitle(ctx.getString(2131624963));
	    builder.setView(((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131427722, null));
	    return builder;
	}

}
