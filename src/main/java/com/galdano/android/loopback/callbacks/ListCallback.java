package com.galdano.android.loopback.callbacks;

import java.util.List;

/**
 * Result of a call that returns a list of objects.
 */
public interface ListCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
