/*
 * Carries one flag saying whether the drawer should open or close.
 */
package com.peldafen.passenger.events;

public class DrawerEvent {
    public boolean mOpenDrawer;

    public DrawerEvent(boolean openDrawer) {
        this.mOpenDrawer = openDrawer;
    }
}
