package com.galdano.android.loopback.callbacks;

/**
 * Result of a call that returns one object, which may be null.
 */
public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
