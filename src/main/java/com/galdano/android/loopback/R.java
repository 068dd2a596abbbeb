package com.galdano.android.loopback;

/**
 * Resource identifiers for the LoopBack Android SDK.
 */
public final class R {
    // Declared private to prevent accidental instantiation of this class
    private R() {
    }
}
