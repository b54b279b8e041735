// Plain stand-in for the unserved Fabric SDK (crash reporting is not rebuilt): the kind of kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
