/*
 * Holds one search result: a name, a place id, vicinity text, coordinates kept as strings and a
 * list of types, each filled through its setter. Unlike the other models here it extends nothing.
 */
package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * A place from a Google Places nearby search, shown in the filter result list.
 */
public class FilterPlace {

    private String latitude;
    private String longitude;
    private String name;
    private String placeId;
    private String vicinity;
    /**
     * Raw list, so its element type is not fixed here and anyone reading entries from getTypes
     * must cast them.
     */
    private ArrayList types;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public ArrayList getTypes() {
        return types;
    }

    public void setTypes(ArrayList types) {
        this.types = types;
    }
}
