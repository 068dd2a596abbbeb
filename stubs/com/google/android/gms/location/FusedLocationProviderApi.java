// Stand-in for Google Play services location (a device): answers a request with the host's own
// last known location (android.location.LocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public final class FusedLocationProviderApi {

    private final Set<LocationListener> listeners = new HashSet<>();

    FusedLocationProviderApi() {
    }

    /**
     * The listener gets the newest last known location of the host's enabled providers once, on
     * the main looper, unless removed first; nothing when the host knows none.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        listeners.add(listener);
        final Location fix = newest;
        if (fix != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(fix);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }
}
