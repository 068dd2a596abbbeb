/*
 * Registers this device with the backend as a LocalInstallation tied to the current user, then
 * subscribes to the topics in TOPICS. An installation that already has a device token and an id is
 * first looked up on the server. One with a token but no id is saved directly. One without a token
 * takes the push token that MyInstanceIDListenerService stored in preferences and is saved with no
 * id. Successful saves set SENT_TOKEN_TO_SERVER to true and failed saves set it to false; each
 * branch ends in done(), which sends a local REGISTRATION_COMPLETE broadcast.
 */
package com.peldafen.passenger;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.galdano.android.loopback.LocalInstallation;
import com.galdano.android.loopback.Model;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each name is subscribed as "/topics/" + name.
     */
    private static final String[] TOPICS = {"global"};

    /**
     * REGISTRATION_COMPLETE is the action of the completion broadcast; SENT_TOKEN_TO_SERVER is the
     * preference key holding the outcome.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.i(TAG, "Register time!: ");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final LocalInstallation installation = new LocalInstallation(getApplicationContext(),Backend.getDefault().getRestAdapter());
        installation.setAppId("YOUR_API_KEY.prod");
        // The app id and current user id are set before any branch saves, so every save sends the
        // current user.
        installation.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

        // A known device token leads to the server paths below; without one, the stored preference
        // token is used.
        if(installation.getDeviceToken() != null)
        {
            if(!Utils.isNull(installation.getId()))
            {

                // The lookup checks that the installation id still exists on the server before
                // saving over it.
                Backend.getDefault().getRestAdapter().createRepository("installation")
                        .findById(installation.getId(), new ObjectCallback<Model>() {
                    @Override
                    public void onSuccess(Model object) {

                        // The local installation is saved, not the object returned by the lookup.
                        installation.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    // A failing subscription is printed and does not stop the
                                    // success flag from being set.
                                    subscribeTopics(installation.getDeviceToken());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                done();
                            }

                            @Override
                            public void onError(Throwable t) {
                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                                APIError apiError = null;
                                if(t instanceof APIError) {
                                    apiError = (APIError) t;
                                }
                                done();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Only an APIError with status 404 leads to a retry. Other errors end here
                        // without changing SENT_TOKEN_TO_SERVER, still announcing completion.
                        APIError apiError = null;
                        if(t instanceof APIError) {
                            apiError = (APIError) t;
                        }else{
                            done();
                            return;
                        }
                        // A 404 means the server no longer knows this id, so the id is cleared and
                        // the installation is saved without it. Other statuses end with done() and
                        // no save.
                        if(apiError.getStatusCode() == 404){
                            // Wipe all data we have on this device.
                            installation.setId(null);
                            installation.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        subscribeTopics(installation.getDeviceToken());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                    done();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                                    APIError apiError = null;
                                    if(t instanceof APIError) {
                                        apiError = (APIError) t;
                                    }
                                    done();
                                }
                            });
                            }else{
                                done();
                            }
                    }
                });
            }else{
                // With a token but no id, the installation is saved without a lookup.
                installation.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            subscribeTopics(installation.getDeviceToken());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        done();
                    }

                    @Override
                    public void onError(Throwable t) {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        APIError apiError = null;
                        if(t instanceof APIError) {
                            apiError = (APIError) t;
                        }
                        done();
                    }
                });
            }
        }else{

            try {
                // A stored value equal to the default, ignoring case, counts as no token, and only
                // done() runs.
                String token = sharedPreferences.getString(getString(R.string.pushtoken), "BESTAAT NIET");
                if(!token.equalsIgnoreCase("BESTAAT NIET"))
                {

                    installation.setDeviceToken(token);
                    // The id is cleared so the installation is saved without any earlier id.
                    installation.setId(null);
                    installation.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                            try {
                                subscribeTopics(installation.getDeviceToken());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            done();
                        }

                        @Override
                        public void onError(Throwable t) {
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            done();
                        }
                    });

                }else{
                    done();
                }


            } catch (Exception e) {
                // This catch covers failures while reading the preference or starting the save,
                // and records the outcome as not sent.
                Log.d(TAG, "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                done();
            }
        }
    }

    private void done()
    {
        // The broadcast carries no extras; the outcome is read from the SENT_TOKEN_TO_SERVER
        // preference.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) {
        // Both branches make the same calls, so the calling thread does not change what is
        // subscribed.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            for (String topic : TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
            }
        } else
        {
			for (String topic : TOPICS) {
				FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
			}
        }
    }
}
