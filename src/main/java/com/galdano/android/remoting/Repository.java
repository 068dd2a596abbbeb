package com.galdano.android.remoting;

import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.galdano.android.remoting.adapters.RestContract;

import java.util.Map;

/**
 * The remote methods of one server-side class, called through a REST adapter. The contract is
 * built by {@link #createContract()} on the first call.
 */
public class Repository {

    private final String className;
    private RestAdapter adapter;
    private RestContract contract;

    public Repository(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RestAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RestAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Subclasses add their routes to the contract returned by super.createContract().
     */
    public RestContract createContract() {
        return new RestContract();
    }

    /**
     * Calls the contract item "&lt;className&gt;.&lt;method&gt;".
     */
    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        adapter.invoke(getContract().getItem(className + "." + method), parameters, callback);
    }

    /**
     * Calls the contract item "&lt;className&gt;.prototype.&lt;method&gt;".
     */
    public void invokeInstanceMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        adapter.invoke(getContract().getItem(className + ".prototype." + method), parameters, callback);
    }

    private synchronized RestContract getContract() {
        if (contract == null) {
            contract = createContract();
        }
        return contract;
    }
}
