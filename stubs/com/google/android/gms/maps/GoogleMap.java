// Stand-in for Google Play services maps (a renderer): a map that draws nothing but keeps its
// camera, and tells the camera listener when the camera moves. Nothing is drawn, so the markers,
// the lines, the map type, the my-location layer and the controls are not kept, and no tap lands
// on a marker.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final View view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraChangeListener cameraChangeListener;
    OnMapClickListener mapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Nothing is drawn, so the camera moves at once instead of over frames. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The camera target is at the centre of the view less the padding. */
    public Projection getProjection() {
        return new Projection(camera, paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2.0,
                paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2.0);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
