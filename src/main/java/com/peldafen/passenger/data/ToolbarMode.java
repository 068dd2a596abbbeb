/*
 * Three toolbar modes as constants; the enum has no data or behaviour.
 */
package com.peldafen.passenger.data;

public enum ToolbarMode {
    HAMBURGER, BACK, CANCEL
}
