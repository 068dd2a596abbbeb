// Stand-in for Google Play services maps (a renderer): a line kept in its map's line list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline, which passes its line list. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        map.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
