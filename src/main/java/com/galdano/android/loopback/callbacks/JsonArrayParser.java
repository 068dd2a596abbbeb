/*
 * Parses the list answer of ModelRepository.findAll into models. Parse errors and transport errors
 * end in the same ListCallback.onError.
 */
package com.galdano.android.loopback.callbacks;

import com.galdano.android.loopback.Model;
import com.galdano.android.loopback.ModelRepository;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds each object of the JSON array answer into a model through the repository and passes
 * them on as an ArrayList.
 */
public class JsonArrayParser<T extends Model> extends Adapter.JsonCallback {

    private final ModelRepository<T> repository;
    private final ListCallback<T> callback;

    public JsonArrayParser(ModelRepository<T> repository, ListCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        ArrayList<T> objects = new ArrayList<T>();
        try {
            // A body that is not a JSON array, or an element that is not an object, throws
            // JSONException. onError then receives it, and no partial list is delivered.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                // Each element is first turned into plain maps and lists, so createObject's
                // setters see Java values rather than org.json ones.
                objects.add(repository.createObject(JsonUtil.fromJson(array.getJSONObject(i))));
            }
        } catch (JSONException e) {
            onError(e);
            return;
        }
        // An empty array gives an empty list, not null.
        callback.onSuccess(objects);
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }
}
