package com.galdano.android.loopback.callbacks;

/**
 * Result of a call that returns nothing.
 */
public interface VoidCallback {
    void onSuccess();

    void onError(Throwable t);
}
