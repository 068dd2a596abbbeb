/*
 * Carries two taxi display flags for the map: whether to remove taxis and whether to skip drawing
 * them. The no-argument constructor leaves both false.
 */
package com.peldafen.passenger.events;

public class EventMapTaxiSettings {
    private boolean removetaxis;
    private boolean dontDraw;

    public EventMapTaxiSettings(boolean removetaxis){
        this.removetaxis = removetaxis;
    }

    public EventMapTaxiSettings(){

    }

    public boolean removetaxis() {
        return removetaxis;
    }

    public boolean dontDraw() {
        return dontDraw;
    }

    public void setDontDraw(boolean dontDraw) {
        this.dontDraw = dontDraw;
    }
}
