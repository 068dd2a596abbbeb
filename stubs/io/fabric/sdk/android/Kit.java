// Stand-in for Fabric's Kit (crash reporting service that is shut down): a kit handed to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
