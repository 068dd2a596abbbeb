// Stand-in for Google Play services maps (a renderer): a marker kept in its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private LatLng position;

    /** Made by GoogleMap.addMarker, which passes its marker list. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        map.add(this);
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /** Also called by the app's marker animation, through android.util.Property "position". */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }
}
