/*
 * Describes a named, coded and typed place with a location and an address. Plain string fields are
 * set directly. The gps and address values arrive as maps but are read back as Gps and Address
 * objects, so the getter and setter types of those two differ.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;

import java.util.HashMap;

/**
 * Point of interest such as an airport or train station. Nested gps and address objects each
 * have a map setter, so JSON objects are turned into typed objects through BeanUtil.objectFromMap.
 */
public class POI extends Model {

    private String name;
    private String code;
    private String type;
    private Gps gps;
    private Address address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Gps getGps() {
        return gps;
    }

    /**
     * Converts the incoming map into a new Gps object and replaces any earlier one. No reference
     * to the map itself is kept.
     */
    public void setGps(HashMap<String, Object> gps) {
        this.gps = BeanUtil.objectFromMap(gps, Gps.class);
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Same pattern as setGps: the map is turned into a new models Address and replaces the
     * previous value.
     */
    public void setAddress(HashMap<String, Object> address) {
        this.address = BeanUtil.objectFromMap(address, Address.class);
    }

    /**
     * Uses primitive doubles, so a coordinate that was never set reads as 0.0 rather than null.
     */
    public static class Gps {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
