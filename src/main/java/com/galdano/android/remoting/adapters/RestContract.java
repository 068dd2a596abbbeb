package com.galdano.android.remoting.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes by method name: "&lt;className&gt;.&lt;method&gt;" for static methods and
 * "&lt;className&gt;.prototype.&lt;method&gt;" for instance methods.
 */
public class RestContract {

    private final Map<String, RestContractItem> items = new HashMap<String, RestContractItem>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public RestContractItem getItem(String method) {
        return items.get(method);
    }
}
