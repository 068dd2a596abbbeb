/*
 * Carries one flag saying whether to remove the pickup marker.
 */
package com.peldafen.passenger.events;

public class RemoveMarkerEvent {
    public boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        this.mPickupLocation = pickupLocation;
    }
}
