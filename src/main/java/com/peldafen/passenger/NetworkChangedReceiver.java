/*
 * Posts a NoNetworkEvent on the EventBus when a received broadcast finds neither a Wi-Fi nor a
 * mobile network connected. isNetworkAvailable is static and can also be called directly.
 */
package com.peldafen.passenger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldafen.passenger.events.NoNetworkEvent;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangedReceiver extends BroadcastReceiver {
	@SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, final Intent intent) {
		// Only a lost connection is reported; regaining one posts nothing.
		if (!isNetworkAvailable(context) && context != null) {
			EventBus.getDefault().post(new NoNetworkEvent());
		}
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null list leaves both flags false and counts as no network.
        NetworkInfo[] networkInfoList = connectivityManager.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (networkInfoList != null) {
            for (NetworkInfo item : networkInfoList) {
                // A network must be both connected and available. Types other than Wi-Fi and
                // mobile are not counted, so a device on only those reports no network.
                if (item.getType() == ConnectivityManager.TYPE_WIFI && item.isConnected() && item.isAvailable()) {
                    wifiAvailable = true;
                }
                if (item.getType() == ConnectivityManager.TYPE_MOBILE && item.isConnected() && item.isAvailable()) {
                    mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }

}
