package com.peldafen.passenger.events;

/**
 * Either sets the centre pin image (resId) or, with resId left null, hides or shows the pin.
 */
public class SetMarkerImgEvent {
    public Integer resId;
    public boolean hideMarker;

    public SetMarkerImgEvent(int resId) {
        this.resId = resId;
    }

    public SetMarkerImgEvent(boolean hideMarker) {
        this.hideMarker = hideMarker;
    }
}
