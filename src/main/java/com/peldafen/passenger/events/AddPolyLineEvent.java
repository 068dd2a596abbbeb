/*
 * Wraps a list of polyline options to draw together as one batch.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class AddPolyLineEvent {
    public List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> lineList) {
        this.mLineList = lineList;
    }
}
