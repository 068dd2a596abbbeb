// Stand-in for Crashlytics (crash reporting service that is shut down): a Fabric kit that
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
