// Stand-in for Google Play services maps (a renderer): the map's control switches. Nothing is
// drawn, so they are not kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
