// Stand-in for Google Play services location (a device): the location requests to check settings
// for. The check asks only whether the host's location is on, so they are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
