// Stand-in for the Facebook SDK's CallbackManager: hands the log-in result that LoginManager
// delivers through the fragment's onActivityResult to the callback registered for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, FacebookCallback<LoginResult>> mCallbacks = new HashMap<>();

    private CallbackManager() {
    }

    /** Used by LoginManager.registerCallback. */
    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(requestCode, callback);
    }

    /**
     * A result with RESULT_OK carries the token in the extra "token"; any other result is a
     * cancelled log-in.
     *
     * @return false when no callback is registered for the request code
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("token"))));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
