/*
 * Holds the result of a setup call: a success flag with either the raw response text or the error
 * that made it fail.
 */
package com.peldafen.passenger.events;

import com.galdano.android.remoting.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinishSetupEvent {
    private final boolean success;
    private String response;
    private Map<String, Object> data;
    private Throwable error;

    public FinishSetupEvent(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public FinishSetupEvent(boolean success, Throwable error){
        this.success = success;
        this.error = error;
    }

    /**
     * Parses the response on first use and caches the map, so later calls return the same object.
     * It returns null when the call failed or the text is not valid JSON; after a parse error
     * nothing is cached, so the next call parses again. The top-level JSON value must be an
     * object, since it is cast to JSONObject.
     */
    public Map<String, Object> getData(){
        if(!isSuccess()) {
            return null;
        }

        if(data != null) {
            return data;
        }

        Object json;
        try {
            json = new JSONTokener(response).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        data = JsonUtil.fromJson((JSONObject) json);
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public String getResponse(){
        return response;
    }

    public boolean isSuccess() {
        return success;
    }
}
