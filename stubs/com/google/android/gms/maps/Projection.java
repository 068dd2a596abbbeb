// Stand-in for Google Play services maps (a renderer): turns screen points into coordinates, on a
// Web Mercator map whose world is 256 * 2^zoom pixels wide.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final double centerX;
    private final double centerY;

    /** centerX and centerY: the screen point under the camera target. */
    Projection(CameraPosition camera, double centerX, double centerY) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude) + (point.x - centerX) / scale;
        double y = y(camera.target.latitude) + (point.y - centerY) / scale;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** World x of a longitude, 0..1 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y of a latitude, 0..1 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
