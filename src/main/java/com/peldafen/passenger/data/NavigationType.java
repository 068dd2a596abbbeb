/*
 * Five navigation kinds as constants; the enum has no data or behaviour.
 */
package com.peldafen.passenger.data;

public enum NavigationType {
    ACTIVITY, BACK, MENU, MULTIFRAGMENT, REPLACEFRAGMENT
}
