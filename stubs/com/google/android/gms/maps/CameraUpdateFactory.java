// Stand-in for Google Play services maps (a renderer): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /** Centres the bounds and picks the closest zoom at which they fit in width x height pixels less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
        double zoom = Math.log(scale / Projection.TILE_SIZE) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
        return new CameraUpdate(CameraPosition.fromLatLngZoom(center, (float) Math.min(zoom, MAX_ZOOM)));
    }
}
