package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A server-side object. Its bean properties, together with the received values that no setter
 * took (the overflow), make up its JSON form.
 */
public class Model {

    private Repository repository;
    private Object id;
    /** The map the object was created from. */
    protected Map<String, Object> creationParameters = new HashMap<String, Object>();
    /** Received values that no setter took; they are sent back with the object. */
    protected Map<String, Object> overflow = new HashMap<String, Object>();

    public Model() {
    }

    public Model(Repository repository, Map<String, ? extends Object> creationParameters) {
        this.repository = repository;
        if (creationParameters != null) {
            setCreationParameters(creationParameters);
        }
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    @Transient
    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    @Transient
    public Map<String, ? extends Object> getCreationParameters() {
        return creationParameters;
    }

    public void setCreationParameters(Map<String, ? extends Object> creationParameters) {
        this.creationParameters = new HashMap<String, Object>(creationParameters);
    }

    public Map<String, ? extends Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>(overflow);
        map.putAll(BeanUtil.getProperties(this, true, false));
        return map;
    }

    /**
     * Creates the object on the server when it has no id yet, otherwise updates it. The id in the
     * answer becomes the object's id.
     */
    public void save(final VoidCallback callback) {
        invokeMethod(getId() == null ? "create" : "save", toMap(), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Object id = response == null ? null : response.opt("id");
                if (id != null && id != JSONObject.NULL) {
                    setId(id);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void destroy(final VoidCallback callback) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", getId());
        invokeMethod("remove", parameters, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Calls the repository's contract item "&lt;className&gt;.prototype.&lt;method&gt;".
     */
    public void invokeMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        repository.invokeInstanceMethod(method, parameters, callback);
    }
}
