// Stand-in for Fabric (crash reporting service that is shut down): starts nothing and reports
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
