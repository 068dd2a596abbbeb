/*
 * Keeps this device's push installation record across app restarts. The constructor restores the
 * id and device token from a private preferences store, and save writes them back only after the
 * server accepts the record.
 */
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdano.android.loopback.callbacks.VoidCallback;

/**
 * This device's "installation" record for push messages. Its id and device token are stored in
 * SharedPreferences after each successful save and read back by the next instance.
 */
public class LocalInstallation extends Model {

    private static final String SHARED_PREFERENCES_NAME = LocalInstallation.class.getCanonicalName();

    private final Context context;
    private String appId;
    private Object userId;
    private String deviceToken;

    public LocalInstallation(Context context, RestAdapter restAdapter) {
        // The repository is a plain-model repository for the class name "installation". That name
        // ends in neither "s" nor "y", so its routes sit under "/installations".
        super(restAdapter.createRepository("installation"), null);
        this.context = context;
        // A restored id makes Model.save call "save" (PUT /installations/:id) rather than
        // "create". With no stored id, the first save creates the record.
        setId(getSharedPreferences().getString("id", null));
        deviceToken = getSharedPreferences().getString("deviceToken", null);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getUserId() {
        return userId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public void save(final VoidCallback callback) {
        super.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // By this point Model.save has copied the answer's id into getId(), so the stored
                // id is the server's. commit writes synchronously, so the values are on disk
                // before the caller hears of success.
                getSharedPreferences().edit()
                        .putString("id", getId() == null ? null : String.valueOf(getId()))
                        .putString("deviceToken", deviceToken)
                        .commit();
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                // On failure the stored id and token stay as they were.
                callback.onError(t);
            }
        });
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
