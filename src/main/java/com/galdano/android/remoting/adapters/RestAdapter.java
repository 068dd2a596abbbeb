package com.galdano.android.remoting.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends contract calls to a REST server over OkHttp and reports each result on the main thread.
 * The headers set with addHeader go with every request.
 */
public class RestAdapter extends Adapter {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Pattern PLACEHOLDER = Pattern.compile(":(\\w+)");

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private Class<?> errorClass;

    public RestAdapter(Context context, String url) {
        super(context);
        this.url = url;
    }

    /**
     * Builds the HTTP client on first use; subclasses may configure it further.
     */
    public OkHttpClient createClient(Context context) {
        return new OkHttpClient();
    }

    private synchronized OkHttpClient getClient() {
        if (client == null) {
            client = createClient(getApplicationContext());
        }
        return client;
    }

    /**
     * A null value removes the header.
     */
    public void addHeader(String name, String value) {
        synchronized (headers) {
            if (value == null) {
                headers.remove(name);
            } else {
                headers.put(name, value);
            }
        }
    }

    /**
     * Requests are not logged, so there is nothing to turn off.
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
    }

    /**
     * Error responses with a JSON body become instances of this class (built through its setters
     * from the body's "error" object, or from the body itself).
     */
    public void registerErrorClass(Class<?> errorClass) {
        this.errorClass = errorClass;
    }

    /**
     * Fills the item's ":name" placeholders from the parameters of the same name; the other
     * parameters go in the query for GET and DELETE and in a JSON body otherwise.
     */
    public void invoke(RestContractItem item, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        Map<String, Object> rest = new HashMap<String, Object>();
        if (parameters != null) {
            rest.putAll(parameters);
        }
        Matcher matcher = PLACEHOLDER.matcher(item.getPattern());
        StringBuffer path = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (rest.containsKey(name)) {
                matcher.appendReplacement(path, Matcher.quoteReplacement(String.valueOf(rest.remove(name))));
            }
        }
        matcher.appendTail(path);
        request(Uri.parse(url + path), item.getVerb(), rest, ParameterEncoding.JSON, new CallbackHandler(callback));
    }

    protected void request(Uri uri, String verb, Map<String, ? extends Object> parameters, ParameterEncoding encoding, CallbackHandler handler) {
        HttpUrl httpUrl = HttpUrl.get(uri.toString());
        RequestBody body = null;
        try {
            if (verb.equals("GET") || verb.equals("DELETE")) {
                if (parameters != null) {
                    HttpUrl.Builder builder = httpUrl.newBuilder();
                    for (Map.Entry<String, ? extends Object> entry : parameters.entrySet()) {
                        Object value = entry.getValue();
                        builder.addQueryParameter(entry.getKey(), value instanceof Map || value instanceof List
                                ? JsonUtil.toJson(value).toString() : String.valueOf(value));
                    }
                    httpUrl = builder.build();
                }
            } else {
                Object json = JsonUtil.toJson(parameters != null ? parameters : new HashMap<String, Object>());
                body = RequestBody.create(JSON, json.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Request.Builder request = new Request.Builder().url(httpUrl).method(verb, body)
                .header("Accept", "application/json");
        synchronized (headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        getClient().newCall(request.build()).enqueue(handler);
    }

    /**
     * How request parameters are encoded; bodies are always JSON.
     */
    public enum ParameterEncoding {
        JSON
    }

    /**
     * Hands an OkHttp response to an Adapter.Callback on the main thread: a 2xx body to onSuccess,
     * anything else to onError as the registered error class, an UnauthorizedException for a 401
     * without one, or an IOException.
     */
    public class CallbackHandler implements okhttp3.Callback {

        private final Adapter.Callback callback;

        public CallbackHandler(Adapter.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) {
            final String body;
            try {
                body = response.body().string();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            } finally {
                response.close();
            }
            if (response.isSuccessful()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body);
                    }
                });
            } else {
                final Throwable error = createError(response.code(), body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        }
    }

    private Throwable createError(int statusCode, String body) {
        Object json = null;
        try {
            json = new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            // not a JSON body
        }
        if (errorClass != null && json instanceof JSONObject) {
            JSONObject error = ((JSONObject) json).optJSONObject("error");
            Map<String, Object> properties = JsonUtil.fromJson(error != null ? error : (JSONObject) json);
            if (!properties.containsKey("statusCode")) {
                properties.put("statusCode", statusCode);
            }
            return (Throwable) BeanUtil.objectFromMap(properties, errorClass);
        }
        if (statusCode == 401) {
            return new UnauthorizedException(body);
        }
        return new IOException("HTTP " + statusCode + ": " + body);
    }

    /**
     * A 401 response whose body could not be read as the registered error class.
     */
    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
