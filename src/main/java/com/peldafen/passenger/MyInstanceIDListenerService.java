/*
 * Stores each refreshed Firebase instance token in the default shared preferences under the key
 * named by R.string.pushtoken. RegistrationIntentService reads that key when its installation has
 * no device token.
 */
package com.peldafen.passenger;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{

	//region VARS AND INSTANCES ========================================================================================
	private static final String TAG = "MyInstanceIDLS";
	private static FirebaseInstanceIdService instance;
	private String token;
//endregion

	//region SINGLETON =================================================================================================
	public static FirebaseInstanceIdService getInstance() {
		// The instance is created with new, not started by the system, and is cached in a static
		// field for later calls.
		if(instance == null)
		{
			instance = new MyInstanceIDListenerService();
			return instance;
		}
		return instance;
	}
//endregion

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		this.token = refreshedToken;
		Log.d(TAG, "Refreshed token received");
		sendRegistrationToServer(token);
	}

	//region METHODS ===================================================================================================
	private void sendRegistrationToServer(String token)
	{
		// apply writes asynchronously, so a read made right after may still see the previous
		// value.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pushtoken), token).apply();
	}
	//endregion
}
