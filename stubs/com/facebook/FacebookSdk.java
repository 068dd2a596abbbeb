// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that cannot be reached here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Nothing to set up: the stand-in keeps and records nothing. */
    public static void sdkInitialize(Context context) {
    }
}
