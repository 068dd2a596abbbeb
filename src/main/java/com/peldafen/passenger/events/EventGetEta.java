/*
 * Exposes a latitude and longitude as doubles through getters only.
 */
package com.peldafen.passenger.events;

public class EventGetEta {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
