// Stand-in for Google Play services common: the status code of an API answer (0 is success).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    /** The stand-in APIs give no status with a resolution, so there is nothing to start. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
