// Stand-in for Google Play services location (a device): the request is satisfied while the
// host's location is on; otherwise the answer's resolution is the host's location settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        if (((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)));
    }
}
