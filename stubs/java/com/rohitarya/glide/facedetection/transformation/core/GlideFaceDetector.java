// Stand-in for the unserved glide-facedetection library: holds the face detector's context between initialize and releaseDetector.
package com.rohitarya.glide.facedetection.transformation.core;

import android.content.Context;

public final class GlideFaceDetector {

    private static Context context;

    private GlideFaceDetector() {
    }

    public static void initialize(Context ctx) {
        if (context == null && ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    public static void releaseDetector() {
        context = null;
    }
}
