/*
 * Carries one flag, set at construction, saying whether payment went through.
 */
package com.peldafen.passenger.events;

public class EventPaymentSuccessful {
    private boolean paid;

    public EventPaymentSuccessful(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }
}
