/*
 * Carries one flag, mDidBack, fixed at construction.
 */
package com.peldafen.passenger.events;

public class OrderBackEvent {
    public boolean mDidBack;

    public OrderBackEvent(boolean didBack) {
        this.mDidBack = didBack;
    }
}
