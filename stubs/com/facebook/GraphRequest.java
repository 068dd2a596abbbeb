// Stand-in for the Facebook SDK's GraphRequest. The Graph server is the account given by the
// Java system property "stubs.facebook.account" (id,token,firstName,lastName,email): the "me"
// request answers with that account when the access token is its token, and with an error
// otherwise.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String account = System.getProperty("stubs.facebook.account");
            String[] fields = account == null ? new String[0] : account.split(",", -1);
            if (fields.length != 5 || !fields[1].equals(mAccessToken.getToken())) {
                mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                me.put("id", fields[0]);
                me.put("name", fields[2] + " " + fields[3]);
                me.put("email", fields[4]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mCallback.onCompleted(me, new GraphResponse(null));
        });
    }
}
