// Stand-in for Google Play services places (Google's place server): one entry of places.json.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Place {

    /** Play services' codes for a web API type name: airport is 2, the types without one here are 0 (other). */
    private static final int TYPE_OTHER = 0;
    public static final int TYPE_AIRPORT = 2;

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    final List<Integer> types = new ArrayList<>();

    Place(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        address = json.getString("address");
        latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
        JSONArray typeNames = json.getJSONArray("types");
        for (int i = 0; i < typeNames.length(); i++) {
            types.add("airport".equals(typeNames.getString(i)) ? TYPE_AIRPORT : TYPE_OTHER);
        }
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
