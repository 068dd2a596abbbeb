/*
 * Carries one flag, fixed at construction, saying whether to show a loader.
 */
package com.peldafen.passenger.events;

public class EmptyViewEvent {
    private boolean showLoader;

    public EmptyViewEvent(boolean showLoader) {
        this.showLoader = showLoader;
    }

    public boolean isShowLoader() {
        return showLoader;
    }
}
