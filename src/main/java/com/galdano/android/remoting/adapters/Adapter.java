package com.galdano.android.remoting.adapters;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the adapters, holding the callback types through which calls report their result.
 */
public abstract class Adapter {

    private final Context context;

    protected Adapter(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Receives the raw response body of a successful call, or the error.
     */
    public static abstract class Callback {
        public abstract void onSuccess(String response);

        public abstract void onError(Throwable t);
    }

    /**
     * A callback that reads the response body as JSON.
     */
    public static abstract class JsonCallback extends Callback {
    }

    /**
     * Receives the body as a JSON object; a body "null" is passed on as null, any other body that
     * is not a JSON object ends in onError.
     */
    public static abstract class JsonObjectCallback extends JsonCallback {
        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(String response) {
            JSONObject json;
            try {
                json = response.trim().equals("null") ? null : new JSONObject(response);
            } catch (JSONException e) {
                onError(e);
                return;
            }
            onSuccess(json);
        }
    }
}
