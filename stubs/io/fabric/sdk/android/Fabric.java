// Stand-in for Fabric (crash reporting service that is shut down): keeps the kits it is started
// with and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] sKits = new Kit[0];

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }
}
