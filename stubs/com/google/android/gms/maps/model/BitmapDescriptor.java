// Stand-in for Google Play services maps (a renderer): a marker image. Nothing is drawn, so it
// holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
