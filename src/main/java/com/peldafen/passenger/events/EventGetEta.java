package com.peldafen.passenger.events;

public class EventGetEta {
    private double latitude;
    private double longitude;

    public EventGetEta(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
