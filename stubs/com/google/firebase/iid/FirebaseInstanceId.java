// Stand-in for Firebase instance id (a push server): this install's push token, made once and
// kept in the app's preferences "firebase_iid" (in memory only until a FirebaseInstanceIdService
// has started and given the app's context).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    static Context context;

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        if (token == null && prefs != null) {
            token = prefs.getString("token", null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        if (prefs != null) {
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
