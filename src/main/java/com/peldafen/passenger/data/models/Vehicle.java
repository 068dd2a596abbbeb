package com.peldafen.passenger.data.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/**
 * The vehicle serving a ride. The gps object is kept as its map, so the model stays serializable,
 * and is turned into a LatLng on read.
 */
public class Vehicle extends Model {

    private String brand;
    private String model;
    private String licensePlate;
    private HashMap<String, Object> gps;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public LatLng getGps() {
        if (gps == null)
            return null;
        return new LatLng(((Number) gps.get("latitude")).doubleValue(), ((Number) gps.get("longitude")).doubleValue());
    }

    public void setGps(HashMap<String, Object> gps) {
        this.gps = gps;
    }
}
