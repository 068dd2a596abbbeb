package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.ArrayList;

/**
 * Carries the places found by a Places nearby search: airports from GetAirports and any place
 * from GetNearbyPlaces.
 */
public class AirportEvent {
    private ArrayList<FilterPlace> data;

    public ArrayList<FilterPlace> getData() {
        return data;
    }

    public void setData(ArrayList<FilterPlace> data) {
        this.data = data;
    }
}
