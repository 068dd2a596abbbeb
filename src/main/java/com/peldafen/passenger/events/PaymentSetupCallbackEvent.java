/*
 * Wraps one Uri, fixed at construction, for whoever handles the payment setup result.
 */
package com.peldafen.passenger.events;

import android.net.Uri;

public class PaymentSetupCallbackEvent {
    private Uri uri;

    public PaymentSetupCallbackEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
