// Stand-in for the Facebook SDK's LoginManager. The log-in service is the Java system property
// "stubs.facebook.account" holding "id,token,firstName,lastName,email": with it set the log-in
// succeeds with that account's token, with none set it is cancelled. As with the real log-in
// screen, the result comes back through the fragment's onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String account = System.getProperty("stubs.facebook.account");
        Intent data = new Intent();
        if (account != null) {
            String[] fields = account.split(",", -1);
            if (fields.length != 5) {
                throw new IllegalStateException("stubs.facebook.account must be id,token,firstName,lastName,email");
            }
            data.putExtra("token", fields[1]);
        }
        int resultCode = account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(REQUEST_CODE, resultCode, data));
    }
}
