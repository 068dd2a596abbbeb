// Stand-in for Google Play services common: a list of API results that is released after use.
package com.google.android.gms.common.data;

import java.util.Collections;
import java.util.List;

public abstract class DataBuffer<T> {

    private List<T> items;

    protected DataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public void release() {
        items = Collections.emptyList();
    }
}
