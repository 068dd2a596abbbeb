/*
 * Carries a single success flag that is fixed at construction.
 */
package com.peldafen.passenger.events;

public class EventGotTranslations {
    private boolean success;

    public EventGotTranslations(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
