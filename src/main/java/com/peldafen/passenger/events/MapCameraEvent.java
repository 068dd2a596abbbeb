package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds either a coordinate or a location text to geocode; the other field stays null.
 */
public class MapCameraEvent {
    public LatLng mLatLng;
    public String mLocation;

    public MapCameraEvent(LatLng latLng) {
        this.mLatLng = latLng;
    }

    public MapCameraEvent(String location) {
        this.mLocation = location;
    }
}
