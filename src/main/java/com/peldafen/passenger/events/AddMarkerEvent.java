/*
 * Asks for a map marker at a coordinate; the flag tells whether it is the pickup marker.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

public class AddMarkerEvent {
    public LatLng latLng;
    public boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean isPickupLocation) {
        this.latLng = latLng;
        this.mIsPickupLocation = isPickupLocation;
    }
}
