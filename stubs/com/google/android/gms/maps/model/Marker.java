// Stand-in for Google Play services maps (a renderer): a marker that keeps its position; nothing
// is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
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
    }
}
