// Plain stand-in for the unserved Crashlytics SDK (crash reporting is not rebuilt): the kit handed to Fabric.with; it sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
