/*
 * Adapts a single-object answer, such as the one from findById, to an ObjectCallback of the
 * repository's model type.
 */
package com.galdano.android.loopback.callbacks;

import com.galdano.android.loopback.Model;
import com.galdano.android.loopback.ModelRepository;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONObject;

/**
 * Builds the JSON object answer into a model through the repository; a null answer gives null.
 */
public class JsonObjectParser<T extends Model> extends Adapter.JsonObjectCallback {

    private final ModelRepository<T> repository;
    private final ObjectCallback<T> callback;

    public JsonObjectParser(ModelRepository<T> repository, ObjectCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The null case comes from JsonObjectCallback, which turns a "null" body into a null
        // response. Otherwise the object is flattened to maps and built by createObject.
        callback.onSuccess(response == null ? null : repository.createObject(JsonUtil.fromJson(response)));
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }
}
