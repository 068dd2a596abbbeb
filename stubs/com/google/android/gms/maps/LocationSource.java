// Stand-in for Google Play services maps (a renderer): the listener type of a map's location source.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
