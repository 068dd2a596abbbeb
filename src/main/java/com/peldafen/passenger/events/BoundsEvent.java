/*
 * Builds a square map area about 200 km across around a given point and keeps both the bounds and
 * that center point.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public class BoundsEvent {
    public LatLngBounds bounds;
    public LatLng center;

    public BoundsEvent(LatLng center){
        // Offsetting 100000·√2 metres along the 225° and 45° diagonals puts the corners roughly
        // 100 km south and west, and 100 km north and east, of the center.
        LatLng southwest = SphericalUtil.computeOffset(center, 100000*Math.sqrt(2), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, 100000*Math.sqrt(2), 45);
        bounds = new LatLngBounds(southwest, northeast);
        this.center = center;
    }
}
